package com.ralnevan.android;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Looper;

import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.autoupdate.SDKHelper;
import com.ralnevan.android.utils.MLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The SDK's entry point. Sign-in is a stand-in: the platform's login service and its screens are
 * not rebuilt, and the user that res/xml/init.xml names counts as signed in.
 */
public final class Ralnevan {
	private static final String TAG = "Ralnevan";
	private static final String SDK_VERSION = "1.0.0";
	private static final String DEVELOPMENT_CONFIG_ASSET = "ralnevan/development.json";

	public enum Region {
		JP, CN
	}

	public enum ServerMode {
		SANDBOX, PRODUCTION
	}

	public enum MarketCode {
		GOOGLE_ANDROID_MARKET
	}

	public interface PlatformListener {
		void onLoginComplete(String userId);

		void onLoginRequired();

		void onLoginError(Error error);

		void onLoginCancel();

		void onSplashComplete();

		void onSwitchAccount();
	}

	private static final List<PlatformListener> sListeners = new ArrayList<PlatformListener>();
	private static boolean sInitialized = false;
	private static String sInitUserId = null;
	private static String sAffcode = null;
	private static SDKHelper sSdkHelper = null;

	private Ralnevan() {
	}

	/**
	 * The SDK draws its own art in code, so it looks nothing up in the app's R class.
	 */
	public static void registerRalnevanResource(Context context, String rClassName) {
	}

	/**
	 * Reads the root element of the init xml and returns its serverMode, or null for an unknown
	 * mode. The purchase API URL, the market code, the signed-in user and the affiliate code are
	 * kept for later.
	 */
	public static ServerMode getPlatformEnvironment(Context context, int xmlId)
			throws PackageManager.NameNotFoundException, ClassNotFoundException, XmlPullParserException, IOException {
		XmlResourceParser parser = context.getResources().getXml(xmlId);
		try {
			int event = parser.getEventType();
			while (event != XmlPullParser.START_TAG && event != XmlPullParser.END_DOCUMENT) {
				event = parser.next();
			}
			if (event == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("init xml has no root element");
			}
			ServerConfig.getInstance().iabApiUrl = parser.getAttributeValue(null, "iabApiUrl");
			String marketCode = parser.getAttributeValue(null, "marketCode");
			Platform.getInstance().marketCode = null;
			for (MarketCode code : MarketCode.values()) {
				if (code.name().equals(marketCode)) {
					Platform.getInstance().marketCode = code;
				}
			}
			sInitUserId = parser.getAttributeValue(null, "userId");
			sAffcode = parser.getAttributeValue(null, "affcode");

			String serverMode = parser.getAttributeValue(null, "serverMode");
			if ("sandbox".equals(serverMode)) {
				return ServerMode.SANDBOX;
			} else if ("production".equals(serverMode)) {
				return ServerMode.PRODUCTION;
			}
			return null;
		} finally {
			parser.close();
		}
	}

	public static void initialize(Region region, ServerMode serverMode, String consumerKey, String consumerSecret, String appId, Activity activity) {
		ServerConfig.getInstance().region = region;
		ServerConfig.getInstance().serverMode = serverMode;
		Platform.getInstance().appId = appId;
		GlobalVAR.gameActivity = activity;
		setCurrentActivity(activity);
		// A new game activity starts the SDK afresh: the listeners of an earlier one are dropped.
		sListeners.clear();
		sInitialized = true;
	}

	public static boolean isInitialized() {
		return sInitialized;
	}

	public static void addPlatformListener(PlatformListener listener) {
		sListeners.add(listener);
	}

	/**
	 * Answers on the main looper, after the caller's onCreate has returned: the splash is complete,
	 * then the user init.xml names is signed in, or sign-in is required when it names none.
	 */
	public static void checkLoginStatus() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				List<PlatformListener> listeners = new ArrayList<PlatformListener>(sListeners);
				for (PlatformListener listener : listeners) {
					listener.onSplashComplete();
				}
				String userId = sInitUserId;
				if (userId != null && userId.length() > 0) {
					Platform.getInstance().userId = userId;
					for (PlatformListener listener : listeners) {
						listener.onLoginComplete(userId);
					}
				} else {
					for (PlatformListener listener : listeners) {
						listener.onLoginRequired();
					}
				}
			}
		});
	}

	public static String getSdkVersion() {
		return SDK_VERSION;
	}

	/**
	 * The development settings of a sandbox build, from an asset that no release carries; null
	 * without one.
	 */
	public static JSONObject loadDevelopmentConfig() {
		Activity activity = getCurrentActivity();
		if (activity == null || ServerConfig.getInstance().serverMode != ServerMode.SANDBOX) {
			return null;
		}
		try {
			InputStream in = activity.getAssets().open(DEVELOPMENT_CONFIG_ASSET);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			return new JSONObject(out.toString("UTF-8"));
		} catch (IOException e) {
			return null;
		} catch (JSONException e) {
			MLog.e(TAG, "development config is not json", e);
			return null;
		}
	}

	public static void setCurrentActivity(Activity activity) {
		ActivityStorage.getInstance().setCurrent(activity);
	}

	public static Activity getCurrentActivity() {
		return ActivityStorage.getInstance().getCurrent();
	}

	/**
	 * CN starts the check for an app update.
	 */
	public static void onCreate() {
		Activity activity = getCurrentActivity();
		if (sInitialized && ServerConfig.getInstance().region == Region.CN && activity != null) {
			sSdkHelper = new SDKHelper(activity, sAffcode);
			sSdkHelper.doUpdate();
		}
	}

	/**
	 * Ends the update check, and leaves the SDK with no current activity: the app counts as closed.
	 */
	public static void onStop() {
		if (sSdkHelper != null) {
			sSdkHelper.destroy();
			sSdkHelper = null;
		}
		setCurrentActivity(null);
	}

	public static void onPause() {
	}

	public static void onResume() {
	}

	public static void onRestart() {
	}

	public static void registerTick() {
	}

	/**
	 * No SDK splash is shown, the game draws its own.
	 */
	public static void hideSplashScreen() {
	}
}
