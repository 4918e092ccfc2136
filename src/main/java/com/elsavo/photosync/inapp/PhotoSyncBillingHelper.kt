/*
 * Works out which paid features the user holds and turns them into a display label, on top of the
 * entitlement checks inherited from RevenueCatBillingHelper. Each has* getter first reads the
 * boolean preference "pref_key_50_beta" and returns true when it is set. Otherwise it defers to
 * the superclass, except hasPro and hasPremiumCross, which have no superclass fallback.
 * featureLevel reads these overridden getters, so the same preference drives both the individual
 * checks and the label.
 */
package com.elsavo.photosync.inapp

import android.content.Context
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.settings.PhotoSyncPrefs

class PhotoSyncBillingHelper (c: Context, listener: BillingHelperInitializationListener) :
    RevenueCatBillingHelper(c, listener) {

    /**
     * Checks run from broadest to narrowest and the first match wins: the preference gives the
     * premium-cross label, then premium, then the bundle label. Otherwise the NAS, photo-service
     * and autotransfer labels that apply are joined with " + " in that fixed order, falling back
     * to the free label.
     */
    override val featureLevel: String
        get() {
            if (PhotoSyncPrefs.getBoolPreference("pref_key_50_beta", false)) {
                return PhotoSyncApp.getString(R.string.feature_level_premium_cross)
            }

            if (hasPremium) {
                return PhotoSyncApp.getString(R.string.feature_level_premium)
            }

            if (hasBundleSupport) {
                return resourceTranslation(R.string.sku_complete)
            }

            // For example, with NAS and autotransfer but no photo services, this yields the NAS
            // label, " + ", then the autotransfer label.
            if (hasNASSupport) {
                return if (hasPhotoServiceSupport) {
                    if (hasAutotransferSupport) {
                        String.format("%s + %s + %s", PhotoSyncApp.getString(R.string.feature_level_nas), PhotoSyncApp.getString(
                            R.string.feature_level_photoservices), PhotoSyncApp.getString(R.string.feature_level_autotransfer))
                    } else String.format("%s + %s", PhotoSyncApp.getString(R.string.feature_level_nas), PhotoSyncApp.getString(
                        R.string.feature_level_photoservices))
                } else {
                    if (hasAutotransferSupport) {
                        String.format("%s + %s", PhotoSyncApp.getString(R.string.feature_level_nas), PhotoSyncApp.getString(
                            R.string.feature_level_autotransfer))
                    } else PhotoSyncApp.getString(R.string.feature_level_nas)
                }
            } else if (hasPhotoServiceSupport) {
                if (hasAutotransferSupport) {
                    return String.format("%s + %s", PhotoSyncApp.getString(R.string.feature_level_photoservices), PhotoSyncApp.getString(
                        R.string.feature_level_autotransfer))
                }
                return PhotoSyncApp.getString(R.string.feature_level_photoservices)
            }

            return if (hasAutotransferSupport) {
                PhotoSyncApp.getString(R.string.feature_level_autotransfer)
            } else PhotoSyncApp.getString(R.string.feature_level_free)

        }

    /**
     * Without the preference this is false; purchases never enable it here.
     */
    override val hasPro: Boolean
        get() {

            if (PhotoSyncPrefs.getBoolPreference("pref_key_50_beta", false)) {
                return true
            }

            return false
        }

    /**
     * The preference is checked before the purchase-based result from the superclass is consulted.
     */
    override val hasPremium: Boolean
        get() {

            if (PhotoSyncPrefs.getBoolPreference("pref_key_50_beta", false)) {
                return true
            }

            return super.hasPremium
        }

    /**
     * Like hasPro, only the preference can make this true.
     */
    override val hasPremiumCross: Boolean
        get() {

            if (PhotoSyncPrefs.getBoolPreference("pref_key_50_beta", false)) {
                return true
            }

            return false
        }

    override val hasAutotransferSupport: Boolean
        get() {

            if (PhotoSyncPrefs.getBoolPreference("pref_key_50_beta", false)) {
                return true
            }

            return super.hasAutotransferSupport
        }

    override val hasNASSupport: Boolean
        get() {

            if (PhotoSyncPrefs.getBoolPreference("pref_key_50_beta", false)) {
                return true
            }

            return super.hasNASSupport
        }

    override val hasBundleSupport: Boolean
        get() {

            if (PhotoSyncPrefs.getBoolPreference("pref_key_50_beta", false)) {
                return true
            }

            return super.hasBundleSupport
        }

    override val hasPhotoServiceSupport: Boolean
        get() {

            if (PhotoSyncPrefs.getBoolPreference("pref_key_50_beta", false)) {
                return true
            }

            return super.hasPhotoServiceSupport
        }

    override val hasAdFree: Boolean
        get() {

            if (PhotoSyncPrefs.getBoolPreference("pref_key_50_beta", false)) {
                return true
            }

            return super.hasAdFree
        }


}
