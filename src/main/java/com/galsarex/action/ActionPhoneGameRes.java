/*
 * Serializable holder for one phone game's details, passed to the detail screen as the "res"
 * Intent extra.
 */
package com.galsarex.action;

import java.io.Serializable;

public class ActionPhoneGameRes implements Serializable{
	String pic;
	String startpoint;
	String package_name;
	String gp_uri;
	String s_statement;
	String title;
	String statement;
	String icon;
}
