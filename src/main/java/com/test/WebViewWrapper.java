/*
 * Shows one inflated web layout over a FrameLayout. The layout is created on first use and reused
 * by later show calls until webViewDestroy removes it. latestUrl follows every load, including
 * links followed inside the page, and is kept after destroy so the page can be opened again.
 * forceclose is only stored here for callers.
 */
package com.test;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.valvirio.million_tw.R;

/**
 * ゲーム画面の上にWebページ(layout/webview)を表示する.
 */
public class WebViewWrapper {
	/** 表示中のレイアウト. 表示していないときはnull */
	private View layout = null;
	private WebView webView = null;
	/** onDestroyで閉じたとき、次のonResumeで開き直す */
	private boolean forceclose = false;
	private String latestUrl = null;

	public void showWebView(Context context, FrameLayout frame, String url, boolean isPost) {
		if (isPost) {
			// Post mode sends an empty body.
			showWebViewPost(context, frame, url, "");
			return;
		}
		Debug.log("WebViewWrapper#showWebView url:%s", url);
		open(context, frame).loadUrl(url);
		latestUrl = url;
	}

	public void showWebViewPost(Context context, FrameLayout frame, String url, String postData) {
		Debug.log("WebViewWrapper#showWebViewPost url:%s", url);
		// getBytes() uses the platform default charset.
		open(context, frame).postUrl(url, postData.getBytes());
		latestUrl = url;
	}

	private WebView open(Context context, FrameLayout frame) {
		// Inflated with attachToRoot false and added once here, so repeated show calls never stack
		// layouts.
		if (layout == null) {
			// ボタンのonClick(onClickClose)はcontextのActivityで呼ばれる
			layout = LayoutInflater.from(context).inflate(R.layout.webview, frame, false);
			webView = (WebView) layout.findViewById(R.id.webView1);
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// リンクはブラウザではなくこのWebViewで開く
					view.loadUrl(url);
					latestUrl = url;
					return true;
				}
			});
			frame.addView(layout);
		}
		return webView;
	}

	public void webViewDestroy(FrameLayout frame) {
		if (layout == null) {
			return;
		}
		Debug.log("WebViewWrapper#webViewDestroy");
		frame.removeView(layout);
		// The layout is removed from the frame before destroy, and both fields are nulled, so
		// isEnable and the timer calls then see no view.
		webView.destroy();
		layout = null;
		webView = null;
	}

	public boolean isEnable() {
		return layout != null;
	}

	public void setforceclose(boolean forceclose) {
		this.forceclose = forceclose;
	}

	public boolean isForceclose() {
		return forceclose;
	}

	public String getLatestUrl() {
		return latestUrl;
	}

	public void pauseTimers() {
		if (webView != null) {
			webView.pauseTimers();
		}
	}

	public void resumeTimers() {
		if (webView != null) {
			webView.resumeTimers();
		}
	}
}
