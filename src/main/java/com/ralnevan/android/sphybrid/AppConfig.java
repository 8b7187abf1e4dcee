package com.ralnevan.android.sphybrid;

import android.app.Activity;
import android.content.res.Resources.NotFoundException;
import android.util.Log;

import cn.ralnevan.g13000251.R;

import com.ralnevan.android.Ralnevan.ServerMode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AppConfig {
	private static String TAG = "ApaConfig";

	/**
	 * Text whose presence in the appId resource marks the app as not yet set up.
	 */
	private static String APPKEY_PLACE_HOLDER = "Place Your";
	private static Map<ConfigKey, String> sConfigMap;
	private static String[] customButtonURLs;
	private static String[] menuButtonURLs;
	private static String[] serverURLs;	
	private static boolean footerVisible;
	
	/**
	 * Index into serverURLs for non-production modes; a value of 0 also forces sandbox in
	 * getServerType.
	 */
	public static int nServer;

	public enum ConfigKey {
		APPID, CONSUMER_KEY, CONSUMER_SECRET, SERVER_TYPE, REGION, GAME_SERVER, GACHA_URL, AUTHORIZE_API_PATH, SESSION_API_PATH, TOP_PAGE_PATH, CREATE_TRANSACTION_API_PATH, CLOSE_TRANSACTION_API_PATH, HTML_ERROR_PATH 
	};

	private AppConfig() {
	}

	// the app is configured once the placeholder text is gone from the app id
	public static boolean hasAppConfigured(final Activity activity) {
		String appId = activity.getResources().getString(R.string.appId);
		int index = appId.indexOf(APPKEY_PLACE_HOLDER);

		// indexOf returns -1 only when the placeholder text is absent.
		return index == -1;
	}

	public static void init(Activity activity) {
		try {
			// nServer is parsed only on the first init, while sConfigMap is still null; later
			// calls rebuild the map but keep the existing nServer. A non-numeric resource throws
			// NumberFormatException, which the NotFoundException handler does not catch.
			if (null == sConfigMap) {
				nServer = Integer.parseInt(activity.getResources().getString(
						R.string.connectServerType));
			}
			
			sConfigMap = new HashMap<ConfigKey, String>();
			sConfigMap.put(ConfigKey.APPID, activity.getResources().getString(
					R.string.appId));
			sConfigMap.put(ConfigKey.SERVER_TYPE, activity.getResources()
					.getString(R.string.serverType));
			sConfigMap.put(ConfigKey.REGION, activity.getResources().getString(
					R.string.region));
			sConfigMap.put(ConfigKey.CONSUMER_KEY, activity.getResources()
					.getString(R.string.consumerKey));
			sConfigMap.put(ConfigKey.CONSUMER_SECRET, activity.getResources()
					.getString(R.string.consumerSecret));
			sConfigMap.put(ConfigKey.AUTHORIZE_API_PATH, activity
					.getResources().getString(R.string.authorizeAPIPath));
			sConfigMap.put(ConfigKey.SESSION_API_PATH, activity.getResources()
					.getString(R.string.sessionAPIPath));
			sConfigMap.put(ConfigKey.TOP_PAGE_PATH, activity.getResources()
					.getString(R.string.topPagePath));
			sConfigMap.put(ConfigKey.CREATE_TRANSACTION_API_PATH,
					activity.getResources().getString(
							R.string.createTransactionAPIAPath));
			sConfigMap.put(ConfigKey.CLOSE_TRANSACTION_API_PATH,
					activity.getResources().getString(
							R.string.closeTransactionAPIPath));
			sConfigMap.put(ConfigKey.GACHA_URL, activity.getResources()
					.getString(R.string.gachaUrl));
			sConfigMap.put(ConfigKey.HTML_ERROR_PATH, activity.getResources()
					.getString(R.string.htmlErrorPath));
			footerVisible = activity.getResources().getBoolean(R.bool.footerVisible);
			customButtonURLs = activity.getResources().getStringArray(
					R.array.customButtonURLs);
			menuButtonURLs = activity.getResources().getStringArray(
					R.array.menuButtonURLs);
			serverURLs = activity.getResources().getStringArray(
					R.array.connectServerUrls);
					
			// Must come after serverURLs and the SERVER_TYPE entry are loaded, since getServerType
			// reads that entry; in production GAME_SERVER is fixed to the first URL.
			if (AppConfig.getServerType() == ServerMode.PRODUCTION)
				sConfigMap.put(ConfigKey.GAME_SERVER,serverURLs[0]);
		} catch (NotFoundException e) {
			e.printStackTrace();
			// On a missing resource the activity is finished, but the method still goes on to log
			// whatever entries were stored before the failure.
			activity.finish();
		}

		Iterator<ConfigKey> it = sConfigMap.keySet().iterator();
		ConfigKey key;
		while (it.hasNext()) {
			key = it.next();
			// The consumer secret is masked as "***" so it never appears in the debug log.
			Log.d(TAG, key + ": " + (key == ConfigKey.CONSUMER_SECRET ? "***" : sConfigMap.get(key)));
		}
	}
	
	public static String[] getServerURLs () {
		return serverURLs;
	}
	
	public static void setServerURLs (String[] arr) {
		serverURLs = arr;
	}
	
	public static boolean isFooterVisible () {
		return footerVisible;
	}

	public static String getStringValue(ConfigKey key) {
		return sConfigMap.get(key);
	}

	public static String getAppID() {
		return sConfigMap.get(ConfigKey.APPID);
	}

	// connect server type 0 always means sandbox
	public static ServerMode getServerType() {
		ServerMode servermode = null;
		// Example: nServer 0 gives SANDBOX whatever serverType says; nServer 1 with serverType
		// "production" gives PRODUCTION, and any string other than the two names leaves the result
		// null.
		if (0 == nServer)
			servermode = ServerMode.SANDBOX;
		else {
			String servertype = sConfigMap.get(ConfigKey.SERVER_TYPE);
			if (servertype.equals("sandbox"))
				servermode = ServerMode.SANDBOX;
			else if (servertype.equals("production"))
				servermode = ServerMode.PRODUCTION;
			Log.v(TAG, "servermode = " + servermode);
		}
		return servermode;
	}

	public static String getConsumerKey() {
		return sConfigMap.get(ConfigKey.CONSUMER_KEY);
	}

	public static String getConsumerSecret() {
		return sConfigMap.get(ConfigKey.CONSUMER_SECRET);
	}

	public static String getGameServer() {
		// Example: nServer 2 in sandbox returns serverURLs[2]; in production it returns the
		// GAME_SERVER entry that init set from serverURLs[0].
		return !(AppConfig.getServerType() == ServerMode.PRODUCTION) ? serverURLs[nServer]
				: sConfigMap.get(ConfigKey.GAME_SERVER);
	}

	public static String getGameTopURL() {
		return "http://" + getGameServer()
				+ sConfigMap.get(ConfigKey.TOP_PAGE_PATH);
	}

	public static String getGameGacha() {
		return "http://" + getGameServer()
				+ sConfigMap.get(ConfigKey.GACHA_URL);
	}

	public static String getRequestTokenURL() {
		Log.v(TAG, "http://" + getGameServer()
				+ sConfigMap.get(ConfigKey.AUTHORIZE_API_PATH));
		return "http://" + getGameServer()
				+ sConfigMap.get(ConfigKey.AUTHORIZE_API_PATH);
	}

	public static String getCreateSessionURL() {
		return "http://" + getGameServer()
				+ sConfigMap.get(ConfigKey.SESSION_API_PATH);
	}

	public static String getCreateTransactionURL() {
		return "http://" + getGameServer()
				+ sConfigMap.get(ConfigKey.CREATE_TRANSACTION_API_PATH);
	}

	public static String getCloseTransactionURL() {
		return "http://" + getGameServer()
				+ sConfigMap.get(ConfigKey.CLOSE_TRANSACTION_API_PATH);
	}

	public static String getGameServerURL() throws IndexOutOfBoundsException{
		return "http://" + getGameServer() ;
	}
	
	public static String getCustomButtonURL(int index) throws IndexOutOfBoundsException{
		// index must lie within the customButtonURLs array, otherwise the array access throws.
		return "http://" + getGameServer() + customButtonURLs[index];
	}
	
	public static String getMenuButtonURL(int index) throws IndexOutOfBoundsException{
		return "http://" + getGameServer() + menuButtonURLs[index];
	}

	public static String getHtmlErrorPath() {
		// Prefixes the stored path with the file scheme so it can be loaded as a local page.
		return "file:///" + sConfigMap.get(ConfigKey.HTML_ERROR_PATH);
	}
}
