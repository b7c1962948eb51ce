package com.ed.mvc.controller;

import org.json.JSONObject;

import backend.Account;
import start.Start;

/** Another member on another phone, who chats with the member on this one. */
public class ChatPeer extends Start.Phone {
	public ChatPeer(Account me) throws Exception {
		super(me);
	}

	public JSONObject say(Account to, String text) throws Exception {
		return call("/chat/sendMessage", "uId", "" + to.no, "type", "1", "msg", text);
	}
}
