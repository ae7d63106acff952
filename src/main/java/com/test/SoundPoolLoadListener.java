/*
 * SoundPool reports status 0 for a successful load; any other value is logged with its sample id.
 */
package com.test;

import android.media.SoundPool;

/**
 * SEの読み込み結果. 失敗したものだけログに出す.
 */
public class SoundPoolLoadListener implements SoundPool.OnLoadCompleteListener {
	@Override
	public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
		if (status != 0) {
			Debug.err("SE読み込み失敗 sampleId:%d status:%d", sampleId, status);
		}
	}
}
