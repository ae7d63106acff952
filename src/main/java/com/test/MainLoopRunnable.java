/*
 * Reposts the same instance, so clearing view.running stops it at the next run. The delay counts
 * from after doTask, e.g. targetFps 30 waits 33 ms.
 */
package com.test;

/**
 * メインループの1フレーム. runningの間、doTaskを呼んで目標FPSの間隔で自分を再投稿する.
 */
public class MainLoopRunnable implements Runnable {
	private final CustomView view;

	public MainLoopRunnable(CustomView view) {
		this.view = view;
	}

	@Override
	public void run() {
		if (!view.running) {
			Debug.detail("メインループ停止");
			return;
		}
		view.doTask(0);
		view.handler.postDelayed(this, (long) (1000 / CustomView.targetFps));
	}
}
