/*
 * Builds the settings screen in code: a denoiser toggle, a sample-rate list filled from the
 * launching intent, and entries that open outside pages when tapped. onCreate reads the intent
 * extras before building the hierarchy, because the rate list and which entries appear depend on
 * them. Values are stored in the default shared preferences under the keys set here. Leaving the
 * screen in any way ends it with RESULT_OK.
 */
package com.melvanix.zoovoicechanger;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

public class UserSettingAct extends PreferenceActivity{

		
	/**
	 * Must hold at least one rate, since the first entry is the default; each entry also serves as
	 * its own stored value.
	 */
	CharSequence[] sample_rate_ls	= null;
	boolean FREE_VERSION		= false;	
	boolean IS_GOOGLE			= false;	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent	= getIntent();
		String pkg  	= this.getPackageName();
		// Extras are keyed with the package name as prefix; both booleans default to false when
		// absent.
		sample_rate_ls = intent.getStringArrayExtra(pkg+".sampleRatesList");
		FREE_VERSION =  intent.getBooleanExtra(pkg+".isFreeVersion", false);
		IS_GOOGLE =  intent.getBooleanExtra(pkg+".isGoogleVersion", false);
		setPreferenceScreen(createPreferenceHierarchy());
		
	}

	@Override
	public void onPause() {

		super.onPause();
		// Setting the result and finishing on every pause returns control to the caller as soon as
		// the screen is hidden.
		setResult(RESULT_OK);
		finish();
		
	}

    private PreferenceScreen createPreferenceHierarchy() {
        // Root
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);

        PreferenceCategory dialogBasedPrefCat = new PreferenceCategory(this);
        dialogBasedPrefCat.setTitle(R.string.menu_prefs);
        root.addPreference(dialogBasedPrefCat);

        // Toggle preference to enable/disable VoiceDenoisingProcess
        CheckBoxPreference checkPref = new CheckBoxPreference(this);
        checkPref.setKey("enable_denoiser");
        checkPref.setSummary(R.string.onoff_denoiser);
        checkPref.setTitle(R.string.denoiser);
        // The default applies only while no value is stored under enable_denoiser.
        checkPref.setDefaultValue(true);
        dialogBasedPrefCat.addPreference(checkPref);
        
        
        // List Perferences to choose Sample Rate=================
        ListPreference listPref = new ListPreference(this);
        listPref.setKey("sample_rates");
        listPref.setTitle(R.string.sampleRates);
        listPref.setDialogTitle(R.string.sampleRates);
        listPref.setSummary(R.string.choosing_sample_rate);
        listPref.setDefaultValue(sample_rate_ls[0]);
        listPref.setEntries(sample_rate_ls);
        listPref.setEntryValues(sample_rate_ls);
        dialogBasedPrefCat.addPreference(listPref);
        //=========================================

        
        // Perferences to do Rating application
      if (IS_GOOGLE){
        Preference rating = new Preference(this);
        rating.setKey("rating");
        rating.setSummary(R.string.rating_summary);
        rating.setTitle(R.string.rating_title);
        
        String url_rating = getResources().getString(R.string.info_url_rating);        
        if (!FREE_VERSION)
        	url_rating = getResources().getString(R.string.info_url_pro);
        Intent rating_browse = new Intent(Intent.ACTION_VIEW, Uri
                .parse(url_rating));
        
        rating.setIntent(rating_browse);
        dialogBasedPrefCat.addPreference(rating);
      }
 
        // Perferences to tell other users in facebook
        Preference likeIt = new Preference(this);
        likeIt.setKey("likeIt");
        likeIt.setSummary(R.string.likeIt_summary);
        likeIt.setTitle(R.string.likeIt_title);
        
        Intent browse = new Intent(Intent.ACTION_VIEW, Uri
                .parse("fb://page/000000000000000"));
        // setIntent makes a tap launch the view intent directly, so no click listener is needed.
        likeIt.setIntent(browse);
        dialogBasedPrefCat.addPreference(likeIt);

        
        // Perferences to go to more our applications
        if (IS_GOOGLE) { 
        Preference moreApp = new Preference(this);
        moreApp.setKey("moreApp");
        moreApp.setSummary(R.string.moreApps_summary);
        moreApp.setTitle(R.string.goToMarket);
        
        String url_moreapps = getResources().getString(R.string.info_url_moreapp);
        Intent moreapp_browse = new Intent(Intent.ACTION_VIEW, Uri.parse(url_moreapps));
        moreApp.setIntent(moreapp_browse);
        dialogBasedPrefCat.addPreference(moreApp);
        }

        return root;
    }
 
	
	/**
	 * Returns "Version: " followed by versionName, or an empty string if the package lookup
	 * throws.
	 */
	public String getAppVersion() {
		
		String vers = "";
		
		try {
			vers = "Version: " + 
					this.getPackageManager().getPackageInfo(getPackageName(),0).versionName;
		}
		
		catch(PackageManager.NameNotFoundException e) {			
			e.printStackTrace();			
		}
		
		return vers;
	}


	
}
