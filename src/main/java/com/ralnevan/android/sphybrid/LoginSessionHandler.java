/*
 * Builds a login session through a two-step token exchange and hands the resulting session id to a
 * caller-supplied callback. createSession fetches a request token, passes it to
 * Auth.authorizeToken for a verifier, then sendVerifier posts the verifier, token and a set of
 * device and display attributes to the create-session URL. Both HTTP steps share one timeout
 * runnable and the state field: each step sets the state and arms a 30-second timer, and that
 * step's response callbacks disarm it. One AsyncHttpClient with a persistent cookie store carries
 * cookies across both requests, and a static helper can copy those cookies into the WebView cookie
 * manager.
 */
package com.ralnevan.android.sphybrid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.ralnevan.android.Error;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.bahamut.MD5;
import com.ralnevan.android.social.common.Auth;
import com.ralnevan.android.sphybrid.utils.Log;

import java.io.IOException;
import java.net.ConnectException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.http.cookie.Cookie;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginSessionHandler {
    private static final String TAG = "LoginSessionHandler";

    private WebGameFrameworkActivity activity;
    private AsyncHttpClient client;
    private PersistentCookieStore cookieStore;

    /**
     * Read by the timeout runnable to decide whether a request is still pending; only
     * cancelRequests sets it back to NONE.
     */
    private ConnectionState state;
    private Date sessionTimeStamp;
    private static final int NETWORK_TIMEOUT_MSEC = 30000;
    /**
     * 55 * 60 * 1000 = 3,300,000 ms, the age at which isExpired reports true.
     */
    private static final int REAUTHORIZE_MSEC = 55 * 60 * 1000; // 55 minutes

    /**
     * Shared by both request steps; whichever Handler posted it must also remove it, so each step
     * keeps its own Handler reference for removeCallbacks.
     */
    private final Runnable checkNetworkTimeoutTask = new Runnable() {
        public void run() {
            // Acts only while a request step is marked pending; in that case it cancels the
            // client's requests for this activity and shows a dialog that cannot be dismissed,
            // whose single button finishes the activity.
            if (state == ConnectionState.AUTHORIZING || state == ConnectionState.SENDING_VERIFIER) {
                client.cancelRequests(activity, true);
                new AlertDialog.Builder(activity)
                        .setMessage("无法连接服务器. 请检查您的网络连接.")
                        .setCancelable(false)
                        .setPositiveButton("退出",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int id) {
                                        activity.finish();
                                    }
                                }).show();
            }
        }
    };

    public enum ConnectionState {
        NONE, AUTHORIZING, SENDING_VERIFIER
    }

    /**
     * Exactly one of these methods is called per createSession attempt that reaches a response; a
     * JSON parse failure or an HTTP failure is reported as an Error with code 500.
     */
    static public interface OnCreateSessionComplete {
        public void onSuccess(final String sessionId);
        public void onError(Error err);
    }

    /**
     * The PersistentCookieStore is bound to the client here, so cookies set by the request-token
     * response are sent again with the create-session post.
     */
    public LoginSessionHandler(WebGameFrameworkActivity activity) {
        this.activity = activity;
        this.client = new AsyncHttpClient();
        this.cookieStore = new PersistentCookieStore(activity);
        this.client.setCookieStore(cookieStore);
        this.state = ConnectionState.NONE;
    }

    /**
     * Cancels in-flight requests and clears the state, so a timer that fires afterwards does
     * nothing.
     */
    public void cancelRequests() {
        client.cancelRequests(activity, true);
        state = ConnectionState.NONE;
    }

    /**
     * Starts the chain; the outcome arrives through onComplete on a later callback, never as a
     * return value.
     */
    public void createSession(final LoginSessionHandler.OnCreateSessionComplete onComplete) {
        Log.v(TAG, "begin authorizeToken");
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one, normally the UI thread.
        final Handler handler = new Handler();
        handler.postDelayed(checkNetworkTimeoutTask, NETWORK_TIMEOUT_MSEC);

        state = ConnectionState.AUTHORIZING;
        Log.e(TAG, "begin authorizeToken");
        // The timer set above covers only this GET; once a response arrives it is disarmed, and
        // the Auth.authorizeToken step that follows runs without it.
        this.client.get(AppConfig.getRequestTokenURL(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                Log.e(TAG, "request token success");
                activity.getTimingLogger().addSplit("requestToken onSuccess");
                handler.removeCallbacks(checkNetworkTimeoutTask);
                try {
                    final JSONObject jsonObj = new JSONObject(response);
                    // optString returns an empty string when the key is absent, so a response
                    // lacking oauth_token still proceeds to authorizeToken rather than taking the
                    // JSONException path.
                    final String token = jsonObj.optString("oauth_token");
                    Log.d(TAG, response);
                    Auth.authorizeToken(token, new Auth.OnAuthorizeTokenComplete() {

                        @Override
                        public void onSuccess(String verifier) {
                            Log.i(TAG, "authorizeToken Success:" + verifier);
                            activity.getTimingLogger().addSplit("authorizeToken onSuccess");
                            // Only a successful authorization reaches the second step; onComplete
                            // is forwarded so the final result still goes to the original caller.
                            sendVerifier(verifier, token, onComplete);
                        }

                        @Override
                        public void onError(Error error) {
                            Log.e(TAG, "authorizeToken Error:" + error.toJson().toString());
                            Log.i(TAG, "################ServerType ########" + AppConfig.getServerType());
                            Log.i(TAG, "################ConsumerKey #######" + AppConfig.getConsumerKey());
                            Log.i(TAG, "################GameServerURL  ####" + AppConfig.getGameServerURL());
                            onComplete.onError(error);
                        }

                    });
                } catch (JSONException e) {
                    // Reached when the body is not valid JSON; the parser message becomes the
                    // error description.
                    e.printStackTrace();
                    Error notifyerror = new Error();
                    notifyerror.setCode(500);
                    notifyerror.setDescription(e.toString());
                    onComplete.onError(notifyerror);
                }
            }

            @Override
            public void onFailure(Throwable error, String response) {
                handler.removeCallbacks(checkNetworkTimeoutTask);
                // The order of the checks matters because ConnectException is a subclass of
                // IOException; for example, a refused connection gets the server message, while a
                // socket timeout falls to the network message.
                String errformat="";
                // ConnectException is an IOException, so it is checked first
                if (error instanceof ConnectException) {
                    errformat = "game server is unavailable temporary";
                } else if (error instanceof IOException) {
                    errformat = "network connection is unavailable";
                }else{
                    errformat = "unknown error occured";
                }

          	  	Error notifyerror = new Error();
          	  	notifyerror.setCode(500);
          	  	notifyerror.setDescription(errformat);
                onComplete.onError(notifyerror);

            }
        });

    }

    /**
     * Arms its own timer and moves the state to SENDING_VERIFIER, so a timeout now refers to the
     * create-session post.
     */
    @SuppressLint("NewApi")
	private void sendVerifier(String verifier, final String token, final LoginSessionHandler.OnCreateSessionComplete onComplete) {
        Log.v(TAG, "begin createSession");
        final Handler handler = new Handler();

        handler.postDelayed(checkNetworkTimeoutTask, NETWORK_TIMEOUT_MSEC);
        state = ConnectionState.SENDING_VERIFIER;

        String sdkVersion = Ralnevan.getSdkVersion();
        TelephonyManager telephonyManager = (TelephonyManager)activity.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
    	String strAndroidId = telephonyManager.getDeviceId();
		WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		String macAddress = wifiInfo.getMacAddress();

		// Picks the identity source in order: telephony device id, then the Wi-Fi MAC address if
		// the first is null or empty, then Build.DEVICE if both are null or empty.
		if (strAndroidId == null || strAndroidId.equals("")) {
			if (macAddress == null || macAddress.equals(""))
				strAndroidId = android.os.Build.DEVICE;
			else
				strAndroidId = macAddress;
		}

		String deviceID = "";
		try {
			// The chosen identifier is hashed before it is sent; if the algorithm is unavailable,
			// deviceID stays empty and the post still goes out.
			deviceID = MD5.crypt(strAndroidId);
			Log.v(TAG, "deviceID:" + deviceID);
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		}

        final RequestParams params = new RequestParams();
        params.put("verifier", verifier);
        params.put("oauth_token", token);
        params.put("device_id", deviceID);
        params.put("device_name", android.os.Build.DEVICE);
        params.put("sdk_version", sdkVersion);
        params.put("client_type", "native-android");
        // Reads the version through the activity's game view controller, so that chain must
        // already be set up when this runs.
        params.put("app_version", this.activity.getGameViewController().getWebViewClient().getVersion());
        params.put("platform_os_version", android.os.Build.VERSION.RELEASE);

		//此底下为采集字串输入service
		try{
			//传关于【Sensor】
			SensorManager sm = (SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);
			// Everything from here to the catch is best effort: any exception skips the remaining
			// attributes, and the params gathered so far are still posted.
			List<Sensor> list = sm.getSensorList(Sensor.TYPE_ALL);
			String strsensor="";
			// Names are joined with no separator; for example, sensors named "A" and "B" yield
			// "AB".
			for(Sensor slist: list)
			  	strsensor += objectToString(slist.getName());
			params.put("sensor", objectToString(strsensor));

			//传关于【Build】
			params.put("product", objectToString(android.os.Build.PRODUCT));
			// Each Build field goes through objectToString so a null field is sent as an empty
			// string rather than left out.
			params.put("user", objectToString(android.os.Build.USER));
			params.put("tags", objectToString(android.os.Build.TAGS));
			params.put("device", objectToString(android.os.Build.DEVICE));
			params.put("type", objectToString(android.os.Build.TYPE));
			params.put("host", objectToString(android.os.Build.HOST));
			params.put("manufacturer", objectToString(android.os.Build.MANUFACTURER));
			params.put("id", objectToString(android.os.Build.ID));
			params.put("fingerprint", objectToString(android.os.Build.FINGERPRINT));
			params.put("brand", objectToString(android.os.Build.BRAND));
			params.put("board", objectToString(android.os.Build.BOARD));
			params.put("version_release", objectToString(android.os.Build.VERSION.RELEASE));
			params.put("version_incremental", objectToString(android.os.Build.VERSION.INCREMENTAL));

			//传关于【DisplayMetrics】
			   WindowManager win = activity.getWindowManager();
			   // The metric values are numbers turned into text by String.valueOf; for example, a
			   // density of 2.0f is sent as "2.0" and densityDpi 320 as "320".
			   @SuppressWarnings("deprecation")
			    Display display = win.getDefaultDisplay();
			    DisplayMetrics dm = new DisplayMetrics();
			    display.getMetrics(dm);
			    params.put("density", objectToString(dm.density));
			    params.put("density_dpi", objectToString(dm.densityDpi));
			    params.put("scaled_density", objectToString(dm.scaledDensity));
			    params.put("width_pixels", objectToString(dm.widthPixels));
			    params.put("height_pixels", objectToString(dm.heightPixels));
			    params.put("xdpi", objectToString(dm.xdpi));
			    params.put("ydpi", objectToString(dm.ydpi));

			//传产生uuid
			    params.put("uuid", objectToString(UUID.randomUUID().toString()));

			//传产生androidid
			    String androidId = Settings.Secure.getString(activity.getApplicationContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			    // ANDROID_ID is sent separately from device_id, which holds the hashed telephony
			    // or MAC value chosen above.
			    params.put("androidId", objectToString(androidId));

			//传序列号
		        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {   // 读取系统编号
		    	  // Build.SERIAL is read only above API level 9; on API level 9 or below the field
		    	  // instead carries the SDK level as text, for example "8".
		    	  params.put("serialId", objectToString(android.os.Build.SERIAL));
		   }else{
				   	// 无法读取编号
				   	params.put("serialId", objectToString(android.os.Build.VERSION.SDK_INT));
			}

		//传关于【useragent】
			// Built only to read the default user agent; this needs the UI thread.
			String useragent = new WebView(activity).getSettings().getUserAgentString();
			// Creating a WebView just to read the default agent string throws off the UI thread,
			// and that exception would be swallowed by the catch below.
			params.put("useragent", objectToString(useragent));

	    }catch(Exception e){e.printStackTrace();}
		Log.v(TAG, "Postbody" + params.toString());

        // The session id is taken from this response; both branches disarm the timer first so the
        // timeout dialog cannot appear after a result.
        this.client.post(AppConfig.getCreateSessionURL(), params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                Log.v(TAG, "checkNetworkTimeoutTask" +response);
                handler.removeCallbacks(checkNetworkTimeoutTask);
                try {
                    final JSONObject jsonObj = new JSONObject(response);
                    // As with the token, a missing session_id key yields an empty string passed to
                    // onSuccess, not an error.
                    final String sessionId = jsonObj.optString("session_id");
                    onComplete.onSuccess(sessionId);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Error notifyerror = new Error();
                    notifyerror.setCode(500);
                    notifyerror.setDescription(e.toString());
                    onComplete.onError(notifyerror);
                }
            }

            @Override
            public void onFailure(Throwable error, String response) {
                Log.v(TAG, "checkNetworkTimeoutTask_error" +response);

                // Unlike the first step, the error description here is the throwable's own
                // toString, with no classification of the failure kind.
                handler.removeCallbacks(checkNetworkTimeoutTask);
                if (error instanceof IOException || error instanceof ConnectException) {
                }
          	  	Error notifyerror = new Error();
          	  	notifyerror.setCode(500);
          	  	notifyerror.setDescription(error.toString());
                onComplete.onError(notifyerror);
            }
        });
    }

    /**
     * Compares elapsed wall-clock milliseconds with REAUTHORIZE_MSEC; sessionTimeStamp must be
     * non-null, or this throws NullPointerException.
     */
    public boolean isExpired() {
        return (new Date().getTime() - this.sessionTimeStamp.getTime()) >= REAUTHORIZE_MSEC;
    }

    /**
     * Unlike sendVerifier, this returns the raw identifier unhashed and only falls back on null,
     * so an empty telephony id is returned as is.
     */
    public static String getDeviceID(Activity activity) {
        TelephonyManager tMgr =(TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceID = tMgr.getDeviceId();
        if (deviceID == null) {
            // No Phone, try Wi-Fi
            WifiManager wMgr = (WifiManager)activity.getSystemService(Context.WIFI_SERVICE);
            deviceID = wMgr.getConnectionInfo().getMacAddress();
            if (deviceID == null) {
                Log.e(TAG, "device has no Telephony or Wifi id");
                // Used only when both the telephony id and the MAC address are null, so callers
                // always receive a non-null string.
                deviceID = "DEAD-BEEF";
            }
        }
        return deviceID;
    }
    /**
     * Copies each cookie from the HTTP client's store into the WebView cookie manager so pages
     * loaded in the WebView see the same session.
     */
    public static void syncCookiesWithWebview(PersistentCookieStore cs){
        Log.v(TAG, "syncCookiesWithWebview");
        String cookieString;
        List<Cookie> cookies;

        cookies = cs.getCookies();
        // An empty store leaves the WebView cookies untouched and skips the sync.
        if(!cookies.isEmpty()) {
            for(int idx = 0; idx < cookies.size(); idx++) {
                Cookie cookie = cookies.get(idx);
                cookieString = cookie.getName() + "=" + cookie.getValue()
                    + "; domain=" + cookie.getDomain();
                Log.v(TAG, "cookie: " + cookieString);
                // The cookie's domain is used as the URL argument and also written into the cookie
                // string, so the WebView scopes it to that domain.
                CookieManager.getInstance().setCookie(cookie.getDomain(), cookieString);
                Log.v(TAG, "cookie domain: "+cookie.getDomain());
            }
            // Called once after all cookies are set, which asks the legacy sync manager to write
            // them to persistent storage.
            CookieSyncManager.getInstance().sync();
        }
    }

    /**
     * Maps null to an empty string and anything else through String.valueOf, so every parameter
     * value sent is a non-null string.
     */
    private String objectToString(Object object){
  	  String strtemp="";
  		  if (object != null){
  		  	  strtemp=String.valueOf(object);
  		  }
  	return strtemp;
    }
}
