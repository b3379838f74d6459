// Stand-in for the ad service (not rebuilt here): just what VoiceChangerMain calls; it never has an ad.
package com.google.ads;

import java.util.Date;

public class AdRequest {
	public enum Gender { MALE }

	public enum ErrorCode { }

	public void setGender(Gender gender) {
	}

	public void setBirthday(Date birthday) {
	}
}
