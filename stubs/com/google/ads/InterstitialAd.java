// Stand-in for the ad service (not rebuilt here): just what VoiceChangerMain calls; it never has an ad.
package com.google.ads;

import android.app.Activity;

public class InterstitialAd {
	public InterstitialAd(Activity activity, String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
	}

	public void loadAd(AdRequest request) {
	}

	public boolean isReady() {
		return false;
	}

	public void show() {
	}
}
