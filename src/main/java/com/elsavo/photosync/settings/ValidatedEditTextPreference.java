/*
 * An edit-text preference that keeps the dialog's OK button enabled only while the entered text
 * passes onCheckValue. Opening the dialog attaches one text watcher to the field, and each edit
 * re-runs the check and toggles the positive button.
 */
package com.elsavo.photosync.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.Button;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.afollestad.materialdialogs.prefs.MaterialEditTextPreference;
import com.elsavo.photosync.R;

public class ValidatedEditTextPreference extends MaterialEditTextPreference {

	public ValidatedEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutResource(R.layout.preference_custom);
	}

	public ValidatedEditTextPreference(Context context) {
		super(context);
		setLayoutResource(R.layout.preference_custom);
	}
	
	/**
	 * The default rule accepts any non-empty text. Subclasses override it to tighten the rule, and
	 * it runs after every edit.
	 */
	protected boolean onCheckValue(String value) {
		if (value.length() > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	private class EditTextWatcher implements TextWatcher {
		@Override
		public void afterTextChanged(Editable s) {
			onEditTextChanged();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}

	/**
	 * There is one watcher per preference, so the remove in showDialog can drop the copy attached
	 * on an earlier show before the same watcher is added again.
	 */
	EditTextWatcher m_watcher = new EditTextWatcher();
	
	protected void onEditTextChanged() {
		String value = this.getEditText().getText().toString();
		boolean ok = onCheckValue(value);
		
		// The OK button is only toggled when the dialog is a MaterialDialog or an AlertDialog. Other
		// dialogs stay unaffected.
		Dialog dialog = getDialog();

		if (dialog instanceof MaterialDialog) {
			DialogActionExtKt.setActionButtonEnabled((MaterialDialog) dialog, WhichButton.POSITIVE, ok);
		} else if (dialog instanceof AlertDialog) {
			AlertDialog alertDialog = (AlertDialog) dialog;
			Button okButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
			okButton.setEnabled(ok);
		}
	}
	
	@Override
	protected void showDialog(Bundle state) {
		// This runs first because the dialog and its buttons exist only once it is shown;
		// AlertDialog.getButton returns null before that.
		super.showDialog(state);

		getEditText().removeTextChangedListener(m_watcher);
		getEditText().addTextChangedListener(m_watcher);
		
		// Sets the button state for the starting text, because the watcher fires only on later
		// edits. For example, an empty field opens with OK disabled.
		onEditTextChanged();
	}

}
