package com.ralnevan.android.social.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.cn.widget.CNBalanceButton;
import com.ralnevan.android.jp.widget.JPBalanceButton;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.BalanceButton;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.MLog;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Service API
 */
public final class Service {
	/**
	 * Open A User profile screen
	 * @param userId UserId
	 * @param listener Callback listener for this function
	 */
	public static void openUserProfile(String userId, OnDialogComplete listener) {		
		int requestId = CallbackRegistry.getInstance().push(listener);
		String pUserId = (null == userId ? "" : userId);
		
		try {
			JSONObject req = new JSONObject();
			req.put("request_id", Integer.toString(requestId));			
			req.put("namespace", NAMESPACE);
			req
					.put("method", JNIProxy.SocialAPIs.COMMON_SERVICE_OPEN_USER_PROFILE
							.ordinal());
			req.put("user_id", pUserId);			
			MLog.v(TAG, "sending social api request:" + req.toString());
			JNIProxy.sendSocialAPIRequest(req.toString());
		} catch (Exception e) {
			MLog.e(TAG, "json serialize error:", e);
		}
	}

	/**
	 * Open Friend Picker
	 * @param maxFriendsToSelect maximum number of friends that can be selected
	 * @param listener Callback listener for this function
	 */
	public static void openFriendPicker(int maxFriendsToSelect,
			OnFriendPickerComplete listener) {
		int requestId = CallbackRegistry.getInstance().push(listener);
	
		try {
			JSONObject req = new JSONObject();
			req.put("request_id", Integer.toString(requestId));			
			req.put("namespace", NAMESPACE);
			req.put("method", JNIProxy.SocialAPIs.COMMON_SERVICE_OPEN_FRIEND_PICKER.ordinal());
			req.put("max_friends", maxFriendsToSelect);			
			MLog.v(TAG, "sending social api request:" + req.toString());
			JNIProxy.sendSocialAPIRequest(req.toString());
		} catch (Exception e) {
			MLog.e(TAG, "json serialize error:", e);
		}		
	}

	/**
	 * Show the bank UI
	 * @param listener Callback listener for this function
	 */
	public static void showBankUi(OnDialogComplete listener) {		
		int requestId = CallbackRegistry.getInstance().push(listener);
		
		try {
			JSONObject req = new JSONObject();
			req.put("request_id", Integer.toString(requestId));			
			req.put("namespace", NAMESPACE);
			req.put("method", JNIProxy.SocialAPIs.COMMON_SERVICE_SHOW_BANK_UI.ordinal());
			MLog.v(TAG, "sending social api request:" + req.toString());
			JNIProxy.sendSocialAPIRequest(req.toString());
		} catch (Exception e) {
			MLog.e(TAG, "json serialize error:", e);
		}							
	}

	/**
	 * Get Balance Button
	 * @param rect button bounds; an empty rect is used when null
	 * @return balance button for the current region, or null if the region cannot be read
	 */
	public static BalanceButton getBalanceButton(Rect rect) {
		com.ralnevan.android.social.BalanceButton ret = null;
		
		if (rect == null) {
			rect = new Rect();
		}		
		
		try {
			Ralnevan.Region region = ServerConfig.getInstance().getRegion();
			Context context = ActivityStorage.getInstance().getCurrent();
			
			switch (region) {
			case JP:
				ret = new JPBalanceButton(context);
				break;
			case CN:
				ret = new CNBalanceButton(context);
				break;
			}			
						
			ret.initialize(rect);

		} catch (SDKException e) {
			MLog.e(TAG, "getBalanceButton error:", e);
		}
		 
		return ret;
	}

	/**
	 * Get the balance button image
	 * @param rect region
	 * @return image of the balance button
	 */
	public static Bitmap getBalanceImage(Rect rect) {
		Bitmap ret = null;
	
		if (rect == null) {
			rect = new Rect();
		}		

		try {
			Ralnevan.Region region = ServerConfig.getInstance().getRegion();
			Context context = ActivityStorage.getInstance().getCurrent();
			
			com.ralnevan.android.social.BalanceButton button = null;
			
			switch (region) {
			case JP:
				button = new JPBalanceButton (context);
				break;
			case CN:
				button = new CNBalanceButton (context);
				break;
			}			
						
			button.initialize(rect);
			ret = button.getImage();
		} catch (SDKException e) {
			MLog.e(TAG, "getBalanceButton error:", e);
		}

		return ret;		
	}

	/**
	 * Launch PortalApp
	 * @param listener Listener
	 */
	public static void launchPortalApp(OnDialogComplete listener) {
		int requestId = CallbackRegistry.getInstance().push(listener);
		
		try {
			JSONObject req = new JSONObject();
			req.put("request_id", Integer.toString(requestId));			
			req.put("namespace", NAMESPACE);
			req.put("method", JNIProxy.SocialAPIs.COMMON_SERVICE_LAUNCH_PORTAL_APP.ordinal());
			MLog.v(TAG, "sending social api request:" + req.toString());
			JNIProxy.sendSocialAPIRequest(req.toString());
		} catch (Exception e) {
			MLog.e(TAG, "json serialize error:", e);
		}								
	}
	
	/**
	 * Dialog common callback
	 */
	public interface OnDialogComplete {
		/**
		 * Called when dialog is dismissed
		 */
		void onDismiss();		
	}

	/**
	 * Friend picker callback
	 */
	public interface OnFriendPickerComplete {
		/**
		 * Called when a friend picked 
		 * @param friends array of userId of picked friends
		 */
		void onPicked(ArrayList<String> friends);
		/**
		 * Called when dialog is dismissed
		 */		
		void onDismiss();
		
		/**
		 * Called when invites are sent
		 */		
		void onInviteSent(ArrayList<String> invited);				
	}
	
	/**
	 * Service document type
	 */
	public enum DocumentType {		
		LEGAL,
		AGREEMENT,
		CONTACT
	};
	
	private static final String NAMESPACE = "Social.Common.Service";
	private static final String TAG = "Service";	

}
