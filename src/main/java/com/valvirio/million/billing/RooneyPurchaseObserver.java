package com.valvirio.million.billing;

import android.app.Activity;
import android.os.Handler;

import com.test.Debug;

/**
 * RooneyBilling用のPurchaseObserver。
 * 課金処理後のコールバックを受け取る。
 */
public class RooneyPurchaseObserver extends PurchaseObserver {

	/**
	 * Takes the billing callbacks for RooneyBilling and logs them; only the purchase request
	 * response acts. For each response code it ends the billing flow through
	 * RooneyBilling.finishBilling(), and on RESULT_OK it first hands the request to
	 * RooneyBilling.execAppdriver. The other callbacks change no state.
	 */
	public RooneyPurchaseObserver(Activity activity, Handler handler) {
		super(activity, handler);
	}

	@Override
	public void onBillingSupported(boolean supported, String type) {
		Debug.logGP("supported: " + supported + " type:" + type);
		// A null type is handled as "inapp".
		if (type == null || type.equals("inapp")){

		} else if (type.equals("subs")) {

		} else {

		}
	}

	@Override
	public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String productId, int quantity, long purchaseTime,
									  String developerPayload) {
	}

	@Override
	public void onRequestPurchaseResponse(BillingService.PurchaseRequest requestPurchase, Consts.ResponseCode responseCode) {
		Debug.logGP("====== onRequestPurchaseResponse BEGIN responseCode:%s ======", responseCode.toString());
		
		if (responseCode == Consts.ResponseCode.RESULT_OK) {
			Debug.logGP("  purchase was successfully sent to server: request.mProductId:%s", requestPurchase.productId);
			RooneyBilling.execAppdriver(requestPurchase);
		} else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
			Debug.logGP("  user canceled purchase: request.mProductId:%s", requestPurchase.productId);
		} else {
			Debug.logGP("  purchase failed: request.mProductId:%s", requestPurchase.productId);
		}

		// Runs for success, cancel and failure alike, so the stored restore state and pending
		// verify data are reset after each request.
		RooneyBilling.finishBilling();
		
		Debug.logGP("====== onRequestPurchaseResponse END ======");        
	}
}
