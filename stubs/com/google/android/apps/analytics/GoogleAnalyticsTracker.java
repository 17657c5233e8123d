/*
 * Stand-in for the analytics SDK's tracker, an outside SDK that no registry serves. It holds only the
 * members that CamBooth calls, keeps nothing and sends nothing anywhere.
 */
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void setProductVersion(String product, String version) {
	}

	public void start(String accountId, Context context) {
	}

	/**
	 * Dropped here; the real tracker stores it for dispatch.
	 */
	public void trackPageView(String pageUrl) {
	}

	/** Nothing is sent, so no dispatch is ever started. */
	public boolean dispatch() {
		return false;
	}

	public void stop() {
	}
}
