/*
 * Stand-in for the ad SDK's ad view, an outside SDK that no registry serves. It is an empty web view
 * that loads no ad; pause and resume pause and resume that web view.
 */
package com.mobfox.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class MobFoxView extends WebView {

	public MobFoxView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void pause() {
		onPause();
	}

	public void resume() {
		onResume();
	}
}
