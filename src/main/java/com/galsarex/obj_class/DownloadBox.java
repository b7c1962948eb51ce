package com.galsarex.obj_class;

public class DownloadBox {
	// library (item) number
	public String type;
	public String id;
	public String url;
	public String url2;
	public int w;
	public int h;
	// 1: one entry of a library, 2: the library's on/off icons (url and url2)
	public int download_type = 1;
	public int try_count = 0;
	public byte[] bmpRes;
	public byte[] bmpRes2;

	public DownloadBox(String type, String id, String url, int w, int h) {
		this.type = type;
		this.id = id;
		this.url = url;
		this.w = w;
		this.h = h;
	}
}
