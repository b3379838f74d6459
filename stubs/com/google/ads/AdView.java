// Stand-in for the ad service (not rebuilt here): just what VoiceChangerMain calls; it never has an ad.
package com.google.ads;

import android.app.Activity;
import android.view.View;

/** An empty view, no taller than nothing, where the banner would show. */
public class AdView extends View {
	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), 0);
	}

	public void loadAd(AdRequest request) {
	}

	public void destroy() {
	}
}
