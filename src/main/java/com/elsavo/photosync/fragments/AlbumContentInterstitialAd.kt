/*
 * Shows an interstitial ad on the attached activity, only when advertising is enabled and the
 * preferences say it is interstitial time.
 */
package com.elsavo.photosync.fragments

import androidx.fragment.app.FragmentActivity

import com.elsavo.photosync.PlayServicesHelper
import com.elsavo.photosync.settings.PhotoSyncPrefs

class AlbumContentInterstitialAd(private val attachedActivity: FragmentActivity) {

    fun showInterstitialIfDue() {
        // Because && short-circuits, isInterstitialTime is not called while advertising is off.
        if (PhotoSyncPrefs.hasAdvertising() && PhotoSyncPrefs.isInterstitialTime()) {
            PlayServicesHelper.showIntersticialAd(this.attachedActivity)
        }
    }

}
