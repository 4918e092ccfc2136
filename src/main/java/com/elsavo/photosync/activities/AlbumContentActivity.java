/*
 * Starts the start-screen activity under theme style 0. The theme is set before super.onCreate so
 * that it applies when the inherited setup inflates views.
 */
package com.elsavo.photosync.activities;

import android.os.Bundle;

import com.elsavo.photosync.PhotoSyncApp;

public class AlbumContentActivity extends StartScreenActivity {
    public static final String TAG = AlbumContentActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(PhotoSyncApp.getApp().getThemeStyle(0));        
        super.onCreate(savedInstanceState);
    }
}
