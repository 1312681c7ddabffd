/*
 * Settings screen backed by default SharedPreferences, plus static helpers other code uses to read
 * those values. selectPreviewSize stores the camera's supported preview sizes, sorted largest area
 * first, as JSON under "arrpreviewsizes" and keeps the saved index "PreviewSize2" in range.
 * onCreate reads that stored list back to build the preview-size choices, so the list shown is
 * whatever selectPreviewSize last saved. The activity logs preference changes and button presses,
 * hides share and purchase categories according to AppConfig, and listens for preference changes
 * only between onResume and onPause to keep the pause button summary current.
 */
package com.ixdedex.handmirror;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import kr.co.sysavan.ssiap.d;
import kr.co.sysavan.sspatcher.EventTracker;
import kr.co.sysavan.sspatcher.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Act_Settings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, d.a_2 {
    
	final static String TAG = "Act_Settings";
	
	/**
	 * compareArea inverts the usual sign, so sorting puts the larger area first: 1920x1080
	 * (2073600) sorts before 1280x720 (921600); equal areas compare as 0.
	 */
	public static class PreviewSize implements Comparable<PreviewSize> {
		public int width;
		public int height;
		public PreviewSize(int width, int height) {
			this.width = width;
			this.height = height;
		}
		
		/**
		 * Throws JSONException when "w" or "h" is missing, which loadPreviewSizes catches.
		 */
		public static PreviewSize fromJson(JSONObject obj) throws JSONException {
			return new PreviewSize(obj.getInt("w"), obj.getInt("h"));
		}
		
		public int compareArea(PreviewSize rhs) {
			int a = width*height;
			int b = rhs.width*rhs.height;
			if (a < b) return 1;
			if (a > b) return -1;
			return 0;
		}
		
		public JSONObject toJson() throws JSONException {
			JSONObject obj = new JSONObject();
			obj.put("w", width);
			obj.put("h", height);
			return obj;
		}

		@Override
		public int compareTo(PreviewSize other) {
			return this.compareArea(other);
		}
	}
	
	// store preview values
	public static int getPreviewSizeIndex(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(prefs.getString("PreviewSize2", "0"));
	}
	
	public static PreviewSize selectPreviewSize(Context context, Camera.Parameters param) {
		List<Camera.Size> sizes = param.getSupportedPreviewSizes();
		ArrayList<PreviewSize> previewSizes = new ArrayList<PreviewSize>();
		for(Camera.Size s : sizes) {
			previewSizes.add(new PreviewSize(s.width, s.height));
		}
		Collections.sort(previewSizes);
		
		JSONArray arr = new JSONArray();
		for(int i=0; i<previewSizes.size(); ++i) {
			try {
				arr.put(previewSizes.get(i).toJson());
			} catch (Exception e) {
				Logger.e(TAG, "", e);
			}
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("arrpreviewsizes", arr.toString());
		editor.commit();
		
		// A missing value reads as -1 so it falls into the reset branch; an index also goes out of
		// range when the camera reports fewer sizes than the stored list had.
		int previewSizeIndex = Integer.parseInt(prefs.getString("PreviewSize2", "-1"));
		if (previewSizeIndex < 0 || previewSizeIndex >= previewSizes.size()) {
			previewSizeIndex = 0;
			// Locale.US keeps the stored digits ASCII so the later Integer.parseInt calls succeed.
			editor.putString("PreviewSize2", String.format(Locale.US, "%d", previewSizeIndex));
			editor.commit();
			
			EventTracker.getInstance().logEvent("cam_preview_size", 
					"w", previewSizes.get(previewSizeIndex).width,
					"h", previewSizes.get(previewSizeIndex).height
					);
		}

		return previewSizes.get(previewSizeIndex);
	}
	
	/**
	 * Stored as a string like the other list preferences; 50 when unset.
	 */
	public static int getBackLightSize(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(prefs.getString("BackLightSize", "50"));
	}
	
	public static String getPauseBtnPosition(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString("PauseBtnPosition", "mb");
	}

	public static boolean isEasyAccessHelperEnabled(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("EasyAccessHelper", true);
	}
	
	/**
	 * Returns 0 when nothing has been stored yet or the stored JSON cannot be parsed.
	 */
	public static int getStoredPreviewSizeCount(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int count = 0;
		String strpreviewsizes = prefs.getString("arrpreviewsizes", "[]");
		try {
			JSONArray arr = new JSONArray(strpreviewsizes);
			count = arr.length();
		} catch (Exception e) {
			Logger.e(TAG, "", e);
		}
		return count;
	}
	
	/**
	 * On a malformed entry the exception is logged and the sizes parsed before it are still
	 * returned.
	 */
	public static ArrayList<PreviewSize> loadPreviewSizes(Context context) {
		ArrayList<PreviewSize> previewSizes = new ArrayList<PreviewSize>();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String strpreviewsizes = prefs.getString("arrpreviewsizes", "[]");
		try {
			JSONArray arr = new JSONArray(strpreviewsizes);
			for(int i=0; i<arr.length(); ++i) {
				previewSizes.add(PreviewSize.fromJson(arr.getJSONObject(i)));
			}
		} catch (Exception e) {
			Logger.e(TAG, "", e);
		}
		return previewSizes;
	}

	/**
	 * Recomputes AppConfig.adsDisabled from AppConfig.purchaseEnabled and the result of d.a().f
	 * for the noad string; the PurchaseNoAD item is greyed out and retitled only when ads end up
	 * disabled.
	 */
	void refreshNoAdState() {
		AppConfig.adsDisabled = AppConfig.purchaseEnabled && (d.a().f("com.ixdedex.handmirror.noad"));

		if (AppConfig.adsDisabled) {
			Preference pref = findPreference("PurchaseNoAD");
			if (pref != null) {
				pref.setEnabled(false);
				pref.setTitle(R.string.noad_purchased);
			}
		}
	}
	
	/**
	 * Reloads the stored value into the list so getEntry returns the label matching it, then shows
	 * that label in brackets.
	 */
	void refreshPauseBtnSummary() {
		ListPreference pausePos = (ListPreference)findPreference("PauseBtnPosition");
		pausePos.setValue(Act_Settings.getPauseBtnPosition(this));
		
		pausePos.setSummary("["+pausePos.getEntry()+"]");
	}
	
	@Override
	public void c() {
		boolean bEnabled = AppConfig.adsDisabled;
		refreshNoAdState();
		if (!bEnabled && AppConfig.adsDisabled) {
			Analytics.getEventLogger().logEvent(
					"result",
					"purchase",
					"purchased", null);
			new AlertDialog.Builder(this)
			.setMessage(R.string.noad_enabled)
			.setPositiveButton(R.string.dlg_ok, null)
			.show();
		}
	}

	/**
	 * Kept as a field so the preview-size listener can scale by the number of choices.
	 */
	ArrayList<PreviewSize> previewSizes = null;
	
    @SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        
        final ListPreference ps = ((ListPreference)findPreference("PreviewSize2"));
	
        previewSizes = loadPreviewSizes(this);
        CharSequence[] entryValues = new CharSequence[previewSizes.size()];
        CharSequence[] entries = new CharSequence[previewSizes.size()];
        for(int i=0; i<previewSizes.size(); ++i) {
        	PreviewSize p = previewSizes.get(i);
        	entries[i] = String.format(Locale.US, "%d x %d", p.width, p.height);
        	// Values are list indexes, matching the index stored under "PreviewSize2" and the
        	// largest-first order saved by selectPreviewSize.
        	entryValues[i] = String.format(Locale.US, "%d", i);
        }
        ps.setEntries(entries);
        ps.setEntryValues(entryValues);
        ps.setDefaultValue(String.format(Locale.US, "%d", getPreviewSizeIndex(this)));
        ps.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				// Maps the chosen index onto 1 to 10: with 5 sizes, index 2 gives (2+1)*10/5 = 6
				// and the last index gives 10.
				long value = (Long.parseLong(newValue.toString())+1)*10/previewSizes.size();
				Analytics.getEventLogger().logEvent("ui_action",  "pref_change", "change_camera_size", value);

				return true;
			}
        });
        
        ListPreference bls = (ListPreference)findPreference("BackLightSize");
        bls.setOnPreferenceChangeListener(
        	new Preference.OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					long value = Long.parseLong(newValue.toString());
					Analytics.getEventLogger().logEvent("ui_action", "pref_change", "change_light_size", value);
					return true;
				}
        	}
        );

        // The result stays RESULT_CANCELED unless the pause button position is changed below.
        setResult(RESULT_CANCELED);
       
        ListPreference pausePos = (ListPreference)findPreference("PauseBtnPosition");
        pausePos.setOnPreferenceChangeListener(
            	new Preference.OnPreferenceChangeListener() {

    				@Override
    				public boolean onPreferenceChange(Preference preference, Object newValue) {
    					Analytics.getEventLogger().logEvent("ui_action", "pref_change_pause_btn_position", newValue.toString(), null);
    					Act_Settings.this.setResult(RESULT_OK);
    					return true;
    				}
            	}
        );
        refreshPauseBtnSummary();
        
        findPreference("ShareWithFriends").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
    		@Override
    		public boolean onPreferenceClick(Preference preference) {
    			Analytics.getEventLogger().logEvent("ui_action", "button_press", "share_button", null);
    			Act_Main.shareApp(Act_Settings.this, null);
    			return true;
    		}
    	});
        
        findPreference("PurchaseNoAD").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
    		@Override
    		public boolean onPreferenceClick(Preference preference) {
    			
    			Analytics.getEventLogger().logEvent("ui_action", "button_press", "purchase_button", null);
    			
    			d pm = d.a();
    			// Passes the same string that refreshNoAdState checks.
    			pm.h("com.ixdedex.handmirror.noad");

				return true;
    		}
    	});
        
        findPreference("LookOtherApps").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
    		@Override
    		public boolean onPreferenceClick(Preference preference) {
    			
    			Analytics.getEventLogger().logEvent("ui_action", "button_press", "look_other_apps_button", null);
    			  
    			Intent intent = new Intent(Intent.ACTION_VIEW);
    			intent.setData(Uri.parse("market://search?q=pub:\"Example Studio\""));
    			startActivity(intent);
    			return true;
    		}
    	});

        // Categories removed here take their items with them, so the listeners set above are never
        // triggered for them.
        PreferenceScreen root = getPreferenceScreen();
        PreferenceCategory shareCat = (PreferenceCategory)findPreference("shareCategory");
        if (!AppConfig.shareEnabled) {
        	root.removePreference(shareCat);
        }
        PreferenceCategory purchaseCat = (PreferenceCategory)findPreference("purchaseCategory");
        if (!AppConfig.purchaseEnabled) {
        	root.removePreference(purchaseCat);
        }
        
        // Only with purchases enabled is this activity handed to d.a(), both as an Activity and as
        // the d.a_2 whose c() it implements.
        if (AppConfig.purchaseEnabled) {
            // setup purchase manager
        	d pm = d.a();
        	pm.a((Activity)this);
        	d.m.o = false;
        	pm.a((d.a_2)this);
        }
        // Runs after the setup above so an already-applied no-ad state shows when the screen
        // opens.
        refreshNoAdState();
    }
    
    
	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so summary refreshes happen only while the
		// screen is in front.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		Analytics.trackScreen("Act_Settings");
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Other keys are ignored; the preview-size and backlight changes are handled by their own
		// listeners in onCreate.
		if ("PauseBtnPosition".equalsIgnoreCase(key)) {
			refreshPauseBtnSummary();
		}
	}

	@Override
	protected void onStart() {
	  super.onStart();
	}

	@Override
	protected void onStop() {
	  super.onStop();
	}
    
    
}
