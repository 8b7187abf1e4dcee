package com.ralnevan.android;

/**
 * The app and the signed-in user as the platform knows them.
 */
public class Platform {
	private static Platform sInstance = null;

	String appId = null;
	String userId = null;
	Ralnevan.MarketCode marketCode = null;

	public static synchronized Platform getInstance() {
		if (sInstance == null) {
			sInstance = new Platform();
		}
		return sInstance;
	}

	private Platform() {
	}

	public String getAppId() {
		return appId;
	}

	public String getUserId() {
		return userId;
	}

	public Ralnevan.MarketCode getMarketCode() {
		return marketCode;
	}
}
