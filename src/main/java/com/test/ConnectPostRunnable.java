/*
 * Sends one form POST through ConnectGetRunnable.connect. Because connect catches IOException,
 * connecting is cleared after a network failure too, always after the result is queued.
 */
package com.test;

/**
 * POST通信を行い、結果を追加してから次のPOSTを許可する.
 */
public class ConnectPostRunnable implements Runnable {
	private final String url;
	private final String param;
	private final int sender;

	public ConnectPostRunnable(String url, String param, int sender) {
		this.url = url;
		this.param = param;
		this.sender = sender;
	}

	@Override
	public void run() {
		AsyncTaskRunner.doneConnectTasks.add(ConnectGetRunnable.connect(url, param, sender));
		AsyncTaskRunner.connecting = false;
	}
}
