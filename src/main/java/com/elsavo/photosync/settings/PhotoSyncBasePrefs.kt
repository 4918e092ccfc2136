/*
 * Supplies default store, app and feature settings that subclasses may override, since every
 * member is open.
 */
package com.elsavo.photosync.settings

open class PhotoSyncBasePrefs {

    open val STORE_NONE = "None"
    open val STORE_PLAYSTORE = "Google Play"
    open val APP_NAME = "PhotoSync"
    open val SUPPORT_MAIL = "support@mailhost.example"

    /**
     * Defaults to the Play Store name and can be reassigned at run time.
     */
    open var forceStore = STORE_PLAYSTORE
    open val isNotForPlayStore: Boolean
        get() = false
    open val debugMode: Int
        get() {
            return 0
        }
    /**
     * False with premium; otherwise true unless the pref_key_50_beta preference is set, which
     * defaults to false.
     */
    open val isRelease40: Boolean
        get() {
            if (PhotoSyncPrefs.billingHelper().hasPremium) return false

            return !PhotoSyncPrefs.getBoolPreference("pref_key_50_beta", false)

        }
    open fun useFlavorSettings(): Boolean {
            return false
        }
    open fun hasAutoTransferSupport(): Boolean {
            // Like hasNASSupport, hasPhotoServiceSupport and hasCompleteSupport, returns the
            // pref_key_50_beta preference (default false), so all four switch on together.
            if (PhotoSyncPrefs.getBoolPreference("pref_key_50_beta", false)) {
                return true
            } else {
                return false
            }
        }
    open fun hasNASSupport(): Boolean {
            if (PhotoSyncPrefs.getBoolPreference("pref_key_50_beta", false)) {
                return true
            } else {
                return false
            }
        }
    open fun hasAdvertising(): Boolean {
            // The inverse of that preference: advertising is on unless the preference is set.
            if (PhotoSyncPrefs.getBoolPreference("pref_key_50_beta", false)) {
                return false
            } else {
                return true
            }
        }
    open fun hasPhotoServiceSupport(): Boolean {
            if (PhotoSyncPrefs.getBoolPreference("pref_key_50_beta", false)) {
                return true
            } else {
                return false
            }
        }
    open fun hasCompleteSupport(): Boolean {
            if (PhotoSyncPrefs.getBoolPreference("pref_key_50_beta", false)) {
                return true
            } else {
                return false
            }
        }

}
