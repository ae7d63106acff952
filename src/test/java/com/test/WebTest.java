package com.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.test.standin.Device;
import com.valvirio.million_tw.R;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WebTest {
	/**
	 * Robolectric's WebView only records the URLs it is given, so no server has to answer at this
	 * address.
	 */
	private static final String PAGE = "http://127.0.0.1:8080/news";
	private ActivityController<RooneyJActivity> game;
	private WebViewWrapper wrapper;

	@Before
	public void start() throws ReflectiveOperationException {
		Device.ready();
		game = Robolectric.buildActivity(RooneyJActivity.class).setup();
		Field field = RooneyJActivity.class.getDeclaredField("webViewWrapper");
		field.setAccessible(true);
		// get(null) works only because the field is static; for an instance field it would throw
		// NullPointerException.
		wrapper = (WebViewWrapper) field.get(null);
		// the wrapper is static: a page left open by an earlier test is closed
		game.get().onClickClose(null);
	}

	/**
	 * The parent holds the game view alone, or the game view and the open page's layout.
	 */
	private FrameLayout frame() {
		return (FrameLayout) game.get().gameView.getParent();
	}

	private WebView webView() {
		return (WebView) frame().findViewById(R.id.webView1);
	}

	@Test
	public void pageOpensOverTheGameAndCloses() {
		RooneyJActivity.showWebView(PAGE, false);
		assertEquals(2, frame().getChildCount());
		assertEquals(PAGE, shadowOf(webView()).getLastLoadedUrl());
		assertTrue(wrapper.isEnable());

		// Calling the client directly acts as a link click inside the page: the same view loads
		// the link, and the wrapper keeps it as the latest URL.
		shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), PAGE + "/2");
		assertEquals(PAGE + "/2", shadowOf(webView()).getLastLoadedUrl());
		assertEquals(PAGE + "/2", wrapper.getLatestUrl());

		frame().findViewById(R.id.button1).performClick();
		assertEquals(1, frame().getChildCount());
		assertFalse(wrapper.isEnable());
	}

	@Test
	public void topUpPageIsPosted() {
		RooneyJActivity.viewAppliIntroduct("ignored");
		assertTrue(wrapper.isEnable());
		// A null last-loaded URL shows that the page was not loaded with loadUrl, although the
		// wrapper has it open.
		assertNull(shadowOf(webView()).getLastLoadedUrl());
		assertEquals("https://secure.payment.example/App/Topup/ma_topup_start.aspx", wrapper.getLatestUrl());
	}

	@Test
	public void pageClosedByDestroyOpensAgainOnResume() {
		RooneyJActivity.showWebView(PAGE, false);
		// Destroying the activity with a page open closes the page and marks it force-closed, so
		// the next activity reopens that URL.
		game.pause().stop().destroy();
		assertFalse(wrapper.isEnable());
		assertTrue(wrapper.isForceclose());

		game = Robolectric.buildActivity(RooneyJActivity.class).setup();
		assertTrue(wrapper.isEnable());
		assertFalse(wrapper.isForceclose());
		assertEquals(PAGE, shadowOf(webView()).getLastLoadedUrl());
	}

	@Test
	public void browserOpensTheStoreOrThePath() {
		RooneyJActivity.openBrowser("version-up");
		Intent store = shadowOf(game.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The "version-up" argument becomes this store link; any other argument is opened as
		// given.
		assertEquals("http://play.google.com/store/apps/details?id=YOUR_APP_PACKAGE_NAME", store.getDataString());
		RooneyJActivity.openBrowser(PAGE);
		assertEquals(PAGE, shadowOf(game.get()).getNextStartedActivity().getDataString());
	}
}
