package com.elsavo.photosync

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate

import com.elsavo.photosync.settings.PhotoSyncPrefs

// Applies the theme preference as the local night mode of the given activity
internal fun photoSyncAppSetLocalNightModeFromPrefs(activity: AppCompatActivity) {
    // This overrides the default night mode for this activity only. An unknown theme value leaves
    // the activity's local mode unchanged.
    when (PhotoSyncPrefs.getTheme()) {
        // Unlike the default night mode path, themeIsChanging is never updated here.
        PhotoSyncApp.THEME_DARK -> {
            // Dark theme
            // Set the local night mode to follow the dark theme
            activity.delegate.setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        }
        PhotoSyncApp.THEME_LIGHT -> {
            // Light theme
            // Set the local night mode to follow the light theme
            activity.delegate.setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }
        PhotoSyncApp.THEME_DEFAULT -> {
            // System theme
            // Set the local night mode to follow the system auto theme
            activity.delegate.setLocalNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        }
    }
}
