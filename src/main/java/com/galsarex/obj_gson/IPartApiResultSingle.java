package com.galsarex.obj_gson;

/**
 * Reply envelope of the APIs that answer about one item, filled by Gson.
 */
public class IPartApiResultSingle<T> {
	public final static short SUCCESS = 1;
	public int s;
	public String sysType;
	public String sysDesc;

	public boolean isSuccess() {
		return SUCCESS == s;
	}
}
