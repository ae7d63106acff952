/*
 * Base class for billing callbacks; subclasses implement the three abstract methods, and
 * ResponseHandler holds at most one registered instance. The handler given here fixes the thread
 * on which purchase-state changes are delivered.
 */
package com.valvirio.million.billing;

import android.app.Activity;
import android.os.Handler;

/**
 * 課金処理の結果を受け取るオブザーバー. ResponseHandlerに登録して使う.
 */
public abstract class PurchaseObserver {
	protected final Activity activity;
	private final Handler handler;

	public PurchaseObserver(Activity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
	}

	public abstract void onBillingSupported(boolean supported, String type);

	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String productId, int quantity,
			long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.PurchaseRequest request, Consts.ResponseCode responseCode);

	/** 購入状態の変化をオブザーバーのハンドラで通知する */
	void purchaseStateChanged(Consts.PurchaseState purchaseState, String productId, long purchaseTime,
			String developerPayload) {
		// Returns at once; the posted runnable runs later on the handler's thread.
		handler.post(new PurchaseStateChange(this, purchaseState, productId, purchaseTime, developerPayload));
	}
}
