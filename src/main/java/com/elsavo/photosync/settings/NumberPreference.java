package com.elsavo.photosync.settings;

import android.content.Context;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.afollestad.materialdialogs.prefs.MaterialEditTextPreference;
import com.elsavo.photosync.R;

public class NumberPreference extends MaterialEditTextPreference {

	public NumberPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NumberPreference(Context context) {
		super(context);
	}

	@Override
	protected void onAddEditTextToDialogView(View dialogView, EditText editText) {
		editText.setKeyListener(DigitsKeyListener.getInstance("0123456789."));
		super.onAddEditTextToDialogView(dialogView, editText);
	}
	
	/**
	 * Rejects text that is not digits with at most one dot. The key listener already limits input to digits and dots.
	 */
	public static boolean validate(String value) {
		if (!value.matches("\\d+\\.?\\d*|\\.\\d+")) {
			return false;
		} else {
			return true;
		}
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// When the user selects "OK", persist the new value
		if (positiveResult) {
			String value = this.getEditText().getText().toString();
			boolean ok = validate(value);
			if (!ok) {
				Toast.makeText(getContext(), getContext().getString(R.string.error_nan),Toast.LENGTH_SHORT).show();
				// Turning the result into a cancel makes super drop the text, so the previous
				// value remains stored after the error toast.
				positiveResult = false;
			}
		}
		super.onDialogClosed(positiveResult);
	}
	
}
