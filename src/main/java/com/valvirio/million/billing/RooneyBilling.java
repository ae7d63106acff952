/*
 * Stores billing progress flags in the "billing" SharedPreferences and drives server verification
 * of signed purchase data. startVerify splits the signed data into a nonce and order objects,
 * queues one pending entry per order, posts each to verifyUrl, and records in purchaseCountMap how
 * many results that nonce still awaits. onResultVerify pairs each reply with the head of the
 * queue, resends failed posts, and on success updates the current mc and counts the nonce down.
 * When the count reaches zero it clears the preferences and confirms the purchases' notification
 * ids with the BillingService. verifyUrl stays null until setupUrl runs.
 */
package com.valvirio.million.billing;

import android.content.Context;
import android.content.SharedPreferences;

import com.test.AsyncTaskRunner;
import com.test.Debug;
import com.test.Helper;
import com.test.RooneyJActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

//
// RooneyJActivityからGoogle Playアプリ内課金関連操作を移譲する
//
public class RooneyBilling {

	/** アプリ内課金プリファレンス名 */
	public static final String PREFERENCE_NAME = "billing";

	/** プリファレンス：復帰トランザクション判定 */
	public static final String KEY_RESTORE_TRANSACTION = "key_restore_transaction";

	/** プリファレンス：復帰トランザクション処理済み個数 */
	public static final String KEY_RESTORE_TRANSACTION_COUNT = "key_restore_transaction_count"; 

	/** プリファレンス：保留中の検証リクエスト */
	public static final String KEY_PURCHASE_DATA = "key_purchase_data"; 

	/** プリファレンス：保留中の検証リクエストを再送信した回数 */
	public static final String KEY_PURCHASE_DATA_TRY_COUNT = "key_purchase_data_try_count"; 

	/** nonce => 残りpurchase処理個数 */
	private static Map<String, Integer> purchaseCountMap = new HashMap<String, Integer>();

	/** アプリ内課金 検証URL */
	private static String verifyUrl = null;
	
	/** 保留中のverify要求情報 */
	public static class RooneyPurchaseData {
		public final BillingService service;
		public final int startId;
		public final String signedData;
		public final String signature;
		public final String purchase;
		public final String nonce;
		/**
		 * Full POST body for this order, kept so a resend after a connection error needs no
		 * rebuilding.
		 */
		public final String param;
		/** 通信リトライ回数 */
		public int retryCount;
		
		public RooneyPurchaseData(
				BillingService service,
				int startId,
				String signedData, String signature,
				String purchase,
				String nonce, String param) {
			this.service = service;
			this.startId = startId;
			this.signedData = signedData;
			this.signature = signature;
			this.purchase = purchase;
			this.nonce = nonce;
			this.param = param;
			// Counts only connection errors; onResultVerify drops the entry on the third one.
			this.retryCount = 0;
		}
	}
	/** 検証要求時にadd、通信結果を待ってremoveする。 */
	private static List<RooneyPurchaseData> pendingPurchases = new LinkedList<RooneyPurchaseData>();

	/// アプリ内課金処理開始時に呼び出すメソッド
	public static void startBilling()
	{
		Debug.log("##GP## startBilling");
	}
	
	/// アプリ内課金処理終了時に呼び出すメソッド
	/// プリファレンスの復帰トランザクション情報と保留中の検証リクエストを消去する
	public static void finishBilling()
	{
		Debug.logGP("##GP## finishBilling BEGIN");
		// Every preference accessor returns early, or returns false or 0, when no app context is
		// available.
		Context c =  RooneyJActivity.getAppContext();
		if (c == null) {
			Debug.logGP("##GP## !!!!!ERROR!!!!! c == null (editRestoreTransaction)");
			return;
		}
		SharedPreferences sp = c.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		final SharedPreferences.Editor e = sp.edit();
		e.putBoolean(KEY_RESTORE_TRANSACTION, false);
		e.putInt(KEY_RESTORE_TRANSACTION_COUNT, 0);
		e.putInt(KEY_PURCHASE_DATA_TRY_COUNT, 0);
		e.remove(KEY_PURCHASE_DATA);
		// commit() writes synchronously, so the reset flags are stored before this method returns.
		e.commit();
		
		Debug.logGP("##GP## finishBilling END");
	} 
	
