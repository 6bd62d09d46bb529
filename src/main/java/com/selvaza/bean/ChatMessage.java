package com.selvaza.bean;

public class ChatMessage {
	// type 0: message shown as received; type 1: message sent by the user
	private int type;
	private String content;

	/**
	 * type is not checked; ChattingAdapter shows any value other than 0 as sent.
	 */
	public ChatMessage(int type, String content) {
		this.type = type;
		this.content = content;
	}

	public int getType() {
		return type;
	}

	public String getContent() {
		return content;
	}
}
