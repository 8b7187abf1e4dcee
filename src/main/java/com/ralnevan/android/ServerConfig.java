package com.ralnevan.android;

import com.ralnevan.android.lang.SDKException;

/**
 * The server side settings the SDK was initialized with.
 */
public class ServerConfig {
	private static ServerConfig sInstance = null;

	Ralnevan.Region region = null;
	Ralnevan.ServerMode serverMode = null;
	String iabApiUrl = null;

	public static synchronized ServerConfig getInstance() {
		if (sInstance == null) {
			sInstance = new ServerConfig();
		}
		return sInstance;
	}

	private ServerConfig() {
	}

	public Ralnevan.Region getRegion() throws SDKException {
		checkInitialized();
		return region;
	}

	/**
	 * The platform purchase API that receipts are posted to, as init.xml names it.
	 */
	public String getIabApiUrl() throws SDKException {
		checkInitialized();
		return iabApiUrl;
	}

	private void checkInitialized() throws SDKException {
		if (!Ralnevan.isInitialized()) {
			throw new SDKException("Ralnevan is not initialized");
		}
	}
}
