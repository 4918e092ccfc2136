package com.elsavo.photosync.settings.fragments

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.elsavo.extensions.startTabletAwareActivity
import com.elsavo.photosync.activities.PasscodeActivity
import com.google.android.material.textfield.TextInputEditText

/**
 * Every edit of the file name extension is copied into the fragment and re-evaluates the save
 * button.
 */
internal fun filenameExtensionTextWatcher(fragment: ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment): TextWatcher {
    return object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            fragment.assignFieldContents()
            fragment.setSaveButtonState()
        }
    }
}

/**
 * Focuses the extension field and shows the keyboard for it.
 */
internal fun filenameExtensionClickListener(fragment: ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment): View.OnClickListener {
    return View.OnClickListener {
        fragment.filenameExtensionPref?.textInputEditText?.requestFocus()
        fragment.filenameExtensionPref?.textInputEditText?.let { fragment.showSoftKeyboard(it) }
    }
}

/**
 * Losing focus stores the extension; gaining focus puts the cursor after it.
 */
internal fun filenameExtensionFocusListener(fragment: ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment): View.OnFocusChangeListener {
    return View.OnFocusChangeListener { v, hasFocus ->
        if (!hasFocus) {
            fragment.configFileNameExtension = (v as TextInputEditText?)?.text.toString()
        } else {
            try {
                (v as TextInputEditText?)?.setSelection(fragment.configFileNameExtension.length)
            } catch (e: IndexOutOfBoundsException) {
            }
        }
    }
}

/**
 * Opens the passcode screen to set the passcode, or to change it (mode 2) when one is set. The
 * result arrives in changePasscodeContract.
 */
internal fun setPasscodeClickListener(fragment: ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment, attachedActivity: FragmentActivity): View.OnClickListener {
    return View.OnClickListener {
        fragment.assignFieldContents()
        val bundle = Bundle()
        bundle.putBoolean("simpletoolbar", true)
        bundle.putString("passcode", fragment.passcode)
        if (fragment.passcode.isNotEmpty()) {
            bundle.putInt("mode", 2)
        }
        attachedActivity.startTabletAwareActivity(PasscodeActivity::class.java, fragment.changePasscodeContract, bundle)
    }
}
