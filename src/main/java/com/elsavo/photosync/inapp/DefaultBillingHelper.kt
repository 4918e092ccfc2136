/*
 * Answers entitlement questions from stored licence preferences, active trials and installed
 * add-on packages instead of from a store. Construction starts loadJSON, which fills the promo
 * fields later from a network callback. Until that callback succeeds, readers see false and a
 * default PlusToPremiumPromo. Each add-on getter checks hasBundleSupport first, then a trial for
 * its package name, then isAddOnInstalled. isAddOnInstalled compares SHA-1 fingerprints of the
 * first signing certificate of this app and of the add-on. featureLevel combines these getters
 * into a display label.
 */
package com.elsavo.photosync.inapp

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Build

import com.elsavo.extensions.getPackageInfoCompat
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.settings.PhotoSyncPrefs

import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale

import kotlinx.coroutines.launch

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

// In-app purchases are no-ops here; features come from VPP licenses,
// active trials or installed add-on apps signed with the same key.
open class DefaultBillingHelper(c: Context, listener: BillingHelperInitializationListener) : BillingHelper(c, listener) {

    companion object {
        val TAG: String = javaClass.simpleName
    }

    override var jsonLoaded = false
    override var onboardingPromo: Boolean = false
    override var legacyToPremiumPromo: Boolean = false
    override var plusToPremiumPromo: PlusToPremiumPromo = PlusToPremiumPromo()

    init {
         // This block runs after the property initializers above, so jsonLoaded has just been set
         // to false and the fetch starts each time the object is built.
         if (!jsonLoaded) {
            loadJSON()
        }
    }

    override fun loadJSON() {
        networkScope.launch {
            val request =
                Request.Builder().url("https://download.vendor.example/json/config_android.json")
                    .build()
            val client = OkHttpClient()

            // enqueue returns at once and runs the callback on OkHttp's own thread, so the promo
            // fields are assigned off the main thread, at some later time.
            client.newCall(request).enqueue(object : Callback {
                // A network failure is ignored, so the promo fields keep their defaults and
                // jsonLoaded stays false.
                override fun onFailure(call: Call, e: IOException) {
                }

                override fun onResponse(call: Call, response: Response) {
                    response.body?.let { responseBody ->
                        val jsonResponse = responseBody.string()

                        // Body text that is not valid JSON becomes an empty object, so the first
                        // getBoolean below throws and nothing is assigned.
                        val jsonObject = try {
                            JSONObject(jsonResponse)
                        } catch (e: JSONException) {
                            JSONObject()
                        }

                        // Missing or malformed keys leave the current values in place
                        try {
                            // Keys are read in order. If a later key fails, the values already
                            // assigned stay assigned. jsonLoaded becomes true only when all three
                            // succeed.
                            onboardingPromo = jsonObject.getBoolean("onboardingPromo")
                            legacyToPremiumPromo = jsonObject.getBoolean("legacyToPremiumPromo")

                            val plusToPremiumPromO = jsonObject.getJSONObject("plusToPremiumPromo")
                            plusToPremiumPromo = PlusToPremiumPromo(plusToPremiumPromO)
                            jsonLoaded = true
                        } catch (e: JSONException) {
                        }
                    }
                }
            })
        }
    }

    override fun queryInAppPurchases(listener: InAppOfferingsQueryListener) {}

    override fun queryPurchases(listener: InAppPurchasesQueryListener) {}

    override fun makePurchase(sku: SkuObject, activity: Activity) {}

    override fun restorePurchases(listener: RestorePurchasesListener) {}

    override val hasAdFree: Boolean
        get() {
            return false
        }

    override val hasPro: Boolean
        get() {
            return false

        }

    override val hasPremium: Boolean
        get() {
            // Premium needs a VPP licence whose type is exactly "Android Premium". The comparison
            // is case-sensitive.
            return PhotoSyncPrefs.isVPPLicense && PhotoSyncPrefs.vppLicenseType == "Android Premium"
        }

    override val hasPremiumCross: Boolean
        get() {
            // The cross-platform premium variant is recognised by the licence type "premium". This
            // is distinct from "Android Premium", so at most one of these two flags can be true.
            return PhotoSyncPrefs.isVPPLicense && PhotoSyncPrefs.vppLicenseType == "premium"
        }

    override val hasSubscription: Boolean
        get() {
            return false

        }

    override val isPlusToPremiumPromoActive: Boolean
        get() = false

    override val hasAutotransferSupport: Boolean
        get() {
            // The bundle implies every add-on feature, so it short-circuits before the trial and
            // package checks.
            if (hasBundleSupport) {
                return true
            }
            if (PhotoSyncPrefs.isActiveTrial("com.elsavo.photosync.autotransfer")) {
                return true
            }
            return isAddOnInstalled("com.elsavo.photosync.autotransfer")
        }

    override val hasNASSupport: Boolean
        get() {
            if (hasBundleSupport) {
                return true
            }
            if (PhotoSyncPrefs.isActiveTrial("com.elsavo.photosync.nas")) {
                return true
            }
            return isAddOnInstalled("com.elsavo.photosync.nas")
        }

    override val hasPhotoServiceSupport: Boolean
        get() {
            if (hasBundleSupport) {
                return true
            }
            if (PhotoSyncPrefs.isActiveTrial("com.elsavo.photosync.photoservices")) {
                return true
            }
            return isAddOnInstalled("com.elsavo.photosync.photoservices")
        }

