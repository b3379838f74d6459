package com.melvanix.zoovoicechanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VoiceChangerMainTest {

	@Test
	public void startShowsMainScreen() {
		VoiceChangerMain main = Robolectric.setupActivity(VoiceChangerMain.class);
		LinearLayout hut = (LinearLayout) main.findViewById(R.id.linearLayout_imageView);
		assertEquals(R.drawable.hut, shadowOf(hut.getBackground()).getCreatedFromResId());
		ImageView picture = (ImageView) main.findViewById(R.id.fx_imageView);
		assertEquals(R.drawable.cat_200, shadowOf(picture.getBackground()).getCreatedFromResId());
		SharedPreferences prefs = main.getSharedPreferences("MyPref", Activity.MODE_PRIVATE);
		assertFalse(prefs.getBoolean("First Time Ever", true));
		assertEquals(8000, VoiceChangerMain.sampleRate);
	}
}
