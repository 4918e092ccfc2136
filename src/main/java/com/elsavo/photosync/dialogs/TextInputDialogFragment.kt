/*
 * Shows a modal Material alert dialog with a title, an optional message, a text field with an
 * optional hint and optional buttons, so the user can type a value. onCreateDialog builds the
 * dialog from the constructor fields and keeps the inflated TextInputLayout in textInput. onResume
 * runs after the dialog is shown. It brings up the keyboard and attaches the caller's listeners
 * directly to the buttons, so a tap calls them without the dialog closing by itself.
 */
package com.elsavo.photosync.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.DialogFragment

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.elsavo.extensions.showKeyboard
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R

class TextInputDialogFragment(var title: String, var description: String?, var hint: String?, var prefill: String?, var positiveText: String?,
                              var positiveClickListener: DialogInterface.OnClickListener?, var negativeText: String?,
                              var negativeClickListener: DialogInterface.OnClickListener) : DialogFragment() {

    /**
     * The fragment manager rebuilds a showing dialog with this constructor after a configuration
     * change or a restored process. The listeners of the screen that opened it cannot be rebuilt,
     * so the rebuilt dialog closes itself in onCreate.
     */
    constructor() : this("", null, null, null, null, null, null, DialogInterface.OnClickListener { _, _ -> })

    /**
     * Set in onCreateDialog only when the layout holds R.id.textinput, so every later use goes
     * through safe calls.
     */
    var textInput: TextInputLayout? = null
    var descriptionText: AppCompatTextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A non-null bundle means the fragment is being restored, not newly opened. Turning off
        // showsDialog before dismiss keeps an empty dialog from being built.
        if (savedInstanceState != null) {
            showsDialog = false
            dismiss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // activity is null only when the fragment is not attached, and that case ends in the
        // IllegalStateException below.
        return activity?.let {
            val builder = MaterialAlertDialogBuilder(it, PhotoSyncApp.getThemeStyle(23))
            // The background is one of two drawables, and PhotoSyncApp.getResourceForTheme chooses
            // which one.
            builder.background = ResourcesCompat.getDrawable(PhotoSyncApp.getResources(), PhotoSyncApp.getResourceForTheme(R.drawable.material_design_window_background_light,R.drawable.material_design_window_background_dark),null)
            val inflater = requireActivity().layoutInflater
            builder.setTitle(title)
            // Inflate the dialog layout

            val viewInflated: View = inflater.inflate(R.layout.dialog_alert_textinput, null)
            val view2 = viewInflated.findViewById<View>(R.id.textinput)
            if (view2 != null) {
                // The cast throws ClassCastException if R.id.textinput is not a TextInputLayout.
                textInput = view2 as TextInputLayout

                if (hint != null) {
                    if (textInput != null) {
                        textInput?.setHint(hint)
                    }
                }
                // Hide the hint while text is entered, restore it when the field is empty
                textInput?.editText?.addTextChangedListener(object: TextWatcher {
                    override fun afterTextChanged(s: Editable?) {

                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                    }

                    // Typing "a" clears the hint. Deleting back to an empty field puts the hint
                    // back, but only if one was supplied, and a null sequence is treated the same
                    // way as empty.
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        s?.let {
                            if (s.isNotEmpty()) {
                                textInput?.setHint(null)
                            } else {
                                hint?.let {
                                    textInput?.setHint(hint)
                                }
                            }
                        } ?: run {
                            hint?.let {
                                textInput?.setHint(hint)
                            }
                        }

                    }
                })
            }
            if (description != null) {
                builder.setMessage(description)
            }
            builder.setView(viewInflated)

            if (positiveText != null) {
                // The null listener only makes the button appear. Its click handling is replaced
                // in onResume.
                builder.setPositiveButton(positiveText, null)

            }
            if (negativeText != null) {
                builder.setNegativeButton(negativeText, null)
            }
            // Back presses and taps outside the dialog do not close it, so only the button
            // listeners can end it.
            builder.setCancelable(false)

            builder.create()
        } ?: throw IllegalStateException("Activity cannot be null")
    }

    override fun onResume() {
        super.onResume()
        (textInput?.editText as? TextInputEditText)?.let { showKeyboard(it, true) }

        val alertDialog: AlertDialog? = dialog as AlertDialog?
        if (alertDialog != null) {
            val positiveButton = alertDialog.getButton(Dialog.BUTTON_POSITIVE)
            // Replacing the button's View.OnClickListener overrides the AlertDialog handler that
            // would dismiss the dialog after a click. The dialog therefore stays open until the
            // listener dismisses it. Listeners always receive 0 as the which argument.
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

    companion object {
        /**
         * Tag for the fragment manager, taken from the class's simple name.
         */
        val TAG: String = TextInputDialogFragment::class.java.simpleName
    }
}
