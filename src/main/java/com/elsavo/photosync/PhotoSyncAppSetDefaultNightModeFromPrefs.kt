package com.elsavo.photosync

import androidx.appcompat.app.AppCompatDelegate

import com.elsavo.photosync.settings.PhotoSyncPrefs

// Applies the theme preference as the default night mode and records whether it changed
internal fun photoSyncAppSetDefaultNightModeFromPrefs() {
    // Theme values other than 0, 1 and 2 match no branch, leaving both the night mode and
    // themeIsChanging as they were.
    when (PhotoSyncPrefs.getTheme() ) {
        // Each branch reads the current mode before setting it; after setDefaultNightMode the
        // comparison would always find no change.
        PhotoSyncApp.THEME_DARK -> { // dark theme
            // Check if current night mode = dark theme (2)
            if (AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_YES ) {
                PhotoSyncApp.themeIsChanging = true
            } else {
                PhotoSyncApp.themeIsChanging = false
            }
            // Set dark night mode
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        }
        PhotoSyncApp.THEME_LIGHT -> { // light theme
            // Check if current night mode = light theme (1)
            if (AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_NO ) {
                PhotoSyncApp.themeIsChanging = true
            } else {
                PhotoSyncApp.themeIsChanging = false
            }
            // Set light night mode
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }
        // Preference numbers differ from night mode values: theme 2 maps to -1, theme 0 to 2,
        // theme 1 to 1.
        PhotoSyncApp.THEME_DEFAULT -> { // system theme
            // Check if current night mode = system theme (-1)
            if (AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM ) {
                PhotoSyncApp.themeIsChanging = true
            } else {
                PhotoSyncApp.themeIsChanging = false
            }
            // Set system night mode
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        }
    }
}
