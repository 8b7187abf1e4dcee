/*
 * Watches the system's connectivity broadcasts and calls one callback each time the active network
 * is a connected Wi-Fi network. Mobile data and disconnects are ignored.
 */
package com.ralnevan.android.cn.autoupdate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells the listener whenever a connectivity change leaves Wi-Fi as the connected network.
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {

	public interface IWifiConnected {
		public void wifiConnected();
	}

	private IWifiConnected mIWifiConnected;

	public static void registerNetWorkChangeReceiver(Context context, ConnectionChangeReceiver receiver) {
		// The receiver stays registered on this context until it is unregistered there.
		context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public void setIWifiConnected(IWifiConnected iWifiConnected) {
		mIWifiConnected = iWifiConnected;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// registered before the listener is set
		if (mIWifiConnected != null && info != null && info.isConnected()
				&& info.getType() == ConnectivityManager.TYPE_WIFI) {
			mIWifiConnected.wifiConnected();
		}
	}
}
