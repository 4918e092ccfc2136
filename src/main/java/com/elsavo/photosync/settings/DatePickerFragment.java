/*
 * Shows a date picker preset to the current auto-transfer setting's start date, writes the picked
 * date back to that setting, then notifies an optional listener.
 */
package com.elsavo.photosync.settings;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
	
	private DatePickerFragmentListener listener = null;

	/**
	 * Lets the host react once the start date has changed; no date is passed, so the host reads it
	 * from the setting.
	 */
	public static interface DatePickerFragmentListener {
        public void onDateSet();
    }
	
	public void setListener(DatePickerFragmentListener listener) {
        this.listener = listener;
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the auto transfer start date as the default date in the picker
		final Calendar c = Calendar.getInstance();
		c.setTime(PhotoSyncApp.getApp().getCurrentAutotransferSetting().getStartDate());
		int year = c.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, as DatePickerDialog expects, so no adjustment is needed.
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);

		// Create a new instance of DatePickerDialog and return it
		DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), this, year, month, day);
		datePickerDialog.setTitle(R.string.start_date);
		return datePickerDialog;
	}
	
	public void onDateSet(DatePicker view, int year, int month, int day) {
		// The picked month goes back unchanged into GregorianCalendar, which also counts from
		// zero; the time of day is left at midnight.
		PhotoSyncApp.getApp().getCurrentAutotransferSetting().setStartDate(new GregorianCalendar(year, month, day).getTime());
		
		// Without a listener the date is still stored.
		if (listener != null) {
            listener.onDateSet();
        }
	}

}
