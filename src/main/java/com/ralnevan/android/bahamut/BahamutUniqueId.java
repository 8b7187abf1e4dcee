/*
 * Builds a query string that identifies the device for the server. The string starts with
 * device_id, taken from MD5.crypt of the telephony device ID, or of Build.DEVICE when there is
 * none. SDK, OS, build, sensor, display and user-agent fields follow. getUniqueId is the entry
 * point; it records the context and delegates to deviceInfo. On BlueStacks device names it returns
 * just "device_id=" with no value.
 */
package com.ralnevan.android.bahamut;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.sphybrid.WebGameFrameworkActivity;

import java.security.NoSuchAlgorithmException;
import java.util.List;

public class BahamutUniqueId {
	private static String TAG = "UniqueId";
	/**
	 * Shared across calls; if MD5.crypt throws, the value from an earlier call, or null, is sent
	 * instead.
	 */
	private static String deviceID = null;
	private static String deviceName = null;
	
	
	private static Context activity;
	/**
	 * Synchronized because it writes the shared static fields.
	 */
	public synchronized static String getUniqueId(final Context context) {
		activity = context;
		deviceName= Build.DEVICE;
		if(deviceName.indexOf("BlueStacks")>-1){
			return "device_id=";		
		}else{   
			TelephonyManager teleman = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String strAndroidId = teleman.getDeviceId();
			// Falls back to the build's device name when telephony reports no ID.
			if (strAndroidId == null || strAndroidId.length() == 0)
				strAndroidId = Build.DEVICE;
			try {
				deviceID = MD5.crypt(strAndroidId);
				Log.v(TAG,"deviceID:"+deviceID);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			
			return deviceInfo(deviceID,activity);
					
		}
	}
	
	private static String deviceInfo(String deviceId,Context activity) {

		StringBuffer deviceInfo = new StringBuffer();
		
		deviceInfo.append("device_id=" + deviceId);	
		deviceInfo.append("&device_name=" + Build.DEVICE);
		deviceInfo.append("&sdk_version=" + Ralnevan.getSdkVersion());
		deviceInfo.append("&client_type=native-android");
		deviceInfo.append("&platform_os_version=" + Build.VERSION.RELEASE);

		try 
		{		
			SensorManager mgr = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
			List<Sensor> listSensor = mgr.getSensorList(Sensor.TYPE_ALL);
			// Sensor names are concatenated with no separator into one value.
			String	strsensor="";
			for (Sensor sensor : listSensor) {
				strsensor+=  objectToString(sensor.getName());   
			} 
			 // The context must be a WebGameFrameworkActivity. Otherwise the cast throws, the
			 // catch below swallows the exception, and only the first five fields are returned,
			 // without the sensor list gathered above.
			 WebGameFrameworkActivity gameActivity = (WebGameFrameworkActivity)activity;
			 deviceInfo.append("&app_version="+gameActivity.getGameViewController().getWebViewClient().getVersion());
		     deviceInfo.append("&sensor="+ objectToString(strsensor));
			deviceInfo.append("&product=" + objectToString(Build.PRODUCT));
			deviceInfo.append("&user=" + objectToString(Build.USER));
			deviceInfo.append("&tags=" + objectToString(Build.TAGS));
			deviceInfo.append("&device=" + objectToString(Build.DEVICE));
			deviceInfo.append("&type=" + objectToString(Build.TYPE));
			deviceInfo.append("&host=" + objectToString(Build.HOST));
			deviceInfo.append("&manufacturer=" + objectToString(Build.MANUFACTURER));
			deviceInfo.append("&id=" + objectToString(Build.ID));
			deviceInfo.append("&fingerprint=" + objectToString(Build.FINGERPRINT));
			deviceInfo.append("&brand=" + objectToString(Build.BRAND));
			deviceInfo.append("&board=" + objectToString(Build.BOARD));
			deviceInfo.append("&version_release=" + objectToString(Build.VERSION.RELEASE));
			deviceInfo.append("&version_incremental=" + objectToString(Build.VERSION.INCREMENTAL));
			 
			
			WindowManager wm = gameActivity.getWindowManager();
			Display d = wm.getDefaultDisplay();
			
			DisplayMetrics dm = new DisplayMetrics();
			d.getMetrics(dm); 
			deviceInfo.append("&density=" + objectToString(dm.density));
			deviceInfo.append("&density_dpi=" + objectToString(dm.densityDpi));
			deviceInfo.append("&scaled_density=" + objectToString(dm.scaledDensity));
			deviceInfo.append("&width_pixels=" + objectToString(dm.widthPixels));
			deviceInfo.append("&height_pixels=" + objectToString(dm.heightPixels));
			deviceInfo.append("&xdpi=" + objectToString(dm.xdpi));
			deviceInfo.append("&ydpi=" + objectToString(dm.ydpi));
			String useragent = new WebView(activity).getSettings().getUserAgentString();
			deviceInfo.append("&useragent=" + objectToString(useragent));
		}catch (Exception e) {
			Log.v(TAG, "DeviceInfo Error");
		}  

		return deviceInfo.toString();
	}

	/**
	 * Turns null into an empty string so that missing build fields are not sent as the text
	 * "null".
	 */
	private static String objectToString(Object o) {
		String str = "";
		if (o != null)
			str = String.valueOf(o);
		return str;
	}
}
