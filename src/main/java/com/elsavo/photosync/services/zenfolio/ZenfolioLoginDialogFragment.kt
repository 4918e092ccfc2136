/*
 * Shows a login dialog with username and password fields and up to three buttons, whose texts and
 * click listeners are passed in by the screen that opens it. onCreateDialog inflates the form,
 * adds a TextWatcher to each field that hides the field's hint while it holds text, and adds a
 * button only for each non-null text. onResume then replaces the buttons' click handlers with the
 * passed listeners, which keeps the dialog open after a click so the listener decides when to
 * close it. The dialog cannot be cancelled by back or outside touch, and a dialog rebuilt from
 * saved state closes at once.
 */
package com.elsavo.photosync.services.zenfolio

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputLayout
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R

class ZenfolioLoginDialogFragment(
    var title: String,
    var positiveText: String?,
    var positiveClickListener: DialogInterface.OnClickListener?, var negativeText: String?, var negativeClickListener: DialogInterface.OnClickListener?, var neutralText: String?, var neutralClickListener: DialogInterface.OnClickListener?

) : DialogFragment() {
    /**
     * The fragment manager rebuilds a showing dialog with this constructor after a configuration
     * change or a restored process. The listeners of the screen that opened it cannot be rebuilt,
     * so the rebuilt dialog closes itself in onCreate.
     */
    constructor() : this("", null, null, null, null, null, null)

    /**
     * Set in onCreateDialog when the layout contains the view; the TextWatchers reach the layouts
     * through these fields rather than through the local values.
     */
    var username: TextInputLayout? = null
    var password: TextInputLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            // Turning off showsDialog before dismiss keeps the fragment from building a dialog at
            // all in this rebuilt state.
            showsDialog = false
            dismiss()
        }
    }

    companion object {
        val TAG = "ZenfolioLoginDialogFragment"
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The hosting activity serves as the dialog's context; a detached fragment throws here.
        val context = activity ?: throw IllegalStateException("Activity cannot be null")
        // Theme and background both come from PhotoSyncApp, with the background chosen for the
        // light or dark theme.
        val builder = MaterialAlertDialogBuilder(context,
            PhotoSyncApp.getThemeStyle(23)
        )
        builder
            .setBackground(
                ResourcesCompat.getDrawable(
                    PhotoSyncApp.getResources(),
                    PhotoSyncApp.getResourceForTheme(R.drawable.material_design_window_background_light, R.drawable.material_design_window_background_dark),
                    null
                )
            )
        val layoutInflater = requireActivity().layoutInflater
        builder.setTitle(title)
        val dialogView = layoutInflater.inflate(R.layout.dialog_alert_zenfolio_login, null)

        val username = dialogView.findViewById<TextInputLayout?>(R.id.username)
        if (username != null) {
            this.username = username
            // The original hint is kept in the view's tag so the watcher can restore it after
            // clearing it.
            username.tag = username.hint
            username.editText?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    charSequence: CharSequence?,
                    i: Int,
                    i1: Int,
                    i2: Int
                ) {
                }

                override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
                    charSequence?.apply {
                        // For example, typing 'a' clears the hint, and deleting back to an empty
                        // field restores the tagged hint.
                        if (this.isNotEmpty()) {
                            this@ZenfolioLoginDialogFragment.username?.apply {
                                hint = null
                            }
                        } else {
                            this@ZenfolioLoginDialogFragment.username?.apply {
                                hint = tag as? String
                            }
                        }
                    } ?: run {
                        this@ZenfolioLoginDialogFragment.username?.apply {
                            hint = tag as? String
                        }
                    }
                }

                override fun afterTextChanged(editable: Editable?) {

                }
            })
        }

        val password = dialogView.findViewById<TextInputLayout?>(R.id.password)
        if (password != null) {
            this.password = password
            // Same hint handling as the username field, using this layout's own tag.
            password.tag = password.hint
            password.editText?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    charSequence: CharSequence?,
                    i: Int,
                    i1: Int,
                    i2: Int
                ) {
                }

                override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
                    charSequence?.apply {

                        if (this.isNotEmpty()) {
                            this@ZenfolioLoginDialogFragment.password?.apply {
                                hint = null
                            }
                        } else {
                            this@ZenfolioLoginDialogFragment.password?.apply {
                                hint = tag as? String
                            }
                        }
                    } ?: run {
                        this@ZenfolioLoginDialogFragment.password?.apply {
                            hint = tag as? String
                        }
                    }
                }

                override fun afterTextChanged(editable: Editable?) {

                }
            })
        }

        builder.setView(dialogView)
        // Listeners stay null here; onResume sets the buttons' own click handlers, which replaces
        // the dialog's default handling that closes it on any button click.
        positiveText?.apply {
            builder.setPositiveButton(this, null)
        }
        negativeText?.apply {
            builder.setNegativeButton(this, null)
        }
        neutralText?.apply {
            builder.setNeutralButton(this, null)
        }
        // Together with the call in onResume, back presses and outside touches do not close the
        // login form.
        builder.setCancelable(false)

        val alertDialog = builder.create()
        if (alertDialog != null) {
            return alertDialog
        } else {
            throw IllegalStateException("Activity cannot be null")
        }
    }

    /**
     * AlertDialog buttons exist only once the dialog has been shown, so the handlers are attached
     * here rather than in onCreateDialog.
     */
    override fun onResume() {
        super.onResume()
        (dialog as AlertDialog?)?.apply {
            this.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener {
                // Each listener receives the dialog and 0 as the which argument, not the
                // AlertDialog button constant.
                positiveClickListener?.onClick(this, 0)
            }
            this.getButton(AlertDialog.BUTTON_NEGATIVE)?.setOnClickListener {
                negativeClickListener?.onClick(this, 0)
            }
            this.getButton(AlertDialog.BUTTON_NEUTRAL)?.setOnClickListener {
                neutralClickListener?.onClick(this, 0)
            }
            setCancelable(false)
        }
    }
}
