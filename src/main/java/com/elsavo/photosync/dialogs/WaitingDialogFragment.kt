/*
 * Shows a modal Material dialog with a title, an optional message, a progress spinner and optional
 * buttons while work runs. onCreateDialog builds it from the constructor fields. onResume then
 * fixes the window width and hooks the caller's listeners onto the buttons, so taps do not close
 * the dialog by themselves. showProgressDialog creates and shows a dialog with only a title and
 * returns the fragment, so the caller can dismiss it later.
 */
package com.elsavo.photosync.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R

class WaitingDialogFragment(var title: String, var description: String?, var positiveText: String?,
                            var positiveClickListener: DialogInterface.OnClickListener?, var negativeText: String?,
                            var negativeClickListener: DialogInterface.OnClickListener?) : DialogFragment() {

    /**
     * The fragment manager rebuilds a showing dialog with this constructor after a configuration
     * change or a restored process. The listeners of the screen that opened it cannot be rebuilt,
     * so the rebuilt dialog closes itself in onCreate.
     */
    constructor() : this("", null, null, null, null, null)

    /**
     * Set in onCreateDialog only when the layout contains R.id.progress_spinner, and null
     * otherwise.
     */
    var spinner: ProgressBar? = null
    var descriptionText: AppCompatTextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A restored fragment has lost the opener's listeners, so it turns off showsDialog and
        // dismisses itself without ever building a dialog.
        if (savedInstanceState != null) {
            showsDialog = false
            dismiss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return activity?.let {
            val builder = MaterialAlertDialogBuilder(it, PhotoSyncApp.getThemeStyle(23))
            builder.background = ResourcesCompat.getDrawable(PhotoSyncApp.getResources(), PhotoSyncApp.getResourceForTheme(R.drawable.material_design_window_background_light,R.drawable.material_design_window_background_dark),null)
            val inflater = requireActivity().layoutInflater
            builder.setTitle(title)
            // Inflate the dialog layout
            val viewInflated: View = inflater.inflate(R.layout.dialog_alert_waiting, null)
            val view2 = viewInflated.findViewById<View>(R.id.progress_spinner)
            if (view2 != null) {
                // The cast throws ClassCastException if R.id.progress_spinner is not a
                // ProgressBar.
                spinner = view2 as ProgressBar
            }
            if (description != null) {
                builder.setMessage(description)
            }

            builder.setView(viewInflated)

            if (positiveText != null) {
                builder.setPositiveButton(positiveText, null)

            }
            if (negativeText != null) {
                builder.setNegativeButton(negativeText, null)
            }
            // The dialog cannot be cancelled by back presses or outside taps, so it stays up until
            // code or a button listener dismisses it.
            builder.setCancelable(false)

            builder.create()
        } ?: throw IllegalStateException("Activity cannot be null")
    }

    override fun onResume() {
        super.onResume()
        // The window exists once the dialog has been shown, which happens before onResume.
        val window = dialog?.window
        if (window != null) {
            val windowPram = window.attributes
            windowPram.width = PhotoSyncApp.px(300)
            windowPram.height = ViewGroup.LayoutParams.WRAP_CONTENT
            // The changed attributes only take effect once they are assigned back to the window.
            window.attributes = windowPram

            val alertDialog: AlertDialog? = dialog as AlertDialog?
            if (alertDialog != null) {
                val positiveButton = alertDialog.getButton(Dialog.BUTTON_POSITIVE)
                // Overriding the button's click listener removes the dialog's automatic dismiss on
                // tap. The listener gets 0 as the which argument.
                positiveButton?.setOnClickListener {
                    positiveClickListener?.onClick(alertDialog, 0)
                }
                val negativeButton = alertDialog.getButton(Dialog.BUTTON_NEGATIVE)
                negativeButton?.setOnClickListener {
                    negativeClickListener?.onClick(alertDialog, 0)
                }
                alertDialog.setCancelable(false)
            }
        }
    }

    companion object {
        val TAG: String = WaitingDialogFragment::class.java.simpleName

        /**
         * The tag is "ProgressDialog" followed by the title, so "Uploading" gives
         * "ProgressDialogUploading". show commits the fragment transaction without waiting, so the
         * dialog appears a moment later.
         */
        fun showProgressDialog(activity: FragmentActivity, title: String): WaitingDialogFragment {
            // Create a dialog with the title and no message
            val dialogFragment = WaitingDialogFragment(title, null, null, null, null, null)
            dialogFragment.show(activity.supportFragmentManager, "ProgressDialog$title")
            return dialogFragment
        }
    }
}
