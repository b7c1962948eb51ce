package com.galsarex.obj_gson;

import java.util.LinkedList;

/**
 * Reply of the one-user mood post list, filled by Gson: the posts under "data", plus the user's
 * newest photos and photo count for the header row.
 */
public class IPartApiMurMurResult<T> {
	public int s;
	public String sysType;
	public String sysDesc;
	public String[] newest_image;
	public String image_cnt;
	private LinkedList<T> data = null;

	public LinkedList<T> getData() {
		return data;
	}
}
