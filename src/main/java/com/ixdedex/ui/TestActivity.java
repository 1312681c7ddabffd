/*
 * Initializes ResourceLoader with the application context, then shows the test layout.
 */
package com.ixdedex.ui;

import android.app.Activity;
import android.os.Bundle;

import com.ixdedex.halib.img.loaders.ResourceLoader;

public class TestActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ResourceLoader.initialize(getApplicationContext());
		setContentView(R.Layout.ixdedex_test_activity);
	}
}
