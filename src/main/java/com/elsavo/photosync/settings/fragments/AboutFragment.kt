/*
 * Builds the About settings screen from three rows: an app info row, a row that pushes the legal
 * and privacy screen, and a row that opens an email app with a prefilled feedback message.
 * onCreate calls createPreferenceHierarchy, which creates a PreferenceScreen into the inherited
 * root field and fills it through addEntries. Nothing is built while no activity is attached. The
 * action bar title is set in onResume, and again in backStackChanged whenever this fragment is on
 * top.
 */
package com.elsavo.photosync.settings.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.preference.PreferenceScreen
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.CustomSettingsActivity
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.views.CustomAppInfoPreference
import com.elsavo.photosync.settings.views.CustomPreference
import org.apache.log4j.Logger

class AboutFragment : PhotoSyncPreferenceFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no activity attached, createPreferenceHierarchy leaves root untouched, so whatever
        // root held before is assigned here.
        preferenceScreen = createPreferenceHierarchy()
    }

    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        activity?.let {
            root = preferenceManager.createPreferenceScreen(it)
            root?.let {
                addEntries(it)
            }
        }
        return root
    }

    /**
     * Clearing first means a second call rebuilds the three rows instead of appending duplicates.
     */
    override fun addEntries(screen: PreferenceScreen) {
        activity?.let { activity ->
            screen.removeAll()

            screen.addPreference(CustomAppInfoPreference(activity))

            val legalAndPrivacy = CustomPreference(activity).also {
                it.setHasChildren(true)
                it.key = "pref_key_legal_privacy"
                it.setTitle(R.string.legal_and_privacy)
                // The cast expects the host to be CustomSettingsActivity. A NullPointerException
                // raised while pushing is logged instead of escaping the click handler.
                it.setOnClickListener {
                    try {
                        val settingsActivity = activity as CustomSettingsActivity
                        settingsActivity.pushPreferenceFragmentWithClassname(AboutLegalPrivacyFragment::class.java.name, null)
                    } catch (e: NullPointerException) {
                        Logger.getLogger(ServiceSettingsFragment.TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, "Cannot open fragment AboutLegalPrivacyFragment: "))
                    }
                }
            }
            screen.addPreference(legalAndPrivacy)

            val contactUs = CustomPreference(activity).also {
                it.setHasChildren(true)
                it.key = "pref_key_contact_us"
                it.setTitle(R.string.contact_us)
                it.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        // ACTION_SENDTO with a bare mailto: URI limits handlers to email apps; the
                        // address, subject and body travel as extras. feedback_body must take four
                        // format arguments in this order: app version, mail info, app name and
                        // level, support ID.
                        val intent = Intent(Intent.ACTION_SENDTO).also {
                            it.data = Uri.parse("mailto:")
                            it.putExtra(Intent.EXTRA_EMAIL, arrayOf(PhotoSyncPrefs.supportMail))
                            it.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.feedback))
                            val body = String.format(resourceTranslation(R.string.feedback_body), PhotoSyncApp.appVersionString, PhotoSyncApp.mailInfoString, PhotoSyncPrefs.appNameAndLevel(), PhotoSyncPrefs.supportID())
                            it.putExtra(Intent.EXTRA_TEXT, body)
                        }
                        // On a device with no email app, startActivity would throw. This branch
                        // shows an error dialog instead, with cancel as its positive button text.
                        if (intent.resolveActivity(PhotoSyncApp.packageManager) != null) {
                            startActivity(intent)
                        } else {
                            val bundle = Bundle()
                            bundle.putString("ttitle", resourceTranslation(R.string.error))
                            bundle.putString("tmessage", resourceTranslation(R.string.error_no_email_intent))
                            bundle.putString("tpositive", resourceTranslation(R.string.cancel))
                            bundle.putInt("dialogtype", 2)
                            this@AboutFragment.activity?.startAlertDialogFor(emptyResultContract, bundle)
                        }
                    }
                })
            }
            screen.addPreference(contactUs)
        }
    }

    private fun callOnResume() {
        setActionBar(String.format(resourceTranslation(R.string.about_contact), PhotoSyncPrefs.appName()), true, false)
    }

    /**
     * Re-applies the title whenever the back stack changes and this fragment ends up on top, for
     * example after the legal screen it pushed is popped.
     */
    override fun backStackChanged() {
        super.backStackChanged()
        if (onTopOfStack) {
            callOnResume()
        }
    }

    override fun onResume() {
        super.onResume()
        callOnResume()
    }

    companion object {
        val TAG = "AboutFragment"
    }
}
