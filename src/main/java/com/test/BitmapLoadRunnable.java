/*
 * Decodes task.path from assets when it starts with bundle/, otherwise from the file FileUtils
 * resolves. On failure only isDecodeError is set and nothing is queued. On success bitmap is
 * stored before the task is added, so whoever takes it from doneBitmapTasks sees the bitmap.
 */
package com.test;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 画像をデコードしてAsyncTaskRunner.doneBitmapTasksへ追加する.
 */
public class BitmapLoadRunnable implements Runnable {
	private final AsyncBitmapTask task;

	public BitmapLoadRunnable(AsyncBitmapTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		final Bitmap bitmap;
		if (task.path.startsWith("bundle/")) {
			bitmap = AssetLoader.loadImage(task.path);
		} else {
			bitmap = BitmapFactory.decodeFile(FileUtils.getFile(task.path).getAbsolutePath());
		}
		if (bitmap == null) {
			Debug.err("画像をデコードできません path:[%s]", task.path);
			task.isDecodeError = true;
			return;
		}
		task.bitmap = bitmap;
		AsyncTaskRunner.doneBitmapTasks.add(task);
	}
}
