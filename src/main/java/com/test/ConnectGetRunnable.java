/*
 * Performs one HTTP request on the calling thread and wraps the outcome in a Task. run() issues a
 * GET and queues the result in AsyncTaskRunner.doneConnectTasks, and ConnectPostRunnable reuses
 * connect for POSTs.
 */
package com.test;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GET通信を行い、結果をAsyncTaskRunner.doneConnectTasksへ追加する.
 */
public class ConnectGetRunnable implements Runnable {
	private final int sender;
	private final String url;

	public ConnectGetRunnable(int sender, String url) {
		this.sender = sender;
		this.url = url;
	}

	@Override
	public void run() {
		AsyncTaskRunner.doneConnectTasks.add(connect(url, null, sender));
	}

	/**
	 * 通信してTaskを作る. paramがnullならGET、それ以外はそれをフォームとしてPOSTする.
	 */
	static Task connect(String url, String param, int sender) {
		Task task = new Task();
		task.sender = sender;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestProperty("User-Agent", DeviceInfo.getUserAgent());
			if (param != null) {
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(param.getBytes("UTF-8"));
				out.close();
			}
			int status = connection.getResponseCode();
			// Statuses of 400 and above read the error stream, which may be null; data then stays
			// the empty array.
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			if (in != null) {
				byte[] body = FileUtils.eat(in);
				in.close();
				if (body != null) {
					task.data = body;
				}
			}
			// Only 200 counts as success, so a 201 or 304 is kept as its status code.
			task.error = status == HttpURLConnection.HTTP_OK ? 0 : status;
		} catch (IOException e) {
			Debug.err("通信エラー url:[%s] %s", url, e.toString());
			// A transport failure gives -1, with data left empty or holding whatever body was
			// already read.
			task.error = -1;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		// data.length cannot fail because Task starts data as an empty array and only non-null
		// bodies replace it.
		Debug.log("通信完了 url:[%s] sender:%d error:%d length:%d", url, sender, task.error, task.data.length);
		return task;
	}
}
