/*
 * Holds one emoticon entry: a text code only, a code with a drawable id, or image bytes whose
 * numeric id becomes the code.
 */
package com.galsarex.im;

public class Feeling {
	public String code;
	// 0: text (code), 1: image (res_id, or res_data when res_id is 0)
	public int feel_type;
	public int res_id;
	public byte[] res_data;

	public Feeling(String code) {
		this.code = code;
		feel_type = 0;
	}

	public Feeling(String code, int res_id) {
		this.code = code;
		this.res_id = res_id;
		feel_type = 1;
	}

	public Feeling(int data_id, byte[] res_data) {
		this.code = String.valueOf(data_id);
		this.res_data = res_data;
		feel_type = 1;
	}
}
