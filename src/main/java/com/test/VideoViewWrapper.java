/*
 * Owns at most one VideoView laid over a FrameLayout: playVideo adds and starts it, and completion
 * or hideVideoView removes it. suspendVideoView and resumeVideoView keep the play position across
 * a pause. A non-null videoView means a movie is shown, and suspendedPosition stays -1 unless
 * suspendVideoView stored a position.
 */
package com.test;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.valvirio.million_tw.R;

/**
 * ゲーム画面の上にムービーを再生するVideoViewの管理.
 */
public class VideoViewWrapper {
	/** ムービー番号 → rawリソース */
	private static final int[] MOVIES = { R.raw.movie_op };

	/** 表示中のVideoView. 表示していないときはnull */
	private VideoView videoView = null;
	/** onPauseで止めた再生位置. 止めていないときは-1 */
	private int suspendedPosition = -1;

	public void playVideo(Context context, FrameLayout frame, int index) {
		Debug.log("VideoViewWrapper#playVideo index:%d", index);
		videoView = new VideoView(context);
		// index selects from MOVIES, and any value outside it throws; the URI names the raw
		// resource by package and resource id.
		videoView.setVideoURI(Uri.parse("android.resource://" + context.getPackageName() + "/" + MOVIES[index]));
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				RooneyJActivity.hideVideoView();
			}
		});
		// ゲーム画面(index 0)の上に重ねる
		frame.addView(videoView, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		// Game sound is paused before the movie starts.
		SoundManager.pause();
		videoView.start();
	}

	public void hideVideoView(FrameLayout frame, int index) {
		Debug.log("VideoViewWrapper#hideVideoView index:%d", index);
		if (videoView == null) {
			return;
		}
		videoView.stopPlayback();
		frame.removeView(videoView);
		videoView = null;
		// Resetting this keeps a later resumeVideoView from acting on a removed view.
		suspendedPosition = -1;
	}

	public void suspendVideoView() {
		if (videoView == null) {
			return;
		}
		suspendedPosition = videoView.getCurrentPosition();
		videoView.pause();
	}

	public boolean resumeVideoView(Context context, FrameLayout frame, int index) {
		// Returns false when nothing was suspended, so callers can tell nothing resumed. Otherwise
		// it seeks to the saved position before starting, then clears it.
		if (videoView == null || suspendedPosition < 0) {
			return false;
		}
		Debug.log("VideoViewWrapper#resumeVideoView index:%d position:%d", index, suspendedPosition);
		videoView.seekTo(suspendedPosition);
		videoView.start();
		suspendedPosition = -1;
		return true;
	}

	/** ムービーを表示中か(BACKで一時停止中も含む) */
	public boolean isPlayingVideo() {
		return videoView != null;
	}

	public boolean isPlaying() {
		return isPlayingVideo();
	}

	/**
	 * Unlike suspendVideoView, this pause and resume pair stores no position.
	 */
	public void pause() {
		if (videoView != null) {
			videoView.pause();
		}
	}

	public void resume() {
		if (videoView != null) {
			videoView.start();
		}
	}
}
