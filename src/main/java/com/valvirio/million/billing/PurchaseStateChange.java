/*
 * Carries one purchase state change as a Runnable, so it can be posted and later delivered to the
 * given observer. The result code passed on is fixed at zero, not taken from the caller.
 */
package com.valvirio.million.billing;

/**
 * Runnable that notifies an observer that a purchase state has changed.
 */
final class PurchaseStateChange implements Runnable {

	final PurchaseObserver observer;

	private final Consts.PurchaseState state;
	private final String productId;
	private final int resultCode;
	private final long timestamp;
	private final String extraData;

	PurchaseStateChange(PurchaseObserver observer, Consts.PurchaseState state,
						String productId, long timestamp,
						String extraData) {
		this.observer = observer;
		this.state = state;
		this.productId = productId;
		this.resultCode = 0; // 常に0
		this.timestamp = timestamp;
		this.extraData = extraData;
	}

	@Override
	public final void run() {
		observer.onPurchaseStateChange(state, productId, resultCode, timestamp, extraData);
	}
}
