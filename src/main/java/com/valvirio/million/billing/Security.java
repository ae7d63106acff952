/*
 * Parses the market's signed JSON into one VerifiedPurchase per entry in its orders array.
 */
package com.valvirio.million.billing;

import com.test.Debug;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * マーケットの署名データから購入情報を取り出す.
 * 署名はここでは検証しない: ゲームサーバー(gp_verify_receipt)が検証する.
 */
public class Security {
	/** 署名データ中の1件の購入 */
	public static class VerifiedPurchase {
		/**
		 * notificationId and developerPayload may be null.
		 */
		public final Consts.PurchaseState purchaseState;
		public final String notificationId;
		public final String productId;
		public final long purchaseTime;
		public final String developerPayload;

		VerifiedPurchase(Consts.PurchaseState purchaseState, String notificationId, String productId,
				long purchaseTime, String developerPayload) {
			this.purchaseState = purchaseState;
			this.notificationId = notificationId;
			this.productId = productId;
			this.purchaseTime = purchaseTime;
			this.developerPayload = developerPayload;
		}
	}

	/**
	 * @return ordersの各購入. 読めないデータのときはnull
	 */
	public static ArrayList<VerifiedPurchase> verifyPurchase2(String signedData, String signature) {
		// Null input gives null, while JSON with no orders array gives an empty list.
		if (signedData == null) {
			return null;
		}
		ArrayList<VerifiedPurchase> purchases = new ArrayList<VerifiedPurchase>();
		try {
			JSONArray orders = new JSONObject(signedData).optJSONArray("orders");
			for (int i = 0; orders != null && i < orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				// For example, {"orders":[{"productId":"p","purchaseTime":1,"purchaseState":0}]}
				// gives one PURCHASED entry for p, with null notificationId and null payload.
				purchases.add(new VerifiedPurchase(
						Consts.PurchaseState.valueOf(order.getInt("purchaseState")),
						order.has("notificationId") ? order.getString("notificationId") : null,
						order.getString("productId"),
						order.getLong("purchaseTime"),
						order.optString("developerPayload", null)));
			}
		} catch (JSONException e) {
			// One malformed order discards the whole batch, including orders already parsed.
			Debug.logGP("##GP## 署名データを読めません: %s", e.toString());
			return null;
		}
		return purchases;
	}
}
