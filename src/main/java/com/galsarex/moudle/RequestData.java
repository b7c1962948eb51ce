package com.galsarex.moudle;

/** A cached reply body and when it arrived (ms). */
public class RequestData {
	public String returnData;
	public long requestTime;
}