	/** Google Play検証 利用先URLの設定 */
	public static void setupUrl(String url) {
		Debug.log("set topUrl:" + url);
		// The verification path is appended directly, so url must already end with a slash.
		verifyUrl = url + "connect/app/payment/gp_verify_receipt?";
		RooneyJActivity.billingRestoreTransaction();
	}	

	/** 課金の復帰トランザクションチェック */
	public static boolean isRestoreTransaction() {
		final Context c =  RooneyJActivity.getAppContext();
		if (c == null) {
			Debug.logGP("!!!!!ERROR!!!!! c == null (editRestoreTransaction)");
			return false;
		}
		final SharedPreferences sp = c.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		return sp.getBoolean(KEY_RESTORE_TRANSACTION, false);
	}

	/** 復帰トランザクション件数の取得 */
	public static int getRestoreTransactionCount() {
		final Context c =  RooneyJActivity.getAppContext();
		if (c == null) {
			Debug.logGP("!!!!!ERROR!!!!! c == null (editRestoreTransaction)");
			return 0;
		}
		final SharedPreferences sp = c.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		return sp.getInt(KEY_RESTORE_TRANSACTION_COUNT, 0);
	}

	/** 復帰トランザクションチェックを上書きする 
	 * @param tf 復帰トランザクションのときtrue，正常なトランザクションのときfalse */
	public static void setIsRestoreTransaction(boolean tf) {
		Context c =  RooneyJActivity.getAppContext();
		if (c == null) {
			Debug.logGP("!!!!!ERROR!!!!! c == null (editRestoreTransaction)");
			return;
		}
		SharedPreferences sp = c.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		final SharedPreferences.Editor e = sp.edit();
		e.putBoolean(KEY_RESTORE_TRANSACTION, tf);	
		e.commit();
		
		Debug.logGP("##GP## pref書き換え完了 isRestore:%s",Boolean.toString(tf));

	}

	/** 復帰トランザクション件数を上書きする */
	public static void setRestoreTransactionCount(int cnt) {
		Context c =  RooneyJActivity.getAppContext();
		if (c == null) {
			Debug.logGP("!!!!!ERROR!!!!! c == null (editRestoreTransaction)");
			return;
		}
		final SharedPreferences sp = c.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		final SharedPreferences.Editor e = sp.edit();
		e.putInt(KEY_RESTORE_TRANSACTION_COUNT, cnt);
		e.commit();
		
		Debug.logGP("##GP## pref書き換え完了 set count:%d",cnt);

	}

	/** 復帰トランザクション数をゼロクリアする */
	public static void resetRestoreTransactionCount() {
		// Same as setRestoreTransactionCount(0), including the synchronous commit.
		setRestoreTransactionCount(0);
	}

	public static void clearRooneyPurchaseCountMap() {
		// Forgets every nonce still counted, so a later startVerify with one of those nonces posts
		// again instead of being ignored.
		purchaseCountMap.clear();
	}

