/*
 * Edits an IPv4 address preference in a dialog. Typing is limited to digits and dots, and on OK
 * the text must match Android's dotted-quad pattern and also parse as an address. Otherwise an
 * error toast shows and the close is treated as a cancel, so the old value stays.
 */
package com.elsavo.photosync.settings;

import android.content.Context;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.afollestad.materialdialogs.prefs.MaterialEditTextPreference;
import com.elsavo.photosync.R;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class IPPreference extends MaterialEditTextPreference {

	public IPPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IPPreference(Context context) {
		super(context);
	}

	@Override
	protected void onAddEditTextToDialogView(View dialogView, EditText editText) {
		editText.setKeyListener(DigitsKeyListener.getInstance("0123456789."));
		super.onAddEditTextToDialogView(dialogView, editText);
	}
	
	/**
	 * Returns true when InetAddress accepts the text. A literal address is parsed without a
	 * lookup, but a host name passed by another caller is resolved over DNS before this returns.
	 */
	public static boolean validate(String value) {
		try {
			InetAddress addr = InetAddress.getByName(value);
			if (addr != null) {
				return true;
			} else {
				return false;
			}
		} catch (UnknownHostException e) {
			return false;
		}
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// When the user selects "OK", persist the new value
		if (positiveResult) {
			String value = this.getEditText().getText().toString();
			// Only a dotted-quad literal reaches validate here, so no name lookup runs on this thread.
			boolean ok = Patterns.IP_ADDRESS.matcher(value).matches() && validate(value);
			if (!ok) {
				Toast.makeText(getContext(), getContext().getString(R.string.error),Toast.LENGTH_SHORT).show();
				// Passing false makes the superclass handle the close as a cancel, so the rejected
				// text is not persisted.
				positiveResult = false;
			}
		}
		super.onDialogClosed(positiveResult);
	}
	
}
