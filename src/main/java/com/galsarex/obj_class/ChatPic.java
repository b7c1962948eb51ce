package com.galsarex.obj_class;

/**
 * One picture row of ChatPicDB: an emoticon (data_id is its entry_ID) or a library tab icon
 * (data_id is its library_ID, pic_byte the icon when chosen, pic_byte_off when not).
 */
public class ChatPic {
	public int data_id;
	public byte[] pic_byte;
	public byte[] pic_byte_off;
}
