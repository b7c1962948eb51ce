package com.galsarex.obj_gson;

import java.util.LinkedList;

/**
 * Reply envelope of the list APIs, filled by Gson. The rows come under "d" (the /gt/ APIs) or
 * under "data" (the moodpost and want_to_date APIs); getData returns whichever was sent. An
 * empty or missing nxtUri means there is no further page.
 */
public class IPartApiResult<T> {
	public final static short SUCCESS = 1;
	public int s;
	public String sysType;
	public String sysDesc;
	public String nxtUri = null;
	public String showTitle;
	public String can_post;
	public String can_post_ts;
	private LinkedList<T> d = null;
	private LinkedList<T> data = null;

	public LinkedList<T> getData() {
		return d != null ? d : data;
	}

	public boolean isSuccess() {
		return SUCCESS == s;
	}
}
