/*
 * A user who can be replied to: user numbers, nickname and an isOpen flag, all set by the
 * constructor.
 */
package com.galsarex.obj_class;

public class ReplyPeople {
	public int user_no;
	public int r_uno;
	public String user_nickname;
	public boolean isOpen;

	public ReplyPeople(int user_no, int r_uno, String user_nickname, boolean isOpen) {
		this.user_no = user_no;
		this.r_uno = r_uno;
		this.user_nickname = user_nickname;
		this.isOpen = isOpen;
	}
}
