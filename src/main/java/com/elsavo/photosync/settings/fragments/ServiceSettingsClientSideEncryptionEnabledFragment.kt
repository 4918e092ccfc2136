/*
 * Shows the success screen at the end of the client-side encryption setup. It inflates a custom
 * layout, tints the icon for the theme, and wires a download button that opens a download menu for
 * the service configuration held in PhotoSyncApp. The action bar has no back arrow; instead, each
 * setActionBar call adds a Done command button, which closes the setup by calling popOrClose on
 * the CustomSettingsActivity with a value that depends on the configuration's encryption type. The
 * command button is hidden when the fragment is destroyed.
 */
package com.elsavo.photosync.settings.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.setTintColor
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.CustomSettingsActivity
import com.elsavo.photosync.encryption.openDownloadMenu
import com.elsavo.photosync.encryption.usesRcloneEncryption
import com.elsavo.photosync.settings.SettingsActivity

class ServiceSettingsClientSideEncryptionEnabledFragment : CustomLayoutSettingsFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.preference_custom_client_side_encryption_enabled, container, false)

        if (view != null) {
            val contentView = view.findViewById<ConstraintLayout>(R.id.content_container)
            contentView?.setOnClickListener {
                // Capture touch events if we tapped somewhere inside the container
            }

            val configStep = arguments?.getInt("configStep", 0) ?: 0

            val icon = view.findViewById<AppCompatImageView>(R.id.icon)
            if (icon != null) {
                icon.setTintColor(PhotoSyncApp.INSTANCE.getResourceForTheme(R.color.TBClientSideEncryptionSettingsIconColorLight, R.color.TBClientSideEncryptionSettingsIconColorDark))
            }

            val button = view.findViewById<AppCompatButton>(R.id.download_button)
            button?.setBackgroundResource(PhotoSyncApp.INSTANCE.getResourceForTheme(R.drawable.preference_button_background_add_light, R.drawable.preference_button_background_add_dark))
            // The listener checks at tap time for an activity and for a current
            // settingsServiceConfiguration; if either is missing, the tap is ignored.
            button?.setOnClickListener {
                val activity = activity ?: return@setOnClickListener
                val serviceConfiguration = PhotoSyncApp.INSTANCE.settingsServiceConfiguration ?: return@setOnClickListener
                // Shadows the outer nullable button with a non-null local so it can be passed as
                // the anchor for the menu.
                val button = button ?: return@setOnClickListener
                activity.openDownloadMenu(button, serviceConfiguration, defaultScope)
            }
        }

        return view
    }

    /**
     * Every call, whether from onResume or from a back-stack change, sets the title, centers it,
     * and then re-adds the Done button through addCustomButton.
     */
    override fun setActionBar(title: String, homeAsUpEnabled: Boolean, customEnabled: Boolean) {
        val activity = activity ?: return
        fragmentTitle = title
        val actionBar = (activity as SettingsActivity).supportActionBar
        actionBar?.title = fragmentTitle
        centerTitle()
        actionBar?.setDisplayHomeAsUpEnabled(homeAsUpEnabled)
        actionBar?.setDisplayShowCustomEnabled(customEnabled)
        addCustomButton()
    }

    private fun callOnResume() {
        // homeAsUp is false and custom views are enabled, so the Done command button is the only
        // way out shown in the action bar.
        setActionBar(resourceTranslation(R.string.success), false, true)
    }

    override fun addCustomButton() {
        addSaveButton()
    }

    protected fun addSaveButton() {
        val doneTitle = resourceTranslation(R.string.done)
        addCommandButtonWithTitle(doneTitle, View.OnClickListener {
            val activity = activity ?: return@OnClickListener
            val serviceConfiguration = PhotoSyncApp.INSTANCE.settingsServiceConfiguration
            if (serviceConfiguration != null) {
                // Example: an rclone-based configuration calls popOrClose(5), and any other type
                // calls popOrClose(4); a missing configuration also takes the value 5.
                if (serviceConfiguration.usesRcloneEncryption()) {
                    (activity as CustomSettingsActivity).popOrClose(5)
                } else {
                    (activity as CustomSettingsActivity).popOrClose(4)
                }
            } else {
                (activity as CustomSettingsActivity).popOrClose(5)
            }
        })
        // Makes the Done button visible after it has been added; onDestroy hides it again.
        showCommandButton()
    }

    override fun onDestroy() {
        // The button is hidden before super.onDestroy, so it does not stay in the shared action
        // bar for whichever screen is shown next.
        hideCommandButton()
        super.onDestroy()
    }

    override fun backStackChanged() {
        super.backStackChanged()
        if (getOnTopOfStack()) {
            callOnResume()
        }
    }

    override fun onResume() {
        super.onResume()
        callOnResume()
    }

    companion object {
        val TAG = "ServiceSettingsClientSideEncryptionEnabledFragment"
    }
}
