/*
 * Immutable holder of one POST's url, form body and sender tag.
 */
package com.test;

/**
 * 通信中に予約されたPOST.
 */
public class RequestConnectTask {
	final String url;
	final String param;
	final int sender;

	public RequestConnectTask(String url, String param, int sender) {
		this.url = url;
		this.param = param;
		this.sender = sender;
	}
}
