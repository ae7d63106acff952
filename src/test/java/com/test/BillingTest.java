package com.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import com.test.standin.Device;
import com.test.standin.StandInMarket;
import com.valvirio.million.billing.Consts;
import com.valvirio.million.billing.RooneyBilling;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	private StandInMarket market;
	private Server server;

	/** the requests are kept in static fields: each test starts with none */
	private static void forgetRequests() throws ReflectiveOperationException {
		for (Field field : new Field[] {AsyncTaskRunner.class.getDeclaredField("requestQueue"),
				RooneyBilling.class.getDeclaredField("pendingPurchases")}) {
			field.setAccessible(true);
			((List<?>) field.get(null)).clear();
		}
		AsyncTaskRunner.doneConnectTasks.clear();
		RooneyBilling.clearRooneyPurchaseCountMap();
	}

	@Before
	public void start() throws Exception {
		forgetRequests();
		Engine.startGame();
		market = Device.market;
		server = new Server();
		server.answer = "{\"result\":0,\"mc\":120}";
	}

	@After
	public void stop() throws InterruptedException {
		while (AsyncTaskRunner.isConnecting()) {
			Thread.sleep(10);
		}
		server.close();
	}

	private static SharedPreferences billing() {
		return RooneyJActivity.getAppContext().getSharedPreferences(RooneyBilling.PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	@Test
	public void startAsksWhetherBillingIsSupported() {
		assertEquals(Consts.CHECK_BILLING_SUPPORTED, market.requests.get(0));
		assertEquals("supported: true type:inapp", ShadowLog.getLogsForTag(Debug.TAG_GP).stream()
				.filter(item -> item.msg.startsWith("supported")).findFirst().get().msg);
	}

	@Test
	public void unpaidPurchaseIsCanceled() {
		RooneyJActivity.usePoint("/shop", "session", "point_100");
		assertEquals(Consts.REQUEST_PURCHASE, market.requests.get(1));
		assertTrue(ShadowLog.getLogsForTag(Debug.TAG_GP).stream()
				.anyMatch(item -> item.msg.equals("  user canceled purchase: request.mProductId:point_100")));
		assertFalse(RooneyBilling.isRestoreTransaction());
	}

	private void buy(String productId) throws Exception {
		market.markPaid(productId);
		RooneyJActivity.usePoint("/shop", "session", productId);
		Engine.run(10);
		Device.runStartedServices();
	}

	@Test
	public void paidPurchaseIsVerifiedThenConfirmed() throws Exception {
		RooneyBilling.setupUrl(server.url("/"));
		buy("point_100");
		assertTrue(billing().getString(RooneyBilling.KEY_PURCHASE_DATA, "").matches("\\d+\t\\{.*point_100.*\\}\t.+"));
		Server.until(() -> market.confirmedIds.size() == 1);
		String request = server.requests.get(0);
		assertTrue(request, request.matches("/connect/app/payment/gp_verify_receipt login_id=standin-login\u0000"
				+ "&password=standin-pass\u0000&signed_data=\\{.*\\}&signature=.+&purchase=\\{.*\"productId\":\"point_100\".*\\}"));
		assertEquals(Collections.singletonList("nativeSetCurrentMc 120"), Engine.calls("nativeSetCurrentMc"));
		assertEquals(0, Engine.calls("nativeSendTaskData").size());
		assertFalse(billing().contains(RooneyBilling.KEY_PURCHASE_DATA));
	}

	@Test
	public void failedVerifyLeavesThePurchaseUnconfirmed() throws Exception {
		RooneyBilling.setupUrl(server.url("/"));
		server.answer = "{\"result\":2}";
		buy("point_100");
		Server.until(() -> server.requests.size() == 1);
		server.status = 500;
		buy("point_500");
		Server.until(() -> server.requests.size() == 4);
		Engine.run(1000);
		assertEquals(4, server.requests.size());
		assertEquals(0, market.confirmedIds.size());
		assertTrue(billing().contains(RooneyBilling.KEY_PURCHASE_DATA));
	}

	@Test
	public void aVerifyThatGaveUpTakesNoLaterAnswer() throws Exception {
		RooneyBilling.setupUrl(server.url("/"));
		server.status = 500;
		buy("point_100");
		Server.until(() -> ShadowLog.getLogsForTag(Debug.TAG_GP).stream().anyMatch(item -> item.msg.equals("  リトライしない")));
		server.status = 200;
		server.answer = "{\"result\":0,\"mc\":300}";
		buy("point_500");
		Server.until(() -> market.confirmedIds.size() == 1);
		assertEquals(Collections.singletonList("notification-2"), market.confirmedIds);
		assertEquals(Collections.singletonList("nativeSetCurrentMc 300"), Engine.calls("nativeSetCurrentMc"));
	}

	@Test
	public void twoOrdersOfOneRestoreAreConfirmedTogether() throws Exception {
		market.markPaid("point_100");
		market.markPaid("point_500");
		RooneyJActivity.usePoint("/shop", "session", "point_100");
		RooneyJActivity.usePoint("/shop", "session", "point_500");
		Engine.run(10);
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		RooneyBilling.setIsRestoreTransaction(true);
		RooneyBilling.setupUrl(server.url("/"));
		Engine.run(10);
		Device.runStartedServices();
		Server.until(() -> market.confirmedIds.size() == 2);
		assertEquals(2, server.requests.size());
		assertEquals(1, Collections.frequency(market.requests, Consts.CONFIRM_NOTIFICATIONS));
	}

	@Test
	public void setupUrlReplaysOrRestoresAFewTimes() {
		String saved = "3\t{\"nonce\":1,\"orders\":[{\"productId\":\"point_100\",\"purchaseTime\":1,\"purchaseState\":0}]}\tsignature";
		billing().edit().putString(RooneyBilling.KEY_PURCHASE_DATA, saved).commit();
		for (int i = 0; i < 12; i++) {
			RooneyBilling.setupUrl(server.url("/"));
		}
		assertEquals(10, ShadowLog.getLogsForTag(Debug.TAG_GP).stream()
				.filter(item -> item.msg.equals("##GP## purchaseStateChanged startId:3")).count());

		RooneyBilling.finishBilling();
		RooneyBilling.setupUrl(server.url("/"));
		assertEquals(0, Collections.frequency(market.requests, Consts.RESTORE_TRANSACTIONS));
		RooneyBilling.setIsRestoreTransaction(true);
		for (int i = 0; i < 4; i++) {
			RooneyBilling.setupUrl(server.url("/"));
		}
		assertEquals(3, Collections.frequency(market.requests, Consts.RESTORE_TRANSACTIONS));
		RooneyBilling.resetRestoreTransactionCount();
		RooneyBilling.setupUrl(server.url("/"));
		assertEquals(4, Collections.frequency(market.requests, Consts.RESTORE_TRANSACTIONS));
	}
}
