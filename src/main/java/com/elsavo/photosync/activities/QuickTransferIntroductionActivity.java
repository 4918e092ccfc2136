/*
 * Introduces quick transfer and reports the user's choice to the caller through the activity
 * result: RESULT_OK when configureQuickTransfer is invoked, RESULT_CANCELED when the Up button is
 * pressed.
 */
package com.elsavo.photosync.activities;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;

public class QuickTransferIntroductionActivity extends PhotoSyncActivity {

	public static final int ACTIVITY_ID = 0x0977;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(PhotoSyncApp.getApp().getThemeStyle(2));
		super.onCreate(savedInstanceState);
		// Lock the orientation
		if (!PhotoSyncApp.isTablet() && PhotoSyncApp.getApp().isFullScreen(this))
		{
			// Portrait is locked only on phones shown full screen; tablets and all other cases
			// keep free rotation.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// Set the content view
		setContentView(R.layout.quick_transfer_introduction);

		Toolbar toolbar = (Toolbar) findViewById(R.id.photosync_toolbar);
		setSupportActionBar(toolbar);

		// Read back after setSupportActionBar so that it wraps the toolbar from the layout.
		ActionBar actionBar = getSupportActionBar();
		// Enable the Up button
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.quick_transfer);
	}

	/**
	 * Configure the quick transfer 
	 */
	public void configureQuickTransfer(View view){
		// Takes a View so it fits the click handler signature; the caller decides what RESULT_OK
		// leads to.
		setResult(Activity.RESULT_OK);
		finish();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) { 
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			setResult(Activity.RESULT_CANCELED);
			finish();
			return true;
		default:break;
		}
		// Items other than Up get the default handling.
		return super.onOptionsItemSelected(item);
	}
}