	/**
	 * 署名データから購入情報を取り出し、購入情報ごとにサーバーへ検証を要求する。
	 * 要求を出せなかった場合はfinishBilling()する。
	 * @param service
	 * @param startId
	 * @param signedData
	 * @param signature
	 */
	public static void startVerify(
			final BillingService service,
			final int startId,
			final String signedData,
			final String signature) {
		Debug.logGP("##GP === startVerify BEGIN ===");
		Debug.logGP("signedData:[%s]", signedData);
		boolean success = false;
		// Element 0 is the nonce and the rest are order objects, e.g. ["5", "{...}", "{...}"].
		final ArrayList<String> purchaseJsonList = parseOrderJsonList(signedData);
		Debug.logGP("##GP## purchaseJsonList.size() = %d",purchaseJsonList.size());
		if (purchaseJsonList.size() > 0) {
			final String nonce = purchaseJsonList.remove(0); // 配列の先頭は、nonceだけが記述されたもの。
			Debug.logGP("##GP## nonce:%s",nonce);
			// A nonce still in the map has requests in flight, so repeated signed data is ignored
			// rather than verified twice.
			if (purchaseCountMap.containsKey(nonce)) {
				// 同じnonceで検証中なので無視する。
				Debug.logGP("##GP## _rooneyPurchaseCountMapに含まれています。nonce:%s", nonce);
			} else {
				// 新しいnonceによる検証通信の要求
				final int jsonCount = purchaseJsonList.size();
				Debug.logGP("nonce:%s 課金データ個数:%d", nonce, jsonCount);

				if (jsonCount > 0) {
					for (int i = 0; i < jsonCount; i++) {
						final String purchase = purchaseJsonList.get(i);

						final byte[] lid = Helper.getLoginId();
						final byte[] lpass = Helper.getLoginPass();

						// An order is skipped, with nothing queued or posted, when either stored
						// login value is missing or at most one byte long.
						if (lid == null || lid.length <= 1 || lpass == null || lpass.length <= 1) {
							Debug.logGP("@@@ !!!!ERROR!!!! sendPurchaseInformation: lid, pas取得失敗。return");
							continue;
						}
						final String sLid = new String(lid);
						final String sLpass = new String(lpass);
						Debug.logGP("===== 署名検証、通信 =====");
						String param =
								"login_id="         + sLid +
								"&password="        + sLpass +
								"&signed_data="     + signedData +
								"&signature="       + signature +
								"&purchase="        + purchase
								;

						// The entry is queued before the post, since onResultVerify reads the
						// queue head when the reply arrives.
						pendingPurchases.add(new RooneyPurchaseData(service, startId, signedData, signature, purchase, nonce, param));
						AsyncTaskRunner.connectPost(verifyUrl, param, 100001);
					}
					// The count covers every order, including any skipped above, and is
					// decremented once per verified reply.
					purchaseCountMap.put(nonce, jsonCount);
					success = true;
				}
			}
		}
		// With no nonce, no orders, or an ignored duplicate nonce, the preferences are reset here
		// instead.
		if (!success) {
			finishBilling();
		}
		Debug.logGP("##GP## === startVerify signedData ===");
	}

