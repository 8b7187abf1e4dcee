/*
 * Sends in-app billing purchase receipts to the game server one at a time and reports the outcome
 * to the caller and the billing service. requestPurchase registers a completion callback under a
 * developer key and starts the store purchase. purchaseStateChanged later fires the matching
 * callbacks and queues the signed receipt. enqueueTask, kickTask and pollTask keep a FIFO whose
 * head is the receipt a PurchaseTask is handling; that task saves the receipt to
 * SharedPreferences, POSTs it, and then clears it, retries it or keeps it, depending on the reply.
 * checkOrphanedReceipt offers to resend stored receipts through the same queue.
 */
package com.ralnevan.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.WindowManager.BadTokenException;

import com.ralnevan.android.ConfirmDialogController.YesNoOnClickListener;
import com.ralnevan.android.iab.BillingService;
import com.ralnevan.android.iab.RalnevanBillingService;
import com.ralnevan.android.iab.Security;
import com.ralnevan.android.iab.Security.VerifiedPurchase;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.utils.MLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseController {
	private static final int CALLBACK_TIMING = 1;
	private static final int CALLBACK_TIMING_EARLY = 0;
	private static final int CALLBACK_TIMING_ON_BACK_FROM_AMP = 1;
	private static final int CALLBACK_TIMING_ON_COMPLETE = 2;
	private static String TAG = "PurchaseController";
	/**
	 * Created lazily by getInstance; this one instance owns the callback map and the task queue,
	 * so every purchase flow in the process shares them.
	 */
	private static PurchaseController sInstance = null;
	
	/**
	 * SharedPreferences file that holds unsent receipts. Each key is a signedData string and its
	 * value is the matching signature, so storing the same receipt twice leaves a single entry.
	 */
	private static String ORPHANED_PREFS_NAME = "RalnevanNativeSdkOrphanedData";
	/**
	 * Callbacks keyed by the developer key given to requestPurchase. An entry is removed when it
	 * fires, so each callback runs at most once, and registering the same key again replaces the
	 * earlier callback.
	 */
	private Map<String, Service.OnDialogComplete> mOnPurchaseCompleteMap = new HashMap<String, Service.OnDialogComplete>();
    /**
     * FIFO of receipts to send. The head is the receipt whose PurchaseTask is running or waiting
     * on a dialog choice, and it leaves only through pollTask, so two tasks never run at once.
     */
    private Queue<Receipt> mTaskQueue = new LinkedList<Receipt>();
	
	public static PurchaseController getInstance() {
		if (sInstance == null) {
			sInstance = new PurchaseController();
		}
		return sInstance;
	}
	
	private PurchaseController() {}
	
	/**
	 * 商品の購入をリクエストする。
	 *
	 * @param billing[in] 購入に使用するインスタンス
	 * @param key[in] 発注の際に使うキー。
	 * @param inAppStoreProductId[in] アプリ内課金に使う product id を指定する。
	 * @param price[in] 発注額。
	 * @param onPurchaseComplete[in] インアプリの購入完了コールバック。
	 */
	public void requestPurchase(BillingService billing, String key, String inAppStoreProductId, String serverProductId, String price, Service.OnDialogComplete onPurchaseComplete) {
        // notifyPurchaseCompletion finds callbacks by each decoded purchase's key, so the key
        // written into this payload must match the one registered on the next line.
        String developerPayload = makeDeveloperPayload(key, serverProductId, price);
        registerOnPurchaseComplete(key, onPurchaseComplete);
		MLog.d(TAG, "requestPurchase:" + developerPayload);
        billing.requestPurchase(inAppStoreProductId, developerPayload);
	}

    /**
     * Produces a JSON object with the fields key and unitPrice; a JSONException is only logged,
     * and the string then holds whatever fields were already added.
     */
    private String makeDeveloperPayload(String key, String serverProductId, String price) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("key", key);
            obj.put("unitPrice", price);
        } catch (JSONException e) {
            MLog.e(TAG, "json serialize error:", e);
        }
        return obj.toString();
    }

    /**
     * Runs only for the Google market code. It reads every stored receipt and, when at least one
     * is valid, asks through a yes/no dialog whether to resend them. Nothing is sent until yes is
     * pressed, and a failure to show the dialog is only logged.
     */
    public void checkOrphanedReceipt() {
        if (Platform.getInstance().getMarketCode() == Ralnevan.MarketCode.GOOGLE_ANDROID_MARKET) {
            
            final ArrayList<OrphanedData> orphanedList = loadOrphanedDataList();
            if (!orphanedList.isEmpty()) {
                final String title = "\u9001\u4fe1\u786e\u8ba4";
                final String message = "\u5904\u7406\u8fd8\u672a\u5b8c\u6210\uff0c\u6709\u8ba2\u8d2d\u7684\u6570\u636e\u3002\u73b0\u5728\u7acb\u523b\u9001\u4fe1\u5b8c\u6210\u8ba2\u8d2d\u5417\uff1f";
                final String OK = "\u9001\u4fe1";
                final String CANCEL = "\u53d6\u6d88";

                // The list is captured before the dialog opens, so receipts stored while it is
                // open are not part of this resend.
                final YesNoOnClickListener onClickYesNo = new YesNoOnClickListener() {
                    public void onClickYes() {
                        MLog.i(TAG, "Resend orphaned receipt.");
                        resendOrphanedReceipt(orphanedList);
                    }
                    public void onClickNo() {
                        MLog.i(TAG, "Resending orphaned receipt is canceled.");
                    }
                };
                try {
                    ConfirmDialogController.getInstance().showConfirmYesNoDialog(title, message, OK, CANCEL, onClickYesNo);
                } catch (SDKException e) {
                    MLog.e(TAG, "show resending dialog failed.", e);
                }
           }
        }
    }
    
    /**
     * Queues each valid entry with an empty startId and skips entries that lack signedData or
     * signature. Because enqueueTask starts a task only when the queue was empty, these receipts
     * run one after another behind any receipt already queued.
     */
    private void resendOrphanedReceipt(ArrayList<OrphanedData> orphanedList) {
        if(orphanedList == null) {
            MLog.w(TAG, "orphaned receipt list is empty.");
        }
        for(OrphanedData orphaned : orphanedList) {
            if (orphaned != null && orphaned.isValid()) {
                MLog.d(TAG, "orphaned:" + orphaned.signedData + ":" + orphaned.signature);
                enqueueTask("", orphaned.signedData, orphaned.signature);
            } else {
                MLog.d(TAG, "skip null/invalid orphaned data.");
            }
        }
    }
    
    /**
     * Store Ralnevan Purchase Receipt to support resending when timeout or error occurs.
     *
     * @param signedData RalnevanPurchase signedData
     * @param signature RalnevanPurchase signature
     * @param context Android application context
     */
    public void storeOrphanedData(String signedData, String signature, Context context) {
        // Writes synchronously with commit, so the entry is on disk before the caller goes on; a
        // failed commit is only logged. Keying by signedData means a retried receipt overwrites
        // its own entry instead of adding another.
        SharedPreferences prefs = context.getSharedPreferences(PurchaseController.ORPHANED_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        MLog.i(TAG, "Writing orphanedData:" + signedData + ":" + signature);
        editor.putString(signedData, signature);
        if (!editor.commit()) {
            MLog.e(TAG, "Writing orphanedData failed:" + signedData + ":" + signature);
        }
    }
    
    /**
     * Uses the current activity as the Context. It is called from doInBackground, so this write
     * happens off the UI thread, just before the receipt is sent.
     */
    private void storeOrphanedData(String signedData, String signature) {
        Activity activity = ActivityStorage.getInstance().getCurrent();
        storeOrphanedData(signedData, signature, activity);
    }
    
    /**
     * Removes the entry for one receipt once the server's answer makes resending pointless; it
     * runs from onPostExecute, after the outcome is known.
     */
    private void clearOrphanedData(String signedData) {
        Activity activity = ActivityStorage.getInstance().getCurrent();
        SharedPreferences prefs = activity.getSharedPreferences(PurchaseController.ORPHANED_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        MLog.i(TAG, "Clearing orphanedData:" + signedData);
        editor.remove(signedData);
        if (!editor.commit()) {
            MLog.e(TAG, "Clearing orphanedData failed:" + signedData);
        }
    }
    
    /**
     * Turns every stored key/value pair into an OrphanedData. Pairs with both parts present are
     * returned. A pair with neither part is logged as blank, a pair with only one part is logged
     * as broken, and neither kind is returned. An empty preferences file gives an empty list.
     */
    private ArrayList<OrphanedData> loadOrphanedDataList() {
        Activity activity = ActivityStorage.getInstance().getCurrent();
        SharedPreferences prefs = activity.getSharedPreferences(PurchaseController.ORPHANED_PREFS_NAME, Context.MODE_PRIVATE);
        ArrayList<OrphanedData> list = new ArrayList<OrphanedData>();

        Set<String> keySet = prefs.getAll().keySet();
        Iterator<String> ite = keySet.iterator();
        while (ite.hasNext()) {
            OrphanedData orphaned = new OrphanedData();
            orphaned.signedData = ite.next();
            orphaned.signature = prefs.getString(orphaned.signedData, null);
            
            if (orphaned.isValid()) {
                list.add(orphaned);
            } else if (orphaned.isBlank()) {
                MLog.i(TAG, "Stored orphanedData is blank");
            } else {
                MLog.e(TAG, "Stored orphanedData is broken:" + orphaned);
            }
        }
        return list;
    }
    
	private void registerOnPurchaseComplete(String key, Service.OnDialogComplete onPurchaseComplete) {
		MLog.d(TAG, "OnPurchaseComplete callback registering:" + key);
		mOnPurchaseCompleteMap.put(key, onPurchaseComplete);
	}
	
	/**
	 * Looks up and removes the callback for a key, then calls its onDismiss. An unknown key, or
	 * one whose callback has already fired, is only logged.
	 */
	private void onPurchaseComplete(String key) {
		if (mOnPurchaseCompleteMap == null) {
			MLog.w(TAG, "OnPurchaseComplete map is not initialized:" + key);
			return;
		}
		Service.OnDialogComplete onPurchaseComplete = mOnPurchaseCompleteMap.remove(key);
		if (onPurchaseComplete == null) {
			MLog.w(TAG, "OnPurchaseComplete callback is not registered:" + key);
			return;
		}
		MLog.d(TAG, "Call OnPurchaseComplete callback:" + key);
		onPurchaseComplete.onDismiss();
	}
	
	/**
	 * Fires the completion callback once for each decoded purchase that has an orderId, looking it
	 * up by that purchase's key. Purchases without an orderId are logged and skipped, and a null
	 * list does nothing.
	 */
	private void notifyPurchaseCompletion(ArrayList<VerifiedPurchase> purchases) {
		MLog.d(TAG, "notifyPurchaseCompletion:");
		if (purchases == null) {
			MLog.w(TAG, "There is no purchase data.");
			return;
		}
		for(VerifiedPurchase purchase : purchases) {
			if(purchase.orderId != null) {
				MLog.d(TAG, "complete:" + purchase.orderId);
				onPurchaseComplete(purchase.key);
			}
			else {
				MLog.e(TAG, "There is no orderId:" + purchase.toString());
			}
		}
	}
	
	/**
	 * Asks RalnevanBillingService, through an explicit intent with the CONFIRM_NOTIFICATION
	 * action, to confirm the given notification ids. The ids travel as a String array under
	 * notification_id, and the service is started from the current activity's application context.
	 */
	private void confirmNotifications(int startId, String[] notificationIds) {
        Context context = ActivityStorage.getInstance().getCurrent().getApplicationContext();
		Intent confirm_intent = new Intent("com.ralnevan.android.iab.CONFIRM_NOTIFICATION");
		confirm_intent.setClass(context, RalnevanBillingService.class);
		confirm_intent.putExtra("notification_id", notificationIds);
		context.startService(confirm_intent);
	}

	/**
	 * 購入処理の完了通知を受け取る。<br>
	 * 購入完了コールバックを呼び出し、購入情報をサーバに送信するタスクをキューに追加する。
	 *
	 * @param signedData[in] 購入完了情報
	 * @param signature[in] signedData の署名
	 */
	public void purchaseStateChanged(String signedData, String signature) {
		MLog.i(TAG, "purchaseStateChanged called back with data: " + signedData);

		// Returns before anything is decoded or queued when the SDK is not initialized, so this
		// call neither stores nor sends such a receipt.
		if(Ralnevan.isInitialized() == false){
			MLog.i(TAG, "Ralnevan system is not ready.");
			return;
		}
		MLog.d(TAG, "send onPurchaseComplete callback");
		// Callbacks fire here, before the receipt reaches the server, so a fired callback does not
		// mean the server has processed the purchase.
		ArrayList<VerifiedPurchase> purchases = Security.decodePurchase(signedData);
		notifyPurchaseCompletion(purchases);

		// 残りの処理を開始
		enqueueTask("", signedData, signature);
	}

    /**
     * Request to process Ralnevan purchase data.
     * Add task to queue of purchase tasks, and kick a task when this is the first task.
     */
    public synchronized void enqueueTask(String startId, String signedData, String signature) {
        Receipt receipt = new Receipt();
        receipt.startId = startId;
        receipt.signedData = signedData;
        receipt.signature = signature;
    	
    	// Checking emptiness before adding decides who starts the work. Enqueueing A into an empty
    	// queue starts A's task. Enqueueing B while A is still at the head only appends B, and B
    	// starts when A's task completes and kicks the next.
    	boolean isKick = mTaskQueue.isEmpty();
    	mTaskQueue.add(receipt);
    	
    	if (isKick) kickTask();
    }

    /**
     * Kick first task from purchase task queue.
     */
    private void kickTask() {
        // Starts a PurchaseTask for the head without removing it, so the same receipt is sent
        // again if a retry kicks before any poll. AsyncTask.execute has to be called on the UI
        // thread.
        Receipt receipt = mTaskQueue.peek();
        if (receipt != null) {
            new PurchaseTask().execute(receipt.startId, receipt.signedData, receipt.signature);
        }
    }

    /**
     * Remove first task from purchase task queue.
     */
    private void pollTask() {
    	// Drops the head, which is the receipt whose task just finished. This must run before
    	// kickTask so that the next receipt becomes the head.
    	mTaskQueue.poll();
        MLog.i(TAG, "purchase task queue size is " + mTaskQueue.size());
    }

	/**
	 * Sends one receipt. onPreExecute shows a spinner, doInBackground stores the receipt and POSTs
	 * it, returning the body or null, and onPostExecute turns the outcome into callbacks, dialogs
	 * and a queue decision through onCompleteTask.
	 */
	public class PurchaseTask extends AsyncTask<String, Integer, String> {
		private int mStartId = 0;
		private String mSignedData = null;
        private String mSignature = null;
		/**
		 * Spinner shown while the request runs; it is held here so the completion paths and
		 * onCancelled can dismiss it.
		 */
		private ProgressDialog mProgress;
		
		private void showProgressDialog() {
			// Dismissing first keeps a second show from leaving an earlier spinner on screen.
			dismissProgressDialog();
			
			Activity activity = ActivityStorage.getInstance().getCurrent();
			if(activity != null){
				mProgress = new ProgressDialog(activity);
		        mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		        mProgress.setMessage("購入データを\n送信中です...");
		        // Not cancelable, so the user cannot close it while the request is in flight.
		        mProgress.setCancelable(false);
		        mProgress.show();
			}
		}

		private void dismissProgressDialog() {
			if (mProgress != null) {
		        mProgress.dismiss();
		        mProgress = null;
			}
		}
		
		@Override
		protected void onPreExecute() {
			Activity activity = ActivityStorage.getInstance().getCurrent();
			MLog.i(TAG, "sending purchase data...");
			if(activity != null){
				showProgressDialog();
			}
		}

		@Override
		protected String doInBackground(String... args) {
			// args holds startId, signedData and signature in the order kickTask passes them;
			// mStartId is set to 0 here.
			mStartId = 0;
			mSignedData = args[1];
            mSignature = args[2];

			MLog.i(TAG, "purchase data:" + mSignedData);
            
            /**
             * Store Ralnevan Purchase Receipt to support resending when timeout or error occurs.
             */
            storeOrphanedData(mSignedData, mSignature);

			String body = createPostBody(mSignedData, mSignature);
			MLog.d(TAG, "Http request body is " + body);
			
			HttpResponse response;
			try {
				// A failure to reach the server, a null response, a non-200 HTTP status or an
				// unreadable body all return null, which onPostExecute treats as a network error.
				response = doSendRequest(body);
			} catch (ClientProtocolException e) {
				MLog.e(TAG, "doSendRequest error", e);
				return null;
			} catch (IOException e) {
				MLog.e(TAG, "doSendRequest error", e);
				return null;
			}
			// Response headers are gathered only for the log; the body of an error response is not
			// read.
			if (response == null || response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				StringBuffer errorString = new StringBuffer();
				if (response != null) {
					for (Header header : response.getAllHeaders()) {
						errorString.append(header.getName() + ":" + header.getValue() + "\n");
					}
				}
				MLog.e(TAG, "sendPurchseRequest network error:\n" + (response == null ? null : response.getStatusLine()) + "\n" + errorString);
				return null;
			}
			
			MLog.d(TAG, "sendPurchseRequest networking is ok.");
			HttpEntity entity = response.getEntity();
			String result;
			try {
				result = EntityUtils.toString(entity, HTTP.UTF_8);
			} catch (Exception e) {
				MLog.e(TAG, "internal error", e);
				return null;
			}
			MLog.d(TAG, "Http response is " + result);
			return result;
		}

        /**
         * Builds the JSON body with method, app_id, user_id, signed_data and signature. The ids
         * are read from Platform at send time, and a JSONException is only logged.
         */
        private String createPostBody(String signedData, String signature) {
            final Platform platform = Platform.getInstance();
            String appId = platform.getAppId();
            String userId = platform.getUserId();
            String method = "google_checkout";
            JSONObject obj = new JSONObject();
            try {
                obj.put("method", method);
                obj.put("app_id", appId);
                obj.put("user_id", userId);
                obj.put("signed_data", signedData);
                obj.put("signature", signature);
            } catch (JSONException e) {
                MLog.e(TAG, "json serialize error:", e);
            }

            return obj.toString();
        }

        /**
         * Builds a fresh client for each request, with plain and TLS schemes on ports 80 and 443
         * and UTF-8 HTTP/1.1 parameters. The request line carries only the fixed path; host, port
         * and scheme come from the configured IAB API URL and are passed separately to execute.
         * Returns null without sending when that URL is not yet available.
         */
        private HttpResponse doSendRequest(String body) throws ClientProtocolException, IOException {
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
			schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));

			HttpParams httpParams = new BasicHttpParams();
			HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);

			Uri.Builder builder = new Uri.Builder();
			builder.path("/_api_currency_purchase");
			
			String contentType = "application/json";
			
			ThreadSafeClientConnManager connManager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
			DefaultHttpClient httpClient = new DefaultHttpClient(connManager, httpParams);
			HttpPost httpRequest = new HttpPost(builder.build().toString());
			httpRequest.setHeader(HTTP.CONTENT_TYPE, contentType);

			//ターゲットホストを取得。
			String urlString;
			try {
				urlString = ServerConfig.getInstance().getIabApiUrl();
			} catch (SDKException e) {
				MLog.e(TAG, "SDK is not initialize yet", e);
				return null;
			}
			
			MLog.d(TAG, "IAB API URL is " + urlString);
			
			Uri uri = Uri.parse(urlString);
			// A URL without an explicit port gives -1 from getPort, which HttpHost treats as the
			// scheme's default port. Only the host, port and scheme of the URL are used, not its
			// path.
			final HttpHost host = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());

			setupBasicAuthCredentialsForDevelopment(host, httpClient, httpRequest);

			StringEntity httpPayload = new StringEntity(body, HTTP.UTF_8); 
			httpPayload.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE, contentType));
			httpRequest.setEntity(httpPayload);
			MLog.d(TAG, "HTTP Post is " + httpRequest);
			return httpClient.execute(host, httpRequest);
		}
		
		/**
		 * Reads the basicAuth array from the development config, if one loads. For the first entry
		 * whose host equals the target host name, it sets credentials scoped to that host, port
		 * and realm. An entry missing host, realm, id or password throws JSONException, which ends
		 * the loop without trying later entries; with no config or no match the request goes out
		 * without credentials.
		 */
		private void setupBasicAuthCredentialsForDevelopment(HttpHost host, DefaultHttpClient httpClient, HttpPost httpRequest) {
			JSONObject configuration = Ralnevan.loadDevelopmentConfig();
			if (configuration != null) {
				try {
					JSONArray auths = configuration.getJSONArray("basicAuth");
					for(int j=0; j<auths.length(); ++j) {
						JSONObject jAuth = auths.getJSONObject(j);
						MLog.v(TAG, "Auth Candidate:" + jAuth.optString("host"));
						String authHost = jAuth.getString("host");
						String realm = jAuth.getString("realm");
						String id = jAuth.getString("id");
						String password = jAuth.getString("password");
						
						if(authHost.equals(host.getHostName()) == false){
							continue;
						}
						httpClient.getCredentialsProvider().setCredentials(
								new AuthScope(host.getHostName(), host.getPort(), realm), 
								new UsernamePasswordCredentials(id, password));
						return;
					}
				} catch (JSONException e) {}
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			MLog.v(TAG, "PurchaseTask progress:" + values[0]);
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Dismissed before any of the dialogs below can appear.
			dismissProgressDialog();
			
			if (result == null) {
				onNetworkError();
				return;
			}
			
			JSONObject json;
			try {
				json = new JSONObject(result);		
			} catch (JSONException e) {
				MLog.e(TAG, "Http response is not right json:"+ result);
				onNetworkError();
				return;
			}
			
			// A missing or non-numeric status reads as 500 and goes to the default branch.
			// Statuses 0 and 200 count as success and clear the stored receipt. Status 103 reports
			// an error and clears it. Status 100 and any other status report an error but keep the
			// receipt stored, so checkOrphanedReceipt can offer it again.
			int status = json.optInt("status", 500);
			switch(status) {
			case 0: // Success
				MLog.i(TAG, "This purchase data was processed successfully.");
		        onSuccess();
				clearOrphanedData(mSignedData);
				break;
			case 200: // Already processed
				MLog.w(TAG, "This purchase data was already processed.");
		        onSuccess();
                clearOrphanedData(mSignedData);
				break;
			case 103:
				MLog.e(TAG, "This purchase signature was invalid:" + mSignedData);
				onPurchaseError(status);
				clearOrphanedData(mSignedData);
				MLog.e(TAG, "Illegal data was removed.");
				break;
			case 100:
				MLog.e(TAG, "This purchase request was failed:" + mSignedData);
				onPurchaseError(status);
				break;
			default:
				MLog.e(TAG, "Unknown purchase api response:" + json.toString());
				onPurchaseError(status);
				break;
			}
		}
		
		/**
		 * Applies the queue decision for the head receipt: isRemove polls it off, and isKickNext
		 * starts a task for whatever is then at the head. Remove plus kick moves on. Kick without
		 * remove resends the same receipt. Neither leaves the receipt at the head with no task
		 * running, and later enqueueTask calls then only append.
		 */
		private void onCompleteTask(boolean isRemove, boolean isKickNext) {
            if(isRemove) {
                pollTask();
                MLog.i(TAG, "remove completed task from queue.");
            } else { 
                MLog.i(TAG, "remain uncompleted task to queue.");
            }        
		    if(isKickNext) {
                kickTask();
		        MLog.i(TAG, "kick next purchase task.");
		    } else {
		        MLog.i(TAG, "don't kick next purchase task.");
		    }
		}

        /**
         * Confirms the receipt's notifications with the billing service only after the server has
         * accepted it, then moves the queue on.
         */
        private void onSuccess() {
            MLog.i(TAG, "Purchase finished successfully.");
            sendConfirmNotifications(Security.decodePurchase(mSignedData));
            boolean isRemove = true;
            boolean isKickNext = true;
            onCompleteTask(isRemove, isKickNext);
        }

        /**
         * Collects the notificationId of each decoded purchase that has one; when there are none,
         * no confirmation intent is sent.
         */
        private void sendConfirmNotifications(ArrayList<VerifiedPurchase> purchases) {
            MLog.d(TAG, "sendConfirmNotifications:");
            if(purchases == null || purchases.isEmpty()) {
                MLog.w(TAG, "But no purchase in the data.");
                return;
            }
            ArrayList<String> notifications = new ArrayList<String>();
    		for(VerifiedPurchase purchase : purchases) {
                if(purchase != null && purchase.notificationId != null) {
                        notifications.add(purchase.notificationId);
                        MLog.d(TAG, "verified purchase:" + purchase.notificationId);
                }
    		}

            if (!notifications.isEmpty()) {
                String[] confirms = notifications.toArray(new String[notifications.size()]);
    	        confirmNotifications(mStartId, confirms);
            } else {
                MLog.w(TAG, "no valid purchase in signedData:" + mSignedData);
            }
        }

        /**
         * With no current activity, the receipt stays at the head and nothing else starts.
         * Otherwise a non-cancelable dialog offers retry, which resends the same head receipt, or
         * cancel, which shows a second notice whose OK leaves the receipt at the head without
         * kicking. The stored entry is kept on every path here.
         */
        private void onNetworkError() {
            MLog.e(TAG, "network error:" + mSignedData);
    		final Context context = ActivityStorage.getInstance().getCurrent();
            if (context == null) {
                boolean isRemove = false;
                boolean isKickNext = false;
                onCompleteTask(isRemove, isKickNext);
                return;
            }
            
            final DialogInterface.OnClickListener onClickRetry = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    MLog.d(TAG, "network error:retry.");
            		boolean isRemove = false;
            		boolean isKickNext = true;
            		onCompleteTask(isRemove, isKickNext);
                }
            };

            final DialogInterface.OnClickListener onClickCancel = new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {
                    MLog.d(TAG, "network error:cancel.");

                    String message = "\u8d2d\u5165\u6570\u636e\u65e0\u6cd5\u9001\u4fe1\u3002\u5982\u9700\u8981\u518d\u6b21\u9001\u4fe1\uff0c\u8bf7\u786e\u8ba4\u7f51\u7edc\u8fde\u63a5\u540e\u518d\u6b21\u6309\u8d2d\u4e70\u6309\u94ae\u3002";
                    try {
                        // The dialog is built first and captured as cancelDialog so that its own
                        // OK listener can dismiss it.
                        AlertDialog d = new AlertDialog.Builder(context).create();
                        
                        final AlertDialog cancelDialog = d;
                        DialogInterface.OnClickListener onClickOk = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                cancelDialog.dismiss();
                        		boolean isRemove = false;
                        		boolean isKickNext = false;
                        		onCompleteTask(isRemove, isKickNext);
                            }
                        };
                        cancelDialog.setTitle("\u7f51\u7edc\u9519\u8bef");
                        cancelDialog.setMessage(message);
                        cancelDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", onClickOk);
                        cancelDialog.setCancelable(false);
                        cancelDialog.show();
                    } catch (BadTokenException e) {
                        MLog.w(TAG, "cannot show AlertDialog: is your activity running?\n" + message, e);
                    }
                }
            };
            
            String message = "\u8d2d\u5165\u6570\u636e\u65e0\u6cd5\u9001\u4fe1\u3002\u8bf7\u786e\u8ba4\u7f51\u7edc\u540e\u518d\u8bd5\u3002";
            // A BadTokenException from show, thrown when the activity's window is gone, is logged.
            try {
                new AlertDialog.Builder(context)
                .setTitle("\u7f51\u7edc\u9519\u8bef")
                .setMessage(message)
                .setPositiveButton("\u518d\u8bd5", onClickRetry)
                .setNegativeButton("\u53d6\u6d88", onClickCancel)
                .setCancelable(false)
                .show();
            } catch (BadTokenException e) {
                MLog.w(TAG, "cannot show AlertDialog: is your activity running?\n" + message, e);
            }
        }

        /**
         * With no current activity, the receipt leaves the queue and the next one starts at once.
         * Otherwise an error dialog shows the status in parentheses on its second line, so status
         * 103 appears as (103), and its OK button drops the receipt and kicks the next. Whether
         * the stored entry was cleared was already decided in onPostExecute.
         */
        private void onPurchaseError(int status) {
            MLog.e(TAG, "purchase error:" + status + ":" + mSignedData);
    		ArrayList<VerifiedPurchase> purchases = Security.decodePurchase(mSignedData);
            Context context = ActivityStorage.getInstance().getCurrent();
            if (context == null) {
                boolean isRemove = true;
                boolean isKickNext = true;
                onCompleteTask(isRemove, isKickNext);
                return;
            }
            
            
            String message = "\u8d2d\u5165\u4fe1\u606f\u4e0d\u6b63\u786e\uff0c\u5df2\u7ecf\u8d2d\u4e70\u5b8c\u6210\u3002";
            message += "\n";
            message += "(" + status + ")";
            try {
                DialogInterface.OnClickListener onClickOk = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        MLog.w(TAG, "invalid purchase data or already processed");
                    	boolean isRemove = true;
                    	boolean isKickNext = true;
                    	onCompleteTask(isRemove, isKickNext);
                    }
                };
                new AlertDialog.Builder(context)
                .setTitle("\u8d2d\u4e70\u9519\u8bef")
                .setMessage(message)
                .setPositiveButton("OK", onClickOk)
                .setCancelable(true)
                .show();
            } catch (BadTokenException e) {
                MLog.w(TAG, "cannot show AlertDialog: is your activity running?\n" + message, e);
            }
        }
        
        /**
         * Only removes the spinner; the receipt stays at the head and no next task is kicked.
         */
        @Override
		protected void onCancelled() {
			MLog.v(TAG, "PurchaseTask cancelled.");
			dismissProgressDialog();
		}
	}

    /**
     * One stored receipt as read back from preferences. isValid needs both strings and isBlank
     * needs neither; loadOrphanedDataList treats any other combination as broken.
     */
    public static class OrphanedData {
        public String signedData = null;
        public String signature = null;
        public boolean isValid() {
            return signedData != null && signature != null;
        }
        public boolean isBlank() {
            return signedData == null && signature == null;
        }
    }
    
    /**
     * One queued send request; kickTask passes its fields to PurchaseTask in the order startId,
     * signedData, signature.
     */
    public class Receipt {
        public String startId = null;
        public String signedData = null;
        public String signature = null;
    }
}
