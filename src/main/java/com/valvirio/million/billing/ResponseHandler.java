/*
 * Routes market replies to the single registered observer. Billing-support answers and
 * purchase-request answers are delivered on the caller's thread, and purchase-state changes go
 * through a new thread.
 */
package com.valvirio.million.billing;

/**
 * BillingServiceが受けたマーケットの応答を、登録されたオブザーバーへ渡す.
 */
public class ResponseHandler {
	/** 登録中のオブザーバー. ResponseHandler.classのロックで読み書きする */
	static PurchaseObserver observer;

	public static synchronized void register(PurchaseObserver purchaseObserver) {
		observer = purchaseObserver;
	}

	public static synchronized void unregister(PurchaseObserver purchaseObserver) {
		observer = null;
	}

	static void checkBillingSupportedResponse(boolean supported, String type) {
		// The observer is read under the lock but called outside it, and a null observer drops the
		// answer silently.
		PurchaseObserver o = current();
		if (o != null) {
			o.onBillingSupported(supported, type);
		}
	}

	static void responseCodeReceived(BillingService.PurchaseRequest request, Consts.ResponseCode responseCode) {
		PurchaseObserver o = current();
		if (o != null) {
			o.onRequestPurchaseResponse(request, responseCode);
		}
	}

	/** 購入状態の変化はメインスレッド以外で通知する */
	static void purchaseResponse(Consts.PurchaseState purchaseState, String productId, long purchaseTime,
			String developerPayload) {
		// A new thread is started for each purchase, so several purchases may arrive in any order.
		new Thread(new StaticObserverNotifier(purchaseState, productId, purchaseTime, developerPayload)).start();
	}

	private static synchronized PurchaseObserver current() {
		return observer;
	}
}