	/**
	 * 検証通信の結果を受け取る。
	 * 通信失敗時は規定回数までリトライし、検証OKなら現在のmcを更新する。
	 * nonceの残りタスクがゼロになったらconfirm notificationを送信する。
	 * @param responseBody サーバーからの返信
	 * @param connectionError 通信失敗なら非零値
	 */
	public static void onResultVerify(byte[] responseBody, int connectionError) {
		Debug.logGP("onResultVerify connectionError:%d", connectionError);
		// Replies are paired with the queue head, so they must arrive in the order the requests
		// were queued; an empty queue makes get(0) throw.
		final RooneyPurchaseData data = pendingPurchases.get(0);
		if (connectionError != 0) {
			Debug.logGP("[gp verify]通信エラー");
			data.retryCount++;
			// Trace: first error gives 1, resend; second gives 2, resend; third gives 3, the entry
			// is dropped and its nonce's count is not lowered.
			if (data.retryCount < 3) {
				Debug.logGP("  リトライします:%d", data.retryCount);
				pendingPurchases.remove(0);
				// Moving the entry to the tail keeps it matched to its resend, which now comes
				// back after the requests already queued.
				pendingPurchases.add(data); // 最後尾に戻す。
				
				/// 再通信
				AsyncTaskRunner.connectPost(verifyUrl, data.param, 100001);
				
			} else {
				Debug.logGP("  リトライしない");
				pendingPurchases.remove(0);
			}
			return;
		}
		// The entry leaves the queue before parsing, so a malformed reply also consumes it.
		pendingPurchases.remove(0);
		final String json = new String(responseBody);
		try {
			Debug.log("json: [%s]", json);
			JSONObject jsonObject = new JSONObject(json);
			int result = jsonObject.getInt("result");
			// A result of 0 or 1 is handled as verified; any larger value only logs, leaving the
			// nonce's count unchanged.
			if (result > 1) {
				Debug.logGP("!!!ERROR!!! 検証エラー result:%d", result);
			}
			else { // 検証OK 
				int mc = jsonObject.getInt("mc");

				Debug.logGP("検証OK mc:%d", mc);
				
				RooneyJActivity.setCurrentMc(mc);
				
				final String nonce = data.nonce;
				final int curCount = purchaseCountMap.get(nonce);
				Debug.logGP("課金データ残りタスク:purchaseCoundMap %d -> %d", curCount, curCount - 1);
				purchaseCountMap.put(nonce, curCount - 1);
				// curCount is the value before decrement, so 1 means this reply was the nonce's
				// last; e.g. two orders give 2, then 1, then this branch.
				if (curCount == 1) {
					Debug.logGP("残りタスクがゼロになったので、confirm notification送信します");
					purchaseCountMap.remove(nonce);
					
					// Preferences are cleared before the confirmation, so they are reset even when
					// verifyPurchase2 returns null below.
					finishBilling();
					
					// The signed data is re-verified to recover the notification ids; purchases
					// without one are left out.
					final ArrayList<Security.VerifiedPurchase> purchases =
							Security.verifyPurchase2(data.signedData, data.signature);
					if (purchases == null) {
						return;
					}
					final ArrayList<String> notifyIds = new ArrayList<String>();
					for (final Security.VerifiedPurchase vp : purchases) {
						if (vp.notificationId != null) {
							notifyIds.add(vp.notificationId);
						}
					}
					if (!notifyIds.isEmpty()) {
						final String[] notifyIdArray = notifyIds.toArray(new String[notifyIds.size()]);
						Debug.logGP("confirm notification: startId:%d notifyIds.length:%d", data.startId, notifyIdArray.length);
						// The ids are confirmed with the startId of the last entry, which shares
						// the nonce and signed data with the others.
						data.service.onConfirmNotifications(data.startId, notifyIdArray);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return;
	}

	/// signedDataからnonceとorders内の各JSONを取り出す。先頭はnonce。
	private static ArrayList<String> parseOrderJsonList(String signedData) {

		final ArrayList<String> result = new ArrayList<String>();
		try {

			// If the JSON does not parse, no nonce is added and element 0 is the first order
			// instead.
			final JSONObject jsonObject = new JSONObject(signedData);
			final long nonce = jsonObject.optLong("nonce");
			// optLong gives 0 when "nonce" is absent, so the list then starts with "0".
			result.add(Long.toString(nonce));

		} catch (JSONException e) {
			Debug.log("JSONException:%s", e.toString());
		}
		
		// The orders array is located in the raw text, because each order is returned as its own
		// substring rather than re-serialized JSON.
		final Pattern p = Pattern.compile("\"orders\" *: *\\[");
		final Matcher m = p.matcher(signedData);
		// ここでorders配列内の各要素を取り出す
		if (m.find()){
			int pos = m.start();
			// Only the first ']' after "orders" bounds the search, so orders are cut off there.
			final int endPos = signedData.indexOf(']', pos);
			if (endPos == -1) { return result; }
			while (true) {
				pos = signedData.indexOf('{', pos);
				if (-1 == pos) { break; }
				// Each item ends at the first '}' after its '{'; e.g. [{"a":1},{"b":2}] yields
				// {"a":1} and {"b":2}.
				final int endItemPos = signedData.indexOf('}', pos + 1);
				if (endItemPos == -1 || endItemPos > endPos) { break; }
				final String matched = signedData.substring(pos, endItemPos + 1);
				// Moving past the '{' just used lets the next indexOf find the following item's
				// '{'.
				pos++;
				result.add(matched);
				Debug.logGP("match:[%s]", matched);
			}
		}
		return result;
	}

	public static void execAppdriver(final BillingService.PurchaseRequest request) {
	}	
	
}
