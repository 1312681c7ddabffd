/*
 * Runs a full-screen mirror: the front camera feeds a GPUImage renderer on a GLSurfaceView, and
 * controls adjust brightness and zoom, pause and save a frame, toggle a backlight border or a
 * high-quality preview, and open settings. onCreate builds the views and the inner
 * CameraController, which owns a looper thread; camera open, release and exposure work runs on
 * that thread, and each entry point reposts itself there when called from elsewhere. onResume
 * starts the camera and onPause stops it. A remote config listener stores share text and promotion
 * fields in preferences, which a later onCreate reads to decide whether ads show. Back presses are
 * counted and sometimes offer a rate or share dialog before finishing.
 */
package com.ixdedex.handmirror;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdedex.ui.SeekBarHorz;
import com.halib.haad.HaadActivityBase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageValueFilter;

import kr.co.sysavan.ssiap.d;
import kr.co.sysavan.sspatcher.EventTracker;
import kr.co.sysavan.sspatcher.Logger;
import kr.co.sysavan.sspatcher.PatcherManager;

import org.json.JSONObject;

/**
 * The brightness field is shared between threads: the seek bar writes it on the UI thread, and
 * applyExposure reads it on the camera thread.
 */
public class Act_Main extends HaadActivityBase {
	static final String TAG = "Act_Main";
	/**
	 * Serves both as the camera permission request code and as the request code for the settings
	 * screen; the two uses arrive through different callbacks, onRequestPermissionsResult and
	 * onActivityResult.
	 */
	static final int REQUEST_CAMERA = 1000;
	static final int REQUEST_STORAGE = 1001;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any OK result, such as from settings, recreates the activity with the same intent, so
		// onCreate re-reads the pause button position and picks the matching layout again.
		if(resultCode == Activity.RESULT_OK) {
			// restart activity
			Intent intent = getIntent();
			finish();
			startActivity(intent);
		}
	}

	//============== Views & Objects ====================

	GLSurfaceView cameraView;
	RelativeLayout upperPanel;
	RelativeLayout contentLayout;
	RelativeLayout lowerPanel;
	View overlayView;
	View pauseIcon;
	View playIcon;
	TextView errorText;
	ImageButton playButton;
	ImageButton settingButton;
	ImageButton lightButton;
	ImageButton hqButton;
	ImageButton saveButton;

	/**
	 * Non-null while an upper-panel fade is running; both touch handlers ignore ACTION_DOWN until
	 * the shared end listener resets it to null, so only one fade runs at a time.
	 */
	AlphaAnimation fadeAnimation;
	/**
	 * Set on the first showAd call whether or not ads are enabled, so later onReady callbacks
	 * never request a second banner.
	 */
	boolean adRequested = false;
	boolean hasSavedState = false;
	/**
	 * Ranges from -1 to 1 through (progress - 50) / 50; the starting 0.1 matches the bar's
	 * starting progress of 55, since (55 - 50) / 50 = 0.1.
	 */
	float brightness = 0;

	private CameraController cameraController;
	private GPUImage gpuImage;
	/**
	 * Replaced with a new brightness filter on every openCamera, and driven through setValue by
	 * applyExposure.
	 */
	private GPUImageValueFilter exposureFilter;

	//===================================================

	void saveScreenshot() {
		// Stays disabled after this save; the pause branch of the play button enables it and shows
		// it again, so one paused frame is saved at most once per tap sequence.
		saveButton.setEnabled(false);
		// Indeterminate and not cancelable, so the user cannot dismiss it before the save callback
		// arrives.
		final ProgressDialog progressDialog = 
				ProgressDialog.show(this, "", getString(R.string.progress_saving), true, false);
		
		// The file name is the current time in milliseconds plus .jpg, so a time of 12345 ms gives
		// 12345.jpg, at JPEG quality 85; Locale.US keeps the digits ASCII in every locale.
		gpuImage.saveToPictures("", String.format(Locale.US, "%d.jpg", System.currentTimeMillis()), 85, new GPUImage.OnPictureSavedListener() {
			@Override
			public void onPictureSaved(Uri uri) {
				progressDialog.dismiss();
				// Fades the save button from opaque to clear over 300 ms. Without fill-after the
				// button would snap back at the end, so the end callback hides it.
				AlphaAnimation ani = new AlphaAnimation(1.0f, 0.0f);
				ani.setDuration(300);
				ani.setFillAfter(false);
				saveButton.startAnimation(ani);
				ani.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						saveButton.setVisibility(View.INVISIBLE);
					}
				});
				
				// Shown as soon as the picture-saved callback fires, while the button fade is
				// still running.
				Toast.makeText(Act_Main.this, R.string.saved_success, Toast.LENGTH_SHORT).show();
			}
		});
	}

	//===================================================
	private void initSdk() {
		// The singleton gets its context, flags and all listeners before start() runs at the end
		// of this method.
		PatcherManager s = PatcherManager.getInstance();
		s.setContext(this);

        PatcherManager.getInstance().setAutoPatch(true);
        PatcherManager.getInstance().setDebugMode(false);
        PatcherManager.getInstance().setShowNotice(true);

		// The config arrives in configJson. A missing "setting" object leaves setting
		// null, and the outer catch logs it. Promo values are rewritten on every config, so a
		// config without them stores empty strings and 0, which turns the promo check in onCreate
		// off.
		s.setOnConfigListener(new PatcherManager.OnConfigListener() {
			@Override
			public Boolean onConfig(String configJson, String pid, PatcherManager.Options opt) {
				try {
					JSONObject setting = new JSONObject(configJson);
					setting = setting.optJSONObject("setting");
					Logger.i("ServerSetting", setting.toString());
					try {
						// Written only when non-empty, so a config without share text keeps the
						// last stored value.
						String share = setting.optString("share_text", null);
                        if(!TextUtils.isEmpty(share)) {
                            SharedPreferences prf = PreferenceManager.getDefaultSharedPreferences(Act_Main.this);
                            SharedPreferences.Editor edit = prf.edit();
                            edit.putString("share_text", share);
                            edit.commit();
                        }

                        String promoappId = setting.optString("promoapp_id", "");
                        String promoappUrl = setting.optString("promoapp_checkurl", "");
                        String promoappMaxDate = setting.optString("promoapp_maxdate", "");
                        int promoappDurationSec = setting.optInt("promoapp_duration_sec", 0);
                        // Promotion fields go to a separate "promoapp" preferences file, which
                        // onCreate reads back by the same keys.
                        SharedPreferences promoPrf = Act_Main.this.getSharedPreferences("promoapp", MODE_PRIVATE);
                        SharedPreferences.Editor edit = promoPrf.edit();
                        edit.putString("id", promoappId);
                        edit.putString("checkurl", promoappUrl);
                        edit.putString("maxdate", promoappMaxDate);
                        edit.putInt("duration_sec", promoappDurationSec);
                        edit.commit();
					} catch (Exception e) {
						Logger.e("ServerSetting", "", e);
					}
				} catch(Exception e) {
					Logger.e("ServerSetting", "", e);
				}
				// Returns true even when parsing fails, because both catch blocks only log.
				return true;
			}
		});
		s.setOnReadyListener(new PatcherManager.OnReadyListener() {
			@Override
			public void onReady() {
				// Ads are requested only once the SDK reports ready, so showAd never runs before
				// start().
				showAd();
				EventTracker.getInstance().start();
			}
		});
		s.setOnFinishListener(new PatcherManager.OnFinishListener() {
			@Override
			public void onFinish() {
			}
		});

		s.start();
	}
	
	//===================================================

	void showAd() {
		// adRequested is set before showAds is checked, so a first call with ads off still blocks
		// every later call.
		if(!adRequested) {
			adRequested = true;
			if(AppConfig.showAds) {
				RelativeLayout bannerLayout = (RelativeLayout) findViewById(R.id.layout_bannerlayout);
				// not shown again when the activity is recreated
				if(!hasSavedState && bannerLayout != null)
					PatcherManager.getInstance().showBanner(bannerLayout);
			}
		}
	}

	//===================================================

	static public void shareApp(final Activity act, final Runnable runnable) {
		// Static so that other activities can share with their own context. The text comes from
		// the share_text stored by the config listener, with a built-in link as fallback when it
		// is missing or empty.
		final SharedPreferences prf = PreferenceManager.getDefaultSharedPreferences(act);
		String share = prf.getString("share_text", null);
		if(share == null || "".equals(share))
			share = "http://links.example/l/100/";

		final Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, share);

		ShareHelper.share(act, shareIntent, 0, new String[0], new ShareHelper.ShareCallback() {
			@Override
			public void onShareResult(Activity self,
										  Intent intent, int shareTargetIndex) {
				// A non-null intent marks the app as shared, which stops the back-press share
				// prompt, and then launches the share target. The runnable runs either way, so the
				// back dialog's finish happens whatever the outcome.
				if(intent != null) { 
					SharedPreferences.Editor edit = prf.edit();
					edit.putBoolean("shared", true);
					edit.commit();

					Analytics.getEventLogger().logEvent("ui_action", "shareApp", "shareIntent", null);
					
					self.startActivity(intent);
				} 
				if(runnable != null) { 
					runnable.run();
				}
			}
		}, Analytics.getEventLogger());
	}

	//===================================================

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Analytics and HaadCore are set up, and the keep-screen-on flag is added, before
		// super.onCreate runs.
		Analytics.initTracker(getApplication());
		com.halib.haad.HaadCore.init(getApplicationContext());
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		super.onCreate(savedInstanceState);

		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		// Forces full screen brightness while this window shows, because the screen lights the
		// user's face.
		params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
		window.setAttributes(params);

		// Clears every easy-access notification and then registers them again only if both the app
		// flag and the user setting allow it, so turning the setting off takes effect on the next
		// launch.
		EasyAccessNoti.unregisterAll(this);
		if(AppConfig.notificationsEnabled 
									&& Act_Settings.isEasyAccessHelperEnabled(this))
			EasyAccessNoti.registerAll(this);
		
		try {
			int currentVersion = 
				getApplication().getPackageManager().
				getPackageInfo(getPackageName(), 0).versionCode;
			SharedPreferences prf0 = PreferenceManager.getDefaultSharedPreferences(this);
			// quitcnt is first written by the back-key handler, so a missing key means the
			// counting path has never run on this install.
			boolean firstTime = !prf0.contains("quitcnt");
			int prevVersion = PreferenceManager
				.getDefaultSharedPreferences(this)
				.getInt("prev_version", 0);
			// installs that predate version tracking default to the "mb" pause button position
			if(!firstTime && prevVersion == 0) {
				SharedPreferences.Editor edit = prf0.edit();
				edit.putString("PauseBtnPosition", "mb");
				edit.commit();
			}
			// Stores the current versionCode, so the pause-position migration above runs at most
			// once per install.
			if(prevVersion != currentVersion) {
				SharedPreferences.Editor edit = prf0.edit();
				edit.putInt("prev_version", currentVersion);
				edit.commit();
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		String pauseBtnPos = Act_Settings.getPauseBtnPosition(this);
		// Layout by pause button position, case-insensitive: "mb" gives act_main_b, "rt" gives
		// act_main_rt, and any other value, including none, gives act_main.
		if("mb".equalsIgnoreCase(pauseBtnPos))
			setContentView(R.layout.act_main_b);
		else if("rt".equalsIgnoreCase(pauseBtnPos))
			setContentView(R.layout.act_main_rt);
		else
			setContentView(R.layout.act_main);

		hasSavedState = savedInstanceState != null;

		cameraView = (GLSurfaceView) findViewById(R.id.PreviewView);

		// Binds GPUImage to the preview view. CENTER_INSIDE fits the whole camera frame inside the
		// view without cropping.
		gpuImage = new GPUImage(this);
		gpuImage.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
		gpuImage.setGLSurfaceView(cameraView);
		
		upperPanel = (RelativeLayout) findViewById(R.id.layout_upperpanel);
		contentLayout = (RelativeLayout) findViewById(R.id.contentLayout);
		lowerPanel = (RelativeLayout) findViewById(R.id.layout_lowerpanel);

		// Shared by both panels: when either fade ends it clears fadeAnimation and flips the lower
		// panel between visible and invisible, so one touch on each panel hides and then restores
		// it.
		Animation.AnimationListener fadeULPanelAni = 
			new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation anim) {
					fadeAnimation = null;
					lowerPanel.setVisibility(
						lowerPanel.getVisibility() == View.VISIBLE? View.INVISIBLE: View.VISIBLE);
				}
			};
		
		// Pressing the upper panel fades it to 10% and holds it there. Returning false lets the
		// touch still reach its buttons.
		upperPanel.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if((event.getAction()& MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
					if(fadeAnimation == null) {
						fadeAnimation = new AlphaAnimation(1, 0.1f);
						fadeAnimation.setDuration(300);
						fadeAnimation.setFillAfter(true);

						upperPanel.startAnimation(fadeAnimation);
						fadeAnimation.setAnimationListener(fadeULPanelAni);
					}
				}
				return false;
			}
		});
		lowerPanel.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Pressing the lower panel fades the upper panel back from 10% to full; both
				// handlers animate the upper panel only.
				if((event.getAction()& MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
					if(fadeAnimation == null) {
						fadeAnimation = new AlphaAnimation(0.1f, 1);
						fadeAnimation.setDuration(300);
						fadeAnimation.setFillAfter(true);
						
						upperPanel.startAnimation(fadeAnimation);
						fadeAnimation.setAnimationListener(fadeULPanelAni);
					}
				}
				return false;
			}
		});
		
		// The brightness bar runs 0 to 100, and 50 is neutral.
		SeekBarHorz tempbar = (SeekBarHorz) findViewById(R.id.brightnessBar);
		tempbar.setMax(100);
		brightness = 0.1f;
		tempbar.setProgress(55);
		tempbar.setOnSeekBarChangeListener(new SeekBarHorz.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBarHorz bar) {
				int i = bar.getProgress();
				Analytics.getEventLogger().logEvent("ui_action", "button_press", "brightness_button", (long) i);
			}
			
			@Override
			public void onStopTrackingTouch(SeekBarHorz seekBarHorz) {
			}

			@Override
			public void onProgressChanged(SeekBarHorz seekBar, int progress, boolean fromUser) {
				// For example, progress 80 gives 0.6 and progress 20 gives -0.6. The camera is
				// updated only for user drags once the controller exists; otherwise only the field
				// changes, and the next openCamera applies it.
				brightness = (progress - 50) / 50.0f;

				if(cameraController != null) {
					if(fromUser) {
						cameraController.updateExposure();
					}
				}
			}
		});

		tempbar = (SeekBarHorz) findViewById(R.id.zoomBar);
		tempbar.setMax(100);
		tempbar.setProgress(0);
		tempbar.setOnSeekBarChangeListener(new SeekBarHorz.OnSeekBarChangeListener() {

			@Override
			public void onStartTrackingTouch(SeekBarHorz bar) {
				Analytics.getEventLogger().logEvent("ui_action", "button_press", "zoom_button", (long) bar.getProgress());
			}
			
			@Override
			public void onStopTrackingTouch(SeekBarHorz seekBarHorz) {
			}

			@Override
			public void onProgressChanged(SeekBarHorz seekBar, int progress, boolean fromUser) {
				// Maps progress linearly to zoom from 1.0 to 4.5: progress 40 gives 1 + 0.4 * 3.5
				// = 2.4. A render is requested so the change shows even while paused.
				gpuImage.getRenderControl().setZoom(1.0f + (progress / 100.0f) *  3.5f);
				gpuImage.requestRender(); 
			}
		});

		playButton = (ImageButton) findViewById(R.id.playbutton);
		playButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Toggles rendering. Pausing freezes the current frame and reveals the save button
				// for it; playing hides the pause icon state and resumes.
				if(!gpuImage.getRenderControl().isPlaying()) {
					pauseIcon.setVisibility(View.VISIBLE);
					playIcon.setVisibility(View.INVISIBLE);
					gpuImage.getRenderControl().play();
					Analytics.getEventLogger().logEvent("ui_action", "button_press", "play_button", null);
				} else {
					pauseIcon.setVisibility(View.INVISIBLE);
					playIcon.setVisibility(View.VISIBLE);
					gpuImage.getRenderControl().pause();
					
					saveButton.setEnabled(true);
					saveButton.setVisibility(View.VISIBLE);
					
					Analytics.getEventLogger().logEvent("ui_action", "button_press", "pause_button", null);
				}
				updateViews();
			}
		});
		
		lightButton = (ImageButton) findViewById(R.id.backlightebutton);
		lightButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Selecting the light button makes updateViews show the overlay and shrink the
				// preview, which leaves a bright border around it.
				lightButton.setSelected(!lightButton.isSelected());
				updateViews();
				Analytics.getEventLogger().logEvent("ui_action", "button_press", "light_button", null);
			}
		});

		settingButton = (ImageButton) findViewById(R.id.settingbutton);
		settingButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Act_Main.this, Act_Settings.class);
				// Opened for a result; an OK result restarts this activity through
				// onActivityResult.
				startActivityForResult(intent, REQUEST_CAMERA);
				Analytics.getEventLogger().logEvent("ui_action", "button_press", "setting_button", null);
			}
		});

		hqButton = (ImageButton) findViewById(R.id.hqbutton);
		hqButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Toggles the flag and then reopens the camera. openCamera releases the current
				// camera and, while the button is selected, uses the first stored preview size.
				hqButton.setSelected(!hqButton.isSelected());
				
				updateViews();
				cameraController.start();
				Analytics.getEventLogger().logEvent("ui_action", "button_press", "hq_button", null);
				if(hqButton.isSelected())
					Toast.makeText(Act_Main.this, R.string.msg_viewmaybeslow, Toast.LENGTH_SHORT).show();
			}
		});

		overlayView = findViewById(R.id.overlayView);
		
		// Blocks until the camera thread's handler exists. Rendering is put in play mode before
		// the camera opens in onResume.
		cameraController = new CameraController(this);
		gpuImage.getRenderControl().play();

		// ads stay off while a promoted app's period is running
		boolean isPromotionApp = false;
		try {
			SharedPreferences promoPrf = Act_Main.this.getSharedPreferences("promoapp", MODE_PRIVATE);
			String promoappId = promoPrf.getString("id", "");
			String promoappUrl = promoPrf.getString("checkurl", "");
			String promoappMaxDate = promoPrf.getString("maxdate", "");
			int promoappDurationSec = promoPrf.getInt("duration_sec", 0);
			// All four promotion values must be present, with a non-zero duration; the config
			// listener stores empty strings and 0 when they are absent.
			if(!TextUtils.isEmpty(promoappId) && !TextUtils.isEmpty(promoappUrl)
					&& !TextUtils.isEmpty(promoappMaxDate) && promoappDurationSec != 0) {
				// The promotion applies only if the check on the stored URL returns true.
				if(kr.co.sysavan.util.UrlChecker.check("", promoappUrl)) {
					// maxdate is parsed as yyyyMMddHHmmss in the device's default time zone; a
					// parse failure lands in the catch and leaves ads decided as if no promotion
					// were running.
					SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
					Date maxDate = fmt.parse(promoappMaxDate);
					long currDate = new Date().getTime();
					// The first time a promo id is seen the lookup returns "now" as its default,
					// which is then stored. Later launches keep that first time, so the duration
					// counts from the first sighting.
					long start = promoPrf.getLong("time_" + promoappId, currDate);
					if(start == currDate) {
						SharedPreferences.Editor edit = promoPrf.edit();
						edit.putLong("time_" + promoappId, currDate);
						edit.commit();
					}
					Log.d(TAG, "time " + currDate + " " + maxDate.getTime());
					// Both limits must hold: with a duration of 3600 s and a start of S ms, ads
					// stay off until S + 3,600,000 ms, and never past maxdate.
					if(currDate < maxDate.getTime() && currDate < start + promoappDurationSec * 1000) { 
						isPromotionApp = true;
					}
				}
			}
		} catch (Exception e) {
			Logger.e(TAG, "", e);
		}

		// Ads are disabled only when purchases are enabled and the call on the given string
		// returns true.
		AppConfig.adsDisabled = AppConfig.purchaseEnabled 
			 && d.a().f("com.ixdedex.handmirror.noad");
		// showAds gates the ad layout below and the banner in showAd.
		AppConfig.showAds = 
			!isPromotionApp && !AppConfig.adsDisabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;

		// The ad layout is set up and the ad loaded only when showAds is true; the banner itself
		// waits for the SDK in showAd.
		if(AppConfig.showAds) {
			RelativeLayout adLayout = (RelativeLayout) findViewById(R.id.layout_adlayout);
			setupAdLayout(adLayout, false, null);
			getAdHelper().loadAd();
		}

		errorText = (TextView) findViewById(R.id.textview_error);
		saveButton = (ImageButton) findViewById(R.id.saveButton);
		saveButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Analytics.getEventLogger().logEvent("ui_action", "button_press", "save_button", null);
				// Storage permission is checked at each tap; when it is missing, the save
				// continues in onRequestPermissionsResult once the permission is granted.
				if(ContextCompat.checkSelfPermission(
									Act_Main.this, "android.permission.WRITE_EXTERNAL_STORAGE") 
									== PackageManager.PERMISSION_GRANTED) {
					saveScreenshot();
				} else {
					ActivityCompat.requestPermissions(
						Act_Main.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, 
						REQUEST_STORAGE);
				}
			}
		});
		
		pauseIcon = findViewById(R.id.icon_pause);
		playIcon = findViewById(R.id.icon_play);
		
		// Runs last, after every view lookup, because onReady calls showAd, which searches for the
		// banner layout.
		initSdk();
	}

	void showCameraError(boolean show) {
		final boolean _show = show;

		// Posted to the UI thread because openCamera calls this from the camera thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(_show) {
					errorText.setVisibility(View.VISIBLE);
					contentLayout.setVisibility(View.INVISIBLE);
				} else {
					errorText.setVisibility(View.INVISIBLE);
					contentLayout.setVisibility(View.VISIBLE);
				}
			}
		});
	}
		
	//===================================================

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Ends the camera looper thread once the release that onPause posted has run.
		cameraController.handler.getLooper().quitSafely();
		super.onDestroy();
	}
	
	//===================================================
	
	void updateViews() {
		// The HQ button shows only when the selected preview-size index is non-zero. Index 0 hides
		// it and clears its selection; an index past the stored list leaves it unchanged.
		ArrayList<Act_Settings.PreviewSize> previewSizes = 
				Act_Settings.loadPreviewSizes(this);
		int idx = Act_Settings.getPreviewSizeIndex(this);
		
		if(idx < previewSizes.size()) {
			if(idx != 0) {
				hqButton.setVisibility(View.VISIBLE);
				hqButton.setImageResource(hqButton.isSelected()? 
						R.drawable.hqbutton_on: R.drawable.hqbutton_off);
			} else {
				hqButton.setVisibility(View.INVISIBLE);
				hqButton.setSelected(false);
			}
		}
		playButton.setImageResource(gpuImage.getRenderControl().isPlaying()?
			R.drawable.playbutton_on: R.drawable.playbutton_off);
		
		lightButton.setImageResource(lightButton.isSelected()? 
			R.drawable.laserbutton_on: R.drawable.laserbutton_off);
		
		ViewGroup.LayoutParams lp = cameraView.getLayoutParams();
		// When the preview has no layout params yet, the overlay and sizing steps are skipped
		// until a later call.
		if(lp == null)
			return;
		
		overlayView.setVisibility(lightButton.isSelected()? View.VISIBLE: View.INVISIBLE);
		
		// With the light on, each side scales by 100 minus the backlight size: a size of 20 turns
		// a 1080x1920 window into an 864x1536 preview. Multiplying before dividing keeps integer
		// precision.
		int backlight = 100 - Act_Settings.getBackLightSize(this);
		lp.width  = getWindow().getDecorView().getWidth()  * 
					(lightButton.isSelected()? backlight: 100) / 100;
		lp.height = getWindow().getDecorView().getHeight() * 
					(lightButton.isSelected()? backlight: 100) / 100;
		cameraView.setLayoutParams(lp);
	}

	//===================================================

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Recomputes the views here because the decor view's width and height are zero until the
		// window has been laid out.
		updateViews();
	}

	//===================================================

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) { 
			SharedPreferences prf = PreferenceManager.getDefaultSharedPreferences(this);
			boolean bRated = prf.getBoolean("rated", false);
			boolean shared = prf.getBoolean("shared", false);
			// Prompts come only when ads are not disabled and the user has not yet both rated and
			// shared.
			if(!AppConfig.adsDisabled && (!bRated || !shared)) {
				int cnt = prf.getInt("quitcnt", 0);
				// Cycle length by country: KR 5, PL and TR 9, any other country 7.
				int QuitCycle = 5;
				try {
					String areaCode = Locale.getDefault().getCountry();
					Logger.d(TAG, "Country = " + areaCode);
					if("KR".equalsIgnoreCase(areaCode))
						QuitCycle = 5;
					else if("PL".equalsIgnoreCase(areaCode)
							|| "TR".equalsIgnoreCase(areaCode))
						QuitCycle = 9;
					else
						QuitCycle = 7;
					Logger.d(TAG, "QuitCycle = " + QuitCycle);
				} catch (Exception e) {
				}
				// cnt is the count before this press. With a cycle of 7, the rate dialog shows at
				// 7, 21, 35 (cnt % 14 == 7) and the share dialog at 14, 28 (cnt % 14 == 0); each
				// also needs its own flag enabled and its action not yet done.
				boolean bRateShown = AppConfig.rateDialogEnabled && !bRated && cnt >= QuitCycle 
                                            && cnt % (QuitCycle * 2) == QuitCycle;
				boolean bShareShown = AppConfig.shareDialogEnabled && !shared && cnt >= QuitCycle 
                                             && cnt % (QuitCycle * 2) == 0;

				// The count is saved before any dialog opens, so a cancelled dialog still uses up
				// its turn.
				SharedPreferences.Editor edit = prf.edit();
				edit.putInt("quitcnt", cnt + 1);
				edit.commit();
				
				if(bRateShown) {
					final Intent intent = AppConfig.adIntent != null? AppConfig.adIntent.createIntent(): null; 
					AlertDialog dlg =
					new AlertDialog.Builder(this)
						.setTitle(R.string.app_name)
						.setMessage(R.string.msg_rateapp)
						.setPositiveButton(R.string.rate_ok, 
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									SharedPreferences.Editor edit = prf.edit();
									edit.putBoolean("rated", true);
									edit.commit();
									Analytics.getEventLogger().logEvent(
										"ui_action", "button_press", "rate_ok_button", null);
									// Launches the rate intent built from adIntent and then
									// finishes; pressing "later" or cancelling finishes without
									// marking the app as rated.
									startActivity(intent);
									Act_Main.this.finish();
								}
							})
						.setNegativeButton(R.string.later, 
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Analytics.getEventLogger().logEvent(
										"ui_action", "button_press", "rate_later_button", null);
									Act_Main.this.finish();
								}
							}).create();
					dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							Analytics.getEventLogger().logEvent(
								"ui_action", "button_press", "rate_cancel_button", null);
							Act_Main.this.finish();
						}
					});
					dlg.show();
					// Consumed here so the activity stays open until the user acts on the dialog.
					return true;
				} else if(bShareShown) {
					AlertDialog dlg = 
					new AlertDialog.Builder(this)
						.setTitle(R.string.app_name)
						.setMessage(R.string.dlg_share_msg)
						.setPositiveButton(R.string.dlg_share_share, 
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Analytics.getEventLogger().logEvent(
										"ui_action", "button_press", "sharedlg_ok_button", null);
									// shareApp finishes the activity through its runnable whether
									// or not a share target was launched.
									shareApp(Act_Main.this, new Runnable() {
										@Override
										public void run() {
											Act_Main.this.finish();
										}
									});
								}
							})
						.setNegativeButton(R.string.later, 
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Analytics.getEventLogger().logEvent(
										"ui_action", "button_press", "sharedlg_later_button", null);
									Act_Main.this.finish();
								}
							}).create();
					dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							Analytics.getEventLogger().logEvent(
								"ui_action", "button_press", "sharedlg_cancel_button", null);
							Act_Main.this.finish();
						}
					});
					dlg.show();
					return true;
				}
			}
			// With no dialog due, back finishes at once.
			finish();	
			return true;
		}
		else if(keyCode == KeyEvent.KEYCODE_MENU) {
			// Opened without a result, so returning from settings this way does not restart the
			// activity; the key then falls through to super.
			startActivity(new Intent(this, Act_Settings.class));
			Analytics.getEventLogger().logEvent("ui_action", "button_press", "setting_button", null);
		}
		return super.onKeyUp(keyCode, event);
	}
	
	//===================================================

	@Override
	protected void onPause() {
		// Posts the release to the camera thread; onDestroy's quitSafely lets that posted release
		// run before the looper ends.
		cameraController.stop();
		super.onPause();
	}
	
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] ret) {
		super.onRequestPermissionsResult(requestCode, permissions, ret);
		if(requestCode == REQUEST_CAMERA) {
			// The camera is started before the grant is checked. On a denial, a dialog that cannot
			// be cancelled finishes the activity when closed.
			cameraController.start();
			if(ret.length == 0 || ret[0] != PackageManager.PERMISSION_GRANTED) {
				new AlertDialog.Builder(this).setMessage(R.string.permission_cameranotallowed)
				.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).setCancelable(false).create().show();
			}
		} else if(requestCode == REQUEST_STORAGE) {
			// On a grant the pending save runs; otherwise a dialog offers this app's details page
			// in system settings.
			if(ret.length > 0 && ret[0] == PackageManager.PERMISSION_GRANTED) {
				saveScreenshot();				
			} else {
				new AlertDialog.Builder(this).setMessage(R.string.permission_storagenotallowed)
					.setPositiveButton(R.string.permission_gotosetting, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
									Uri.fromParts("package", getPackageName(), null)));
						}
					}).create().show();
			}
		}
	}

	/**
	 * Stops the permission prompt from repeating on every resume in this instance, since the
	 * permission dialog itself pauses and resumes the activity.
	 */
	boolean cameraPermissionRequested = false;
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// With permission already held, each resume reopens the camera that onPause released.
		if(ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
			cameraController.start();
		} else if(!cameraPermissionRequested) {
			cameraPermissionRequested = true;
			ActivityCompat.requestPermissions(this, new String[] { "android.permission.CAMERA" }, REQUEST_CAMERA);
		}
		Analytics.trackScreen("Act_Main");
	}


	/**
	 * Every Camera call runs on cameraThread. Each public method checks isCameraThread and, when
	 * called from another thread, reposts itself to the handler, so calls run in the order they
	 * were posted.
	 */
	private class CameraController {
		private Thread cameraThread;
		private CameraHelper cameraProvider;
		private Handler handler;
		private Camera camera;
		private int cameraId;
		private int minExposure = 0, maxExposure = 0;

		public CameraController(Context context) {
			cameraProvider = new CameraHelper(context);
			// The latch holds the constructor until the new thread has prepared its looper and
			// assigned handler, so handler is set once construction returns normally.
			final CountDownLatch ready = new CountDownLatch(1);
			// camera work runs on its own looper thread
			cameraThread = new Thread() {
				@Override
				public void run() {
					Looper.prepare();
					handler = new Handler();
					ready.countDown();
					Looper.loop();
				}
			};
			// Daemon, so the looper, which quits only in onDestroy, does not keep the process alive.
			cameraThread.setDaemon(true);
			cameraThread.start();
			try {
				ready.await();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		private void openCamera(final int id) {
			// Reopening first releases any camera already held; cameraId records which camera is
			// now in use.
			if (isCameraThread()) {
				if (camera != null) {
					releaseCamera();
				}
				cameraId = id;

				try {
					camera = cameraProvider.openCamera(cameraId);
					// The error is hidden first; a null camera then throws, which shows the error
					// again and returns, leaving camera null.
					showCameraError(false);
					if(camera == null)
						throw new RuntimeException("camerainstance null");
				} catch(RuntimeException e) {
					showCameraError(true);
					return;
				}

				Camera.Parameters parameters = camera.getParameters();
				Act_Settings.PreviewSize previewSize = Act_Settings.selectPreviewSize(Act_Main.this, parameters);
				// While HQ is selected, the first stored preview size replaces the one chosen by
				// selectPreviewSize.
				if(hqButton != null && hqButton.isSelected()) {
					ArrayList<Act_Settings.PreviewSize> sizes = Act_Settings.loadPreviewSizes(Act_Main.this);
					previewSize = sizes.get(0);
				}
				parameters.setPreviewSize(previewSize.width, previewSize.height);
				Logger.i(TAG, "setting size = " + previewSize.width + " " + previewSize.height);
                exposureFilter = new GPUImageBrightnessFilter();
                parameters.setPreviewFormat(ImageFormat.NV21);

				try {
					// Some devices throw here; the fields then keep their previous values, which
					// are 0 at first, and applyExposure falls back to the filter alone.
					minExposure = parameters.getMinExposureCompensation();
					maxExposure = parameters.getMaxExposureCompensation();
				} catch (Throwable t) {
				}
				Logger.i(TAG, "ExposureCompensation = " + minExposure + " " + maxExposure);
				{
					// Keeps a range only if its minimum is no higher and its maximum strictly
					// higher than the best so far. For 15000-30000, 30000-30000 and 7000-30000 the
					// result is 15000-30000, because the third range's maximum is not above 30000.
					int fpsMin = 1000000, fpsMax = 0;
					for (int[] range : parameters.getSupportedPreviewFpsRange()) {
						Logger.i(TAG, "supported preview fps range : " + range[0] + " - " + range[1]);
						if (range[0] <= fpsMin && range[1] > fpsMax) {
							fpsMin = range[0];
							fpsMax = range[1];
						}
					}
					int[] previousRange = new int[2];
					parameters.getPreviewFpsRange(previousRange);
					Logger.i(TAG, "current preview fps range : " + previousRange[0] + " - " + previousRange[1]);
					Logger.i(TAG, "new preview fps range : " + fpsMin + " - " + fpsMax);
					parameters.setPreviewFpsRange(fpsMin, fpsMax);
				}
				
				gpuImage.setFilter(exposureFilter);
				
				// Applied twice: first without exposure, so size, format and fps take effect even
				// if the exposure step fails, then again with exposure. Failures are ignored and
				// the camera keeps whatever it accepted.
				try {
					camera.setParameters(parameters);
				} catch (Exception e) {}
				
				try {
					applyExposure(parameters);
					camera.setParameters(parameters);
				} catch (Exception e) {}

				int deviceOrientation = cameraProvider.getDisplayOrientation(Act_Main.this, cameraId);
				CameraHelper.CameraInfoHolder cameraInfo = new CameraHelper.CameraInfoHolder();
				cameraProvider.getCameraInfo(cameraId, cameraInfo);
				// Front-facing cameras are flipped horizontally so the preview behaves like a
				// mirror.
				boolean flipHorizontal = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
				gpuImage.setUpCamera(camera, deviceOrientation, flipHorizontal, false);
			} else {
				// Called from another thread, this reposts itself with the same id to the camera
				// thread.
				handler.post(new Runnable() { public void run() { openCamera(id); } });
			}
		}
		
		/**
		 * Splits brightness between camera compensation and the filter. Within ±0.4 only
		 * compensation moves; beyond that compensation is clamped and the filter adds the rest.
		 * With a range of -12..12: 0.2 gives 6 and filter 0; 0.6 gives min(12, 18) = 12 and filter
		 * (0.2 / 0.6) * 0.5 ≈ 0.167; -0.6 gives -12 and filter ≈ -0.167.
		 */
		private boolean applyExposure(Camera.Parameters parameters) {
			if(!isCameraThread())
				throw new IllegalStateException("bug!");
			boolean applied = false;
			float floatExp = 0.0f;
			// If either bound is 0, the camera is left alone and the filter carries it all: 0.5
			// gives 0.5 * 1.1 / 0.5 = 1.1, then 0.55 for the filter. The method returns false, so
			// updateExposure skips setParameters.
			if(minExposure != 0 && maxExposure != 0) {
				int intExp = 0;
				if(brightness > 0.01f) {
					intExp = Math.max(minExposure, Math.min(maxExposure, (int) (maxExposure * brightness / 0.4f)));
					if(brightness > 0.4f)
						floatExp = (brightness - 0.4f) / 0.6f; 
				} else {
					// Brightness at 0.01 or below, 0 included, takes this branch; 0 gives an
					// exposure of 0.
					intExp = Math.min(maxExposure, Math.max(minExposure, (int) (-minExposure * brightness / 0.4f)));
					if(brightness < -0.4f)
						floatExp = (brightness + 0.4f) / 0.6f;
				}
				Logger.i(TAG, "IntExposure = " + intExp);
				try {
					parameters.setExposureCompensation(intExp);
				} catch (Throwable t) {}
				applied = true;
			} else {
				floatExp = brightness * 1.1f / 0.5f;
			}
			if(exposureFilter != null) {
				// The filter always receives half of the computed value.
				float f = floatExp * 0.5f; 
				exposureFilter.setValue(f);
			}
			return applied;
		}

		/**
		 * A single runnable is reused for every off-thread exposure update instead of creating one
		 * each time.
		 */
		private Runnable updateRunnable = new Runnable() { public void run() {
				updateExposure(); } };
				
		private boolean isCameraThread() {
			return Thread.currentThread().equals(cameraThread);
		}

		private void releaseCamera() {
			// Clears the frame callback and stops the preview before releasing, then nulls camera;
			// with no camera held this does nothing.
			if (isCameraThread()) {
				if (camera != null) {
					camera.setPreviewCallbackWithBuffer(null);
					camera.stopPreview();
					camera.release();
					camera = null;
				}
			} else {
				handler.post(new Runnable() { public void run() { releaseCamera(); } });
			}
		}

		public void start() {
			// Always opens the front camera id that the helper reports, reopening it if one is
			// already open.
			openCamera(cameraProvider.getFrontCameraId());
		}

		public void stop() {
			releaseCamera();
		}

		public void updateExposure() {
			if (isCameraThread()) {
				// Reads the camera's current parameters, writes them back only when compensation
				// was applied, and always requests a render so a filter-only change shows.
				if (camera != null) {
					Camera.Parameters parameters = camera.getParameters();
					if(applyExposure(parameters)) {
						try { camera.setParameters(parameters); } catch (Exception e) {}
					}
					gpuImage.requestRender(); 
				}
			} else {
				handler.post(updateRunnable);
			}
		}
	}

}
