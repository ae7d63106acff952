package com.valvirio.million.billing;

/**
 * Runnable that forwards a purchase state change to the observer
 * registered in ResponseHandler, if there is one.
 */
final class StaticObserverNotifier implements Runnable {

	private final Consts.PurchaseState purchaseState;
	private final String productId;
	private final long timestamp;
	private final String extraData;

	StaticObserverNotifier(Consts.PurchaseState state,
						   String productId, long timestamp, String developerPayload) {
		purchaseState = state;
		this.productId = productId;
		this.timestamp = timestamp;
		this.extraData = developerPayload;
	}
	@Override	public final void run() {
		// The observer is read and called under the ResponseHandler class lock. When no observer
		// is registered, the change is dropped.
		synchronized(ResponseHandler.class){ 
			if(ResponseHandler.observer!=null){
				ResponseHandler.observer.purchaseStateChanged(purchaseState, productId, timestamp, extraData);
			}
		}
	}
}
