// Stand-in for the ad service (not rebuilt here): just what VoiceChangerMain calls; it never has an ad.
package com.google.ads;

public class AdSize {
	public static final AdSize SMART_BANNER = new AdSize();

	private AdSize() {
	}
}
