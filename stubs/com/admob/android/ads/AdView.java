/*
 * Stand-in for the AdMob AdView, an ad service that is not rebuilt here. It is a plain empty
 * view that can stand in layouts and ignores the keywords that the app gives it; it shows no ads.
 */
package com.admob.android.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setKeywords(String keywords) {
	}
}
