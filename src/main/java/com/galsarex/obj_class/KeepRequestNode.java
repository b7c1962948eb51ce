package com.galsarex.obj_class;

/** A request for HttpKeepAlive: the full URL and the Cookie header to send. */
public class KeepRequestNode {
	public String url;
	public String Cookie = null;

	public KeepRequestNode(String url) {
		this.url = url;
	}
}
