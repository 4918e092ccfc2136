/*
 * Shows the introduction screen for client-side encryption: it inflates a custom layout, sets a
 * logo for the current theme, and labels a continue button with the configure text. Tapping the
 * button copies this fragment's arguments, adds the flag isClientSideEncryptionConfig, and asks
 * the hosting SettingsActivity to push the encryption-type selection fragment. The action bar
 * title and the hidden done button are re-applied on every resume and whenever the fragment
 * returns to the top of the back stack.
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
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.settings.SettingsActivity
import org.apache.log4j.Logger

class ServiceSettingsClientSideEncryptionIntroductionFragment : CustomLayoutSettingsFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.preference_custom_client_side_encryption_introduction, container, false)

        if (view != null) {
            val contentView = view.findViewById<ConstraintLayout>(R.id.content_container)
            contentView?.setOnClickListener {
                // Capture touch events if we tapped somewhere inside the container
            }

            val icon = view.findViewById<AppCompatImageView>(R.id.icon)
            if (icon != null) {
                // The logo is swapped between a light and a dark image rather than tinted, unlike
                // the icon on the success screen.
                icon.setImageResource(PhotoSyncApp.INSTANCE.getResourceForTheme(R.drawable.encryption_logo_light, R.drawable.encryption_logo_dark))
            }

            val button = view.findViewById<AppCompatButton>(R.id.continue_button)
            button?.setBackgroundResource(PhotoSyncApp.INSTANCE.getResourceForTheme(R.drawable.preference_button_background_add_light, R.drawable.preference_button_background_add_dark))
            button?.setText(resourceTranslation(R.string.configure))
            button?.setOnClickListener {
                // The activity is read at tap time; a tap while the fragment is detached does
                // nothing.
                val activity = activity ?: return@setOnClickListener
                try {
                    val args = Bundle()
                    if (arguments != null) {
                        // The existing arguments are copied unchanged, so anything this screen was
                        // given also reaches the type-selection screen and, through it, the
                        // screens after it.
                        args.putAll(arguments)
                    }
                    args.putBoolean("isClientSideEncryptionConfig", true)
                    (activity as SettingsActivity).pushPreferenceFragmentWithClassname(ServiceSettingsClientSideEncryptionConfigurationTypeFragment::class.java.name, args)
                } catch (e: NullPointerException) {
                    // Only a NullPointerException is logged; other exceptions from the cast or the
                    // push are not caught.
                    Logger.getLogger(MainSettingsFragment.TAG).error(PhotoSyncApp.INSTANCE.logInfo + PhotoSyncApp.getExceptionMessage(e, "Cannot open fragment ServiceSettingsClientSideEncryptionConfigurationTypeFragment:"))
                }
            }
        }

        return view
    }

    private fun callOnResume() {
        // The back arrow is enabled and custom views are disabled, so this screen, unlike the
        // success screen, has no command button.
        setActionBar(resourceTranslation(R.string.client_side_encryption), true, false);
        hideDoneButton()
    }

    override fun backStackChanged() {
        super.backStackChanged()
        // When this fragment is on top of the back stack again, it restores its own title and
        // hides the done button.
        if (getOnTopOfStack()) {
            callOnResume()
        }
    }

    override fun onResume() {
        super.onResume()
        callOnResume()
    }

    companion object {
        val TAG = "ServiceSettingsClientSideEncryptionIntroductionFragment"
    }
}
