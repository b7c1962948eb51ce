/*
 * Holds one app-offer row, filled by Action_appdriver and shown by GameItemAdapter.
 */
package com.galsarex.action;

public class GameInfo {
	public String image;
	public String name;
	public String install;
	public String time;
	public String uri;
	public int length;
}
