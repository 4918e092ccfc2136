/*
 * Shows the quick transfer introduction layout with a continue button that opens
 * QuickTransferTargetServicesFragment. The button handler copies this fragment's arguments into a
 * new bundle, marks the flow as quick transfer configuration started from the introduction, and
 * moves configStep forward by one before pushing the next page. Both onResume and backStackChanged
 * reset the action bar title through callOnResume.
 */
package com.elsavo.photosync.settings.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.CustomSettingsActivity
import com.elsavo.photosync.settings.SettingsActivity

class QuickTransferIntroductionFragment : CustomLayoutSettingsFragment() {

    companion object {
        val TAG: String = "QuickTransferIntroductionFragment"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.preference_custom_quicktransfer_introduction, container, false)
        view?.let {
            val contentContainer = view.findViewById<ConstraintLayout>(R.id.content_container)
            contentContainer?.setOnClickListener { v ->
                // consume clicks on the content
            }

            // Dialog buttons
            val continueButton = view.findViewById<AppCompatButton>(R.id.continue_button)
            continueButton?.setBackgroundResource(PhotoSyncApp.getResourceForTheme(R.drawable.preference_button_background_add_light, R.drawable.preference_button_background_add_dark))

            continueButton?.text = resourceTranslation(R.string.text_continue)
            continueButton?.setOnClickListener {
                // select a service for quick transfer
                activity?.let { activity ->
                    val fragmentClass = QuickTransferTargetServicesFragment::class.java
                    try {
                        // A fresh bundle carries every earlier argument on to the next page while
                        // leaving this fragment's own arguments unchanged.
                        val bundle = Bundle()
                        arguments?.let { args ->
                            bundle.putAll(args)
                        }
                        bundle.putBoolean("isQuicktransferConfig", true)
                        bundle.putBoolean("isQuicktransferIntro", true)
                        // A missing configStep counts as 0, so the next page gets 1; if this page
                        // received 2, it passes on 3.
                        bundle.putInt("configStep", (arguments?.getInt("configStep", 0) ?: 0) + 1)
                        (activity as SettingsActivity? as CustomSettingsActivity).pushPreferenceFragmentWithClassname(fragmentClass.name, bundle)
                    } catch (e: NullPointerException) {
                        org.apache.log4j.Logger.getLogger(MainSettingsFragment.TAG).error(
                            PhotoSyncApp.getLogInfo() +
                                PhotoSyncApp.getExceptionMessage(
                                    e,
                                    "Cannot open fragment QuickTransferTargetServicesFragment:"
                                )
                        )
                    }
                }
            }
        }

        return view
    }

    /**
     * Runs on resume and again when this fragment becomes top of the stack after the pushed page
     * is popped, so the title is restored in both cases.
     */
    private fun callOnResume() {
        setActionBar(resourceTranslation(R.string.quick_transfer), true, false)
    }

    override fun backStackChanged() {
        super.backStackChanged()
        if(getOnTopOfStack()) {
            callOnResume()
        }
    }

    override fun onResume() {
        super.onResume()
        callOnResume()
    }
}
