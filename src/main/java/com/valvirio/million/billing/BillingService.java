/*
 * Talks to the market's billing service. Each public call builds a BillingRequest whose send()
 * fills a Bundle and reads back a response code. request() sends at once when connected; otherwise
 * it binds once and queues, and onServiceConnected drains the queue in order. Purchase broadcasts
 * reach onStartCommand, which saves the signed data, reports each parsed order, then passes the
 * data to RooneyBilling for server verification. All of this relies on a base context, given by
 * the system or by setContext.
 */
package com.valvirio.million.billing;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;
import com.test.Debug;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * マーケットの課金サービスとやり取りするサービス.
 * 要求は接続してから送り、応答コードはResponseHandlerへ渡す.
 */
public class BillingService extends Service implements ServiceConnection {

	/** 購入要求の対象 */
	public static class PurchaseRequest {
		public final String productId;

		PurchaseRequest(String productId) {
			this.productId = productId;
		}
	}

	/** 接続後に送る要求 */
	private abstract class BillingRequest {
		/**
		 * The BILLING_REQUEST value, such as Consts.REQUEST_PURCHASE.
		 */
		private final String method;

		BillingRequest(String method) {
			this.method = method;
		}

		/** 要求のBundleに項目を足す */
		abstract void fill(Bundle request);

		/** 応答コードを受け取る. 既定では何もしない */
		void onResponse(Consts.ResponseCode responseCode) {
		}

