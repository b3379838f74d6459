/*
 * Starts the settings activity with the extras that the main screen sends, keyed by the package
 * name, and checks how the free and google flags shape its entries. The denoiser defaults to on,
 * and rating links to the rating page or to the pro page. Without the google flag, rating and
 * moreApp are removed while likeIt stays.
 */
package com.melvanix.zoovoicechanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.CheckBoxPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserSettingActTest {

	static UserSettingAct open(boolean free, boolean google) {
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		// Each key is the package name followed by the field, so the extras must carry the same
		// prefix that the activity reads.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserSettingAct.class)
				.putExtra(pkg + ".sampleRatesList", new String[] {"8000", "16000", "32000"})
				.putExtra(pkg + ".isFreeVersion", free)
				.putExtra(pkg + ".isGoogleVersion", google);
		return Robolectric.buildActivity(UserSettingAct.class, intent).setup().get();
	}

	@Test
	public void flagsDecideRatingAndMoreAppsEntries() {
		UserSettingAct free = open(true, true);
		assertTrue(((CheckBoxPreference) free.findPreference("enable_denoiser")).isChecked());
		assertEquals(free.getString(R.string.info_url_rating), free.findPreference("rating").getIntent().getDataString());
		assertEquals(free.getString(R.string.info_url_moreapp), free.findPreference("moreApp").getIntent().getDataString());
		assertNotNull(free.findPreference("likeIt"));
		UserSettingAct pro = open(false, true);
		assertEquals(pro.getString(R.string.info_url_pro), pro.findPreference("rating").getIntent().getDataString());
		UserSettingAct other = open(true, false);
		assertNull(other.findPreference("rating"));
		assertNull(other.findPreference("moreApp"));
		assertNotNull(other.findPreference("likeIt"));
	}
}