    /**
     * With a VPP licence, only the licence type decides. The full-featured add-on package is not
     * consulted, even if it is installed.
     */
    override val hasBundleSupport: Boolean
        get() {
            if (PhotoSyncPrefs.isVPPLicense) {
                return PhotoSyncPrefs.vppLicenseType == "androidbundle" || PhotoSyncPrefs.vppLicenseType == "pro Legacy"
            }
            return isAddOnInstalled("com.elsavo.photosync.fullfeatured")
        }

    override val featureLevel: String
        get() {
            // Bundle is checked first because it makes all three feature flags true. Without this
            // check the label would list the three features separately.
            if (hasBundleSupport) {
                return PhotoSyncApp.getString(R.string.feature_level_bundle)
            }
            // The order of the checks fixes the order of the labels. For example, NAS plus
            // autotransfer without photo services produces the NAS and autotransfer labels joined
            // as "NAS + autotransfer".
            if (hasNASSupport) {
                if (hasPhotoServiceSupport) {
                    if (hasAutotransferSupport) {
                        return String.format(
                            "%s + %s + %s",
                            PhotoSyncApp.getString(R.string.feature_level_nas),
                            PhotoSyncApp.getString(R.string.feature_level_photoservices),
                            PhotoSyncApp.getString(R.string.feature_level_autotransfer)
                        )
                    } else {
                        return String.format(
                            "%s + %s",
                            PhotoSyncApp.getString(R.string.feature_level_nas),
                            PhotoSyncApp.getString(R.string.feature_level_photoservices)
                        )
                    }
                } else if (hasAutotransferSupport) {
                    return String.format(
                        "%s + %s",
                        PhotoSyncApp.getString(R.string.feature_level_nas),
                        PhotoSyncApp.getString(R.string.feature_level_autotransfer)
                    )
                } else {
                    return PhotoSyncApp.getString(R.string.feature_level_nas)
                }
            } else if (hasPhotoServiceSupport) {
                if (hasAutotransferSupport) {
                    return String.format(
                        "%s + %s",
                        PhotoSyncApp.getString(R.string.feature_level_photoservices),
                        PhotoSyncApp.getString(R.string.feature_level_autotransfer)
                    )
                } else {
                    return PhotoSyncApp.getString(R.string.feature_level_photoservices)
                }
            } else if (hasAutotransferSupport) {
                return PhotoSyncApp.getString(R.string.feature_level_autotransfer)
            }
            return PhotoSyncApp.getString(R.string.feature_level_free)
        }

    /**
     * The package name passed as sku must match an installed package. Otherwise its hash is null
     * and the result is false.
     */
    protected fun isAddOnInstalled(sku: String): Boolean {
        // We get the package name of our own app
        val myPackage = PhotoSyncApp.getAppContext().packageName
        // If sha1 hashes of the signature match, we have a store compatible add-on
        val mySignatureHash = getPackageSignatureSHA1Hash(myPackage)
        val addOnSignatureHash = getPackageSignatureSHA1Hash(sku)
        // Are both signatures the same
        return try {
            // A null hash for this app gives false even if the add-on's hash is also null. This
            // prevents two failed lookups from counting as a match.
            mySignatureHash != null && mySignatureHash == addOnSignatureHash
        } catch (e: NullPointerException) {
            false
        }
    }

    private fun getPackageSignatureSHA1Hash(packageName: String): String? {
        try {
            val SIGNATURE_SHA1: String
            // From API 28 (P), signers come from SigningInfo.apkContentsSigners. Older versions
            // use the GET_SIGNATURES array. Both paths hash only the first signer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val packageInfo = PhotoSyncApp.getAppContext().packageManager.getPackageInfoCompat(
                    packageName, PackageManager.GET_SIGNING_CERTIFICATES
                )
                val signingInfo: SigningInfo? = packageInfo.signingInfo
                if (signingInfo != null) {
                    val signatures: Array<Signature>? =
                        signingInfo.apkContentsSigners
                    if (signatures != null && signatures.isNotEmpty()) {
                        SIGNATURE_SHA1 =
                            computeSHA1FingerPrint(signatures[0].toByteArray())
                        return SIGNATURE_SHA1
                    }
                }
            } else {
                val packageInfo = PhotoSyncApp.getAppContext().packageManager.getPackageInfoCompat(
                    packageName, PackageManager.GET_SIGNATURES
                )
                val signatures: Array<Signature>? = packageInfo.signatures
                if (signatures != null && signatures.isNotEmpty()) {
                    SIGNATURE_SHA1 =
                        computeSHA1FingerPrint(signatures[0].toByteArray())
                    return SIGNATURE_SHA1
                }
            }
        } catch (_: Exception) {
        }
        // Reached when there are no signers, or when any exception occurs, for example the package
        // not being installed.
        return null
    }

    private fun computeSHA1FingerPrint(certRaw: ByteArray): String {
        var shaDigest: String = ""
        try {
            val digest = MessageDigest.getInstance("SHA1")
            digest.update(certRaw)
            val sha1Digest = digest.digest()
            val len = sha1Digest.size
            for (i in 0..<len) {
                // The mask turns the signed byte into 0..255 before the hex conversion. For
                // example, byte -1 becomes 255, which becomes "ff".
                shaDigest += Integer.toString(sha1Digest[i].toInt() and 0xFF, 16)
            }
            // The hex is upper-cased with a fixed locale, so both fingerprints compared in
            // isAddOnInstalled are formatted the same way.
            return shaDigest.uppercase(Locale.GERMANY)
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }
        // Only reached when SHA1 is unavailable. It returns whatever was built, which is the
        // initial value, since the loop never ran.
        return shaDigest
    }
}
