/*
 * Carries out an item purchase asked for by the web page and reports the result back to it. A page
 * request with item_id creates a transaction on the server over HTTP. Debit then shows the user a
 * confirmation, the transaction is closed on the server, and notifyComplete calls the page's
 * purchaseCallback. A /_purchase link skips creation, and on success it ends by loading finishUrl
 * in the game view. The methods share the static HTTP client, the progress dialog, the activity
 * and callbackId, which execute must set before any other method runs.
 */
package com.ralnevan.android.sphybrid.command;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.ralnevan.android.Error;
import com.ralnevan.android.bank.Debit;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.sphybrid.AppConfig;
import com.ralnevan.android.sphybrid.WebGameFrameworkActivity;
import com.ralnevan.android.sphybrid.utils.Log;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseItemCommand implements Command {
	private static String TAG = "PurchaseItemCommand";

	/**
	 * Shared by every instance. execute gives it a PersistentCookieStore on each call, so requests
	 * carry the cookies saved for the app.
	 */
	private static AsyncHttpClient sClient = new AsyncHttpClient();
	private WebGameFrameworkActivity activity;
	/**
	 * Holds the cbid of the latest execute call. When cbid is absent, string concatenation writes
	 * the word null into the JavaScript callback.
	 */
	private String callbackId;

	/**
	 * Codes reported to the page: 400 when Debit reports an error or the user cancels, 500 when
	 * the network or JSON parsing fails. Errors returned by the server pass on their own
	 * errorCode.
	 */
	public static int ERROR_CODE_PURCHASING_CANCELED = 400;
	public static int ERROR_CODE_PURCHASING_FAILED = 500;

	/**
	 * A single progress dialog is reused across calls. It is dismissed before Debit shows its own
	 * UI, and again in notifyComplete.
	 */
	private ProgressDialog mDialog;

	@Override
	public void execute(WebGameFrameworkActivity activity,
			Map<String, String> params) {
		this.activity = activity;

		PersistentCookieStore myCookieStore = new PersistentCookieStore(activity);
		sClient.setCookieStore(myCookieStore);

		// Created lazily and kept for the life of this instance. Because it is not cancelable, it
		// stays up until code dismisses it.
		if (mDialog == null) {
			mDialog = new ProgressDialog(this.activity);
			mDialog.setCancelable(false);
		}
		mDialog.setMessage("creating transaction...");
		mDialog.show();

		// The values come from the URL fragment, and a missing key gives null. The page's
		// purchaseItem sends item_id, qty and its callback id cbid; a /_purchase link sends
		// transaction_id and finishUrl.
		callbackId = params.get("cbid");
		if (params.get("item_id") != null) {
			createTransaction(params.get("item_id"), params.get("qty"));
		} else {
			continueTransaction(params.get("transaction_id"), params.get("finishUrl"));
		}

	}

	/**
	 * Sends a GET with item_id and qty. A success response goes on to the one-argument
	 * continueTransaction with the returned transactionId. A failure response or a failed request
	 * is reported to the page.
	 */
	public void createTransaction(String itemID, String qty) {
		Log.v(TAG, "begin createTransaction");

		RequestParams params = new RequestParams();
		params.put("item_id", itemID);
		params.put("qty", qty);

		Log.v(TAG, "Url: " + AppConfig.getCreateTransactionURL());
		Log.v(TAG, "params: " + params.toString());

		sClient.get(AppConfig.getCreateTransactionURL(), params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String response) {

						try {
							JSONObject json = new JSONObject(response);

							// The opt getters return false, 0 and "" for missing keys, so a reply
							// without "success" counts as a failure with code 0 and an empty
							// message.
							boolean result = json.optBoolean("success");
							int errorCode = json.optInt("errorCode");
							String errorMessage = json.optString("errorMessage");

							if (result == false) {
								if (errorCode == 120) {
									// This branch shows a dialog instead of calling notifyError,
									// so the page gets no completion callback for code 120.
									showInsufficientCoinAlertDialog();
								} else {
									Log.e(TAG, "error: " + errorCode
											+ ":" + errorMessage);
									Error error = new Error();
									error.setCode(errorCode);
									error.setDescription(errorMessage);
									PurchaseItemCommand.this.notifyError(error);

								}
							} else {
								String transactionID = json
										.optString("transactionId");

								Log.i(TAG, result + ":" + transactionID);

								continueTransaction(transactionID);
							}

						} catch (JSONException e) {
							// Routes a parse failure into the same path as a network failure, so
							// the page gets code 500 with the exception text.
							this.onFailure(e, "");
							e.printStackTrace();
						}

					}

					@Override
					public void onFailure(Throwable error, String content) {
						Log.e(TAG, error.toString());
						Error ralnevanError = new Error();
						ralnevanError.setCode(ERROR_CODE_PURCHASING_FAILED);
						ralnevanError.setDescription(error.toString());
						PurchaseItemCommand.this.notifyError(ralnevanError);

					}
				});
	}

	/**
	 * The flow started by the page. Debit success closes the transaction and then calls
	 * notifySuccess. Debit error or cancel first cancels the transaction with Debit and then
	 * reports code 400.
	 */
	public void continueTransaction(String transactionID) {
		// Dismissed so that Debit's confirmation dialog is not covered by the progress dialog.
		mDialog.dismiss();

		Debit.continueTransaction(transactionID,
				new Debit.OnProcessTransactionWithDialogComplete() {

					@Override
					public void onSuccess(Debit.Transaction ralnevanTransaction) {
						Log.v(TAG,
								"continueTransaction Success:"
										+ ralnevanTransaction.getId());
						closeTransaction(ralnevanTransaction.getId());

					}

					@Override
					public void onError(Error ralnevanError) {
						Log.v(TAG,
								"continueTransaction Error:"
										+ ralnevanError.toJson().toString());
						PurchaseItemCommand.cancelTransaction(transactionID);

						Error error = new Error();
						error.setCode(ERROR_CODE_PURCHASING_CANCELED);
						error.setDescription(ralnevanError.toString());
						PurchaseItemCommand.this.notifyError(error);

					}

					@Override
					public void onCancel() {
						Log.v(TAG, "continueTransaction cancel");

						cancelTransaction(transactionID);

						Error ralnevanError = new Error();
						ralnevanError.setCode(ERROR_CODE_PURCHASING_CANCELED);
						ralnevanError.setDescription("purchasing canceled");
						PurchaseItemCommand.this.notifyError(ralnevanError);
					}

				});

	}

	/**
	 * This is the variant for a /_purchase link. On error or cancel it only cancels the transaction
	 * and dismisses the activity dialog, and nothing is reported to the page.
	 */
	public void continueTransaction(final String transactionID, final String finishUrl) {
		mDialog.dismiss();

		Debit.continueTransaction(transactionID,
				new Debit.OnProcessTransactionWithDialogComplete() {

					@Override
					public void onSuccess(Debit.Transaction ralnevanTransaction) {
						try {
							Log.v(TAG,
									"continueTransaction Success:"
											+ ralnevanTransaction.getId());
							// Any exception thrown while closing, or while dismissing the activity
							// dialog, is caught, and the game view loads the server's error path
							// instead.
							closeTransaction(ralnevanTransaction.getId(), finishUrl);
							activity.getDialog().dismiss();
						} catch (Exception e) {
							activity.getGameViewController().loadURL(
									AppConfig.getGameServer() + "error");
						}

					}

					@Override
					public void onError(Error ralnevanError) {
						Log.v(TAG,
								"continueTransaction Error:"
										+ ralnevanError.toString());
						PurchaseItemCommand.cancelTransaction(transactionID);
						activity.getDialog().dismiss();

					}

					@Override
					public void onCancel() {
						Log.v(TAG, "continueTransaction cancel");
						activity.getDialog().dismiss();
						cancelTransaction(transactionID);

					}

				});

	}

	/**
	 * Builds "<close URL>/<id>?finish_url=<finishUrl>". For example, id t1 and finishUrl /done
	 * give ".../t1?finish_url=/done". On success the game view loads getGameServerURL() +
	 * "/done?transaction_id=t1". When the server reports failure, an alert shows its errorMessage.
	 */
	public void closeTransaction(String transactionID, final String finishUrl) {

		if (mDialog == null) {
			mDialog = new ProgressDialog(this.activity);
			mDialog.setCancelable(false);
		}

		mDialog.setMessage("支付中...");
		mDialog.show();

		String url = AppConfig.getCloseTransactionURL();

		url += "/" + transactionID + "?finish_url=" + finishUrl;

		sClient.get(url, null, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {

				try {
					JSONObject json = new JSONObject(response);

					final boolean result = json.optBoolean("success");
					// Dismissed before the branch, so the progress dialog is hidden in both
					// outcomes.
					mDialog.dismiss();

					int errorCode = json.optInt("errorCode");
					String errorMessage = json.optString("errorMessage");

					if (result == false) {
						Log.e(TAG, "error: " + errorCode
								+ errorMessage);

						AlertDialog.Builder builder = new AlertDialog.Builder(
								activity);
						AlertDialog dialog;
						builder.setMessage(errorMessage)
								.setCancelable(false)
								.setPositiveButton(
										"OK",
										new DialogInterface.OnClickListener() {
											// The OK button only closes the alert, and nothing
											// further happens.
											public void onClick(
													DialogInterface dialog,
													int id) {

											}
										});
						dialog = builder.create();
						dialog.show();

					} else {

						Log.i(TAG, "closeTransaction success: "
								+ result + ":" + transactionID);
						String resultPageUrl = AppConfig.getGameServerURL()
								+ finishUrl + "?transaction_id="
								+ transactionID;
						Log.i(TAG, "closeTransaction resultPageUrl:"
								+ resultPageUrl);
						activity.getGameViewController().loadURL(resultPageUrl);

					}

				} catch (JSONException e) {
					e.printStackTrace();
					this.onFailure(e, "");
				}

			}

			@Override
			public void onFailure(Throwable error, String content) {
				Log.e(TAG, error.toString());

			}
		});

	}

	/**
	 * Sends transactionId as a query parameter. A success reply calls notifySuccess. A failure
	 * reply passes on the server's errorCode, and a network or parse failure reports 500.
	 */
	public void closeTransaction(String transactionID) {

		if (mDialog == null) {
			mDialog = new ProgressDialog(this.activity);
			mDialog.setCancelable(false);
		}

		mDialog.setMessage("closing transaction...");
		mDialog.show();

		Log.v(TAG, "begin closeTransaction");

		RequestParams params = new RequestParams();
		params.put("transactionId", transactionID);

		Log.v(TAG, "Url: " + AppConfig.getCloseTransactionURL());
		Log.v(TAG, "Params: " + params.toString());

		sClient.get(AppConfig.getCloseTransactionURL(), params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String response) {

						try {
							JSONObject json = new JSONObject(response);

							boolean result = json.optBoolean("success");

							int errorCode = json.optInt("errorCode");
							String errorMessage = json
									.optString("errorMessage");

							if (result == false) {
								Log.e(TAG, "error: " + errorCode
										+ errorMessage);
								Error error = new Error();
								error.setCode(errorCode);
								error.setDescription(errorMessage);
								PurchaseItemCommand.this.notifyError(error);
							} else {
								Log.i(TAG, "closeTransaction success: "
										+ result + ":" + transactionID);

								PurchaseItemCommand.this.notifySuccess();
							}

						} catch (JSONException e) {
							e.printStackTrace();
							this.onFailure(e, "");
						}

					}

					@Override
					public void onFailure(Throwable error, String content) {
						Log.e(TAG, error.toString());
						Error ralnevanError = new Error();
						ralnevanError.setCode(ERROR_CODE_PURCHASING_FAILED);
						ralnevanError.setDescription(error.toString());
						PurchaseItemCommand.this.notifyError(ralnevanError);

					}
				});

	}

	/**
	 * Dismisses the progress dialog first. "Get MobaCoin" opens the bank UI through Service with
	 * an empty dismiss handler, and "Cancel" only closes the alert.
	 */
	private void showInsufficientCoinAlertDialog() {
		mDialog.dismiss();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		AlertDialog dialog;
		String message = "Sorry, you don't have enough MobaCoins.";
		builder.setMessage(message)
				.setCancelable(false)
				.setPositiveButton("Get MobaCoin",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								Service.showBankUi(new Service.OnDialogComplete() {

									@Override
									public void onDismiss() {

									}
								});
							}
						})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

							}
						});
		dialog = builder.create();
		dialog.show();

	}

	/**
	 * The literal strings make the script call dispatchCompleteEvent(cbid,null,'null'): the code
	 * becomes a JavaScript null and the description becomes the text "null".
	 */
	public void notifySuccess() {
		String errorCode = "null";
		String description = "null";
		notifyComplete(errorCode, description);
	}

	public void notifyError(Error e) {
		// The code is written into the script without quotes, so the page receives it as a number.
		String errorCode = String.valueOf(e.getCode());
		String description = e.getDescription();
		notifyComplete(errorCode, description);

	}

	/**
	 * The existence check means a page without window.sphybrid.purchaseCallback ignores the call.
	 * For example, callbackId 7, code 400 and "purchasing canceled" produce
	 * dispatchCompleteEvent(7,400,'purchasing canceled'). callbackId is inserted as it stands, so
	 * it must already be a JavaScript literal such as a number.
	 */
	private void notifyComplete(String errorCode, String description) {
		mDialog.dismiss();

		Log.e(TAG, errorCode + "_" + description);

		// Escape the description so it stays inside the single-quoted JS string
		String escapedDescription = description == null ? null
				: description.replace("\\", "\\\\").replace("'", "\\'")
						.replace("\n", "\\n").replace("\r", "\\r");

		this.activity
				.getGameViewController()
				.getWebView()
				.invokeJS(
						"if(window.sphybrid && window.sphybrid.purchaseCallback)  window.sphybrid.purchaseCallback.dispatchCompleteEvent("
								+ this.callbackId + "," + errorCode + ",'"
								+ escapedDescription + "');");

	}

	/**
	 * Cancels each transaction Debit passes to onSuccess. A lookup error is only logged.
	 */
	public static void cancelPendingTransaction() {
		Log.d(TAG, "calling cancelAllPendingTransaction");

		Debit.getPendingTransactions(new Debit.OnProcessTransactionComplete() {

			@Override
			public void onSuccess(Debit.Transaction transaction) {
				PurchaseItemCommand.cancelTransaction(transaction.getId());
			}

			@Override
			public void onError(Error error) {
				Log.e(TAG, error.toString());

			}
		});
	}

	/**
	 * The cancel result is only logged, and callers carry on without waiting for it.
	 */
	private static void cancelTransaction(String transactionId) {
		Debit.cancelTransaction(transactionId,
				new Debit.OnProcessTransactionComplete() {

					@Override
					public void onSuccess(Debit.Transaction transaction) {
						Log.d(TAG,
								"canceled transation : " + transaction.getId());
					}

					@Override
					public void onError(Error error) {
						Log.e(TAG, "cancel transaction error");

					}
				});
	}

}
