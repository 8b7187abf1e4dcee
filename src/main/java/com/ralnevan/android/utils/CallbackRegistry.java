/*
 * A shared, lazily built store that hands out a fresh request id for each listener it stores.
 */
package com.ralnevan.android.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the listeners of pending social API requests under their request ids.
 */
public final class CallbackRegistry {
	private static CallbackRegistry sInstance = null;

	private final Map<Integer, Object> mCallbacks = new HashMap<Integer, Object>();
	private int mLastRequestId = 0;

	public static synchronized CallbackRegistry getInstance() {
		if (sInstance == null) {
			sInstance = new CallbackRegistry();
		}
		return sInstance;
	}

	private CallbackRegistry() {
	}

	public synchronized int push(Object listener) {
		// Ids start at 1 and rise by one per push, so the first listener gets 1 and the next gets
		// 2. The method is synchronized, so concurrent callers never share an id.
		int requestId = ++mLastRequestId;
		mCallbacks.put(requestId, listener);
		return requestId;
	}
}