		/**
		 * Common fields go in first and fill() adds the request-specific items after them. It
		 * needs a non-null market, which holds because it is only reached through request() or the
		 * drain in onServiceConnected.
		 */
		void send() throws RemoteException {
			Bundle request = new Bundle();
			request.putString(Consts.BILLING_REQUEST_METHOD, method);
			request.putInt(Consts.BILLING_REQUEST_API_VERSION, 2);
			request.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, getPackageName());
			fill(request);
			Bundle response = market.sendBillingRequest(request);
			// A reply without a code maps to RESULT_ERROR's ordinal, 6. The int is then decoded by
			// position, so it must lie in 0..6.
			Consts.ResponseCode responseCode = Consts.ResponseCode.valueOf(
					response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE, Consts.ResponseCode.RESULT_ERROR.ordinal()));
			Debug.logGP("##GP## %s: %s", method, responseCode);
			onResponse(responseCode);
		}
	}

	/**
	 * One generator shared by every instance for restore nonces.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Null until onServiceConnected, and null again after a disconnect or a failed send; it
	 * decides between sending now and queueing.
	 */
	private IMarketBillingService market = null;
	/**
	 * True once bindService succeeded, so request() binds only once until onServiceDisconnected
	 * clears it.
	 */
	private boolean bound = false;
	/**
	 * Requests made before the connection exists, sent first-in first-out once it does.
	 */
	private final LinkedList<BillingRequest> pendingRequests = new LinkedList<BillingRequest>();

	/** このコンテキストの上で動かす */
	public void setContext(Context context) {
		// Sets the base context that getPackageName, bindService and getSharedPreferences depend
		// on when this object is not started by the system.
		attachBaseContext(context);
	}

	/**
	 * Returns true when the request was sent or queued. The answer arrives later through
	 * ResponseHandler with the same type, and only RESULT_OK counts as supported.
	 */
	public boolean checkBillingSupported(final String type) {
		return request(new BillingRequest(Consts.CHECK_BILLING_SUPPORTED) {
			@Override
			void fill(Bundle request) {
				request.putString(Consts.BILLING_REQUEST_ITEM_TYPE, type);
			}

			@Override
			void onResponse(Consts.ResponseCode responseCode) {
				ResponseHandler.checkBillingSupportedResponse(responseCode == Consts.ResponseCode.RESULT_OK, type);
			}
		});
	}

	/**
	 * The result only says the request was sent or queued; the market's code arrives in
	 * onResponse, tagged with a new PurchaseRequest for productId.
	 */
	public boolean requestPurchase(final String productId, final String type, final String developerPayload) {
		return request(new BillingRequest(Consts.REQUEST_PURCHASE) {
			@Override
			void fill(Bundle request) {
				request.putString(Consts.BILLING_REQUEST_ITEM_ID, productId);
				request.putString(Consts.BILLING_REQUEST_ITEM_TYPE, type);
				// The payload key is left out entirely when there is no payload.
				if (developerPayload != null) {
					request.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, developerPayload);
				}
			}

			@Override
			void onResponse(Consts.ResponseCode responseCode) {
				ResponseHandler.responseCodeReceived(new PurchaseRequest(productId), responseCode);
			}
		});
	}

	public boolean restoreTransactions() {
		return request(new BillingRequest(Consts.RESTORE_TRANSACTIONS) {
			@Override
			void fill(Bundle request) {
				// Each restore gets a fresh random nonce; with no onResponse override, its code is
				// only logged.
				request.putLong(Consts.BILLING_REQUEST_NONCE, RANDOM.nextLong());
			}
		});
	}

	/** 検証の済んだ購入の通知を確認済みにする */
	public boolean onConfirmNotifications(int startId, final String[] notifyIds) {
		// All notifyIds go in one CONFIRM_NOTIFICATIONS request; startId is only logged.
		Debug.logGP("##GP## confirmNotifications startId:%d", startId);
		return request(new BillingRequest(Consts.CONFIRM_NOTIFICATIONS) {
			@Override
			void fill(Bundle request) {
				request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, notifyIds);
			}
		});
	}

	/**
	 * マーケットから届いた購入データ. 確認を送るまで保存し、購入ごとに通知してサーバーへ検証を求める.
	 */
	public void purchaseStateChanged(int startId, String signedData, String signature) {
		Debug.logGP("##GP## purchaseStateChanged startId:%d", startId);
		// Committed before parsing, so the data is stored even if the rest fails. It is
		// tab-separated, as in 3, signed data, signature, under one key that each new delivery
		// overwrites.
		SharedPreferences sp = getSharedPreferences(RooneyBilling.PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(RooneyBilling.KEY_PURCHASE_DATA, startId + "\t" + signedData + "\t" + signature);
		editor.commit();

		// Null means unreadable data: no purchase is reported, but verification still starts.
		ArrayList<Security.VerifiedPurchase> purchases = Security.verifyPurchase2(signedData, signature);
		if (purchases != null) {
			for (Security.VerifiedPurchase vp : purchases) {
				ResponseHandler.purchaseResponse(vp.purchaseState, vp.productId, vp.purchaseTime, vp.developerPayload);
			}
		}
		RooneyBilling.startVerify(this, startId, signedData, signature);
	}

	/**
	 * Returns false only when binding fails or throws SecurityException, and then the request is
	 * dropped, not queued.
	 */
	private boolean request(BillingRequest request) {
		if (market != null) {
			send(request);
			return true;
		}
		if (!bound) {
			try {
				// The explicit package restricts the bind to the market app's service.
				bound = bindService(new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE_NAME),
						this, Context.BIND_AUTO_CREATE);
			} catch (SecurityException e) {
				Debug.logGP("##GP## bindService: %s", e.toString());
			}
			if (!bound) {
				Debug.logGP("##GP## マーケットの課金サービスに接続できません");
				return false;
			}
		}
		// Queued even while a bind is already pending, so every call made before the connection is
		// sent.
		pendingRequests.add(request);
		return true;
	}

	private void send(BillingRequest request) {
		try {
			request.send();
		} catch (RemoteException e) {
			Debug.logGP("##GP## sendBillingRequest: %s", e.toString());
			// Dropping market makes later request() calls queue instead of sending.
			market = null;
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		Debug.logGP("##GP## マーケットの課金サービスに接続しました");
		market = IMarketBillingService.Stub.asInterface(binder);
		// Draining stops if a send fails and nulls market, which leaves the remaining requests
		// queued in order.
		while (market != null && !pendingRequests.isEmpty()) {
			send(pendingRequests.removeFirst());
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Clearing bound lets the next request() bind again.
		market = null;
		bound = false;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only purchase-state intents are handled; a null intent or any other action does nothing.
		if (intent != null && Consts.ACTION_PURCHASE_STATE_CHANGED.equals(intent.getAction())) {
			purchaseStateChanged(startId, intent.getStringExtra(Consts.INAPP_SIGNED_DATA),
					intent.getStringExtra(Consts.INAPP_SIGNATURE));
		}
		// The system does not recreate the service after killing it, because each start carries
		// its own intent.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Clients cannot bind to this service.
		return null;
	}
}
