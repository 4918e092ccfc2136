/*
 * Opens the rating URL from PhotoSyncPrefs with an ACTION_VIEW intent and finishes at once, so
 * this activity never shows its own screen.
 */
package com.elsavo.photosync.activities;

import android.content.Intent;
import android.os.Bundle;

import com.elsavo.photosync.settings.PhotoSyncPrefs;

public class ReviewApp extends PhotoSyncActivity {
	
	public void onCreate(Bundle savedInstanceState)
	    { 
		super.onCreate(savedInstanceState);
		this.reviewApp();
	}
	
	public void reviewApp() {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, PhotoSyncPrefs.getInstance().getRatingURL());
		startActivity(browserIntent);
		this.finish();
	}
}
