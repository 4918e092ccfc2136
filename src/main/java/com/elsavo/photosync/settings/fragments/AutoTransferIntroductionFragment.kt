/*
 * Shows the introduction screen for automatic transfer and starts its setup. Tapping continue
 * creates a new autotransfer preset, makes it current, and pushes the target-services fragment
 * with the incoming arguments and an advanced step number. The action bar title is set on resume,
 * and again whenever a back stack change leaves this fragment on top.
 */
package com.elsavo.photosync.settings.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.SettingsActivity
import org.apache.log4j.Logger

class AutoTransferIntroductionFragment: CustomLayoutSettingsFragment() {

    companion object {
        /**
         * Used as the logger name when opening the next fragment fails.
         */
        val TAG = "AutoTransferIntroductionFragment"
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState);

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.preference_custom_autotransfer_introduction, container, false)

        view?.apply {

            // Consume clicks on the container
            findViewById<ConstraintLayout>(R.id.content_container)?.setOnClickListener {
            }
            findViewById<AppCompatButton>(R.id.continue_button)?.apply {
                setBackgroundResource(PhotoSyncApp.getResourceForTheme(
                    R.drawable.preference_button_background_add_light, R.drawable.preference_button_background_add_dark));

                setOnClickListener {
                    // If the fragment is detached there is no activity, so the tap does nothing.
                    // Inside this block, `arguments` still refers to the fragment's own arguments.
                    activity?.apply {
                        try {
                            // Create new Autotransfer preset
                            AppPreferences.addNewAutotransfer(99)

                            // Make it current
                            PhotoSyncApp.setCurrentAutotransferSetting(AppPreferences.getAutotransfer())

                            // Push new fragment so we can continue the configuration
                            val args = Bundle()
                            // Copies the incoming arguments first so values from earlier steps
                            // carry forward. The puts below then overwrite any keys with the same
                            // names.
                            arguments?.let { args.putAll(it) }
                            args.putBoolean("isAutotransferConfig", true)
                            args.putBoolean("isAutotransferIntro", true)
                            // A missing step counts as 0, so the first push gets 1. An incoming 2
                            // becomes 3.
                            args.putInt("configStep", 1 + (arguments?.getInt("configStep", 0) ?: 0));

                            (this as SettingsActivity).pushPreferenceFragmentWithClassname(AutoTransferTargetServicesFragment::class.java.name, args)
                        } catch (e: NullPointerException) {
                            // A NullPointerException in the steps above is only logged, and the
                            // user stays on this screen.
                            Logger.getLogger(TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Cannot open fragment AutoTransferFragment:"))
                        }
                    }
                }
            }

            findViewById<ImageView>(R.id.icon)?.apply {
                setImageResource(PhotoSyncApp.getResourceForTheme(R.drawable.autotransfer_logo_light, R.drawable.autotransfer_logo_dark))
            }
        }

        return view
    }

    /**
     * Shared by onResume and backStackChanged so both set the same title.
     */
    private fun callOnResume() {
        setActionBar(R.string.auto_transfer.resourceTranslation(), true, false)
    }

    override fun backStackChanged() {
        super.backStackChanged()

        // Only the top fragment sets the title, so a covered fragment does not overwrite it.
        if (getOnTopOfStack()) {
            callOnResume()
        }
    }

    override fun onResume() {
        super.onResume();

        callOnResume()
    }
}
