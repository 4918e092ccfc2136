/*
 * Preference row with a switch, inflated from R.layout.preference_switch. setSwitchDefault and
 * setOnSwitchChangeListener must be called before binding, because onBindViewHolder copies both
 * onto the switch it finds and stores that switch for setChecked and getChecked.
 */
package com.elsavo.photosync.settings;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.elsavo.photosync.R;

public class PreferenceWithSwitch extends Preference {
	/**
	 * Switch found at the latest bind; stays null before any bind or if R.id.switchWidget is
	 * absent from the layout.
	 */
	private Switch _switch;
	private boolean _switchDefault = false;
	private CompoundButton.OnCheckedChangeListener _listener;

	public PreferenceWithSwitch(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		setLayoutResource(R.layout.preference_switch);
	}

	public PreferenceWithSwitch(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		setLayoutResource(R.layout.preference_switch);
	}

	public PreferenceWithSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutResource(R.layout.preference_switch);
	}

	public PreferenceWithSwitch(Context context) {
		super(context);
		setLayoutResource(R.layout.preference_switch);
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);

        _switch = (Switch) holder.findViewById(R.id.switchWidget);
        if (_switch != null) {
        	_switch.setOnCheckedChangeListener(_listener);
        	// Each bind resets the switch to _switchDefault, so a state set only through
        	// setChecked is lost when the row is bound again.
        	_switch.setChecked(_switchDefault);
        }
	}
	
	public void setSwitchDefault(boolean value) {
		_switchDefault = value;
	}

	public void setOnSwitchChangeListener(CompoundButton.OnCheckedChangeListener listener) {
		_listener = listener;
	}
	
	/**
	 * Does nothing before the first bind; otherwise the change is posted to the main looper, so it
	 * happens after this call returns.
	 */
	public void setChecked(boolean checked) {
		if (_switch != null) {
			final boolean fChecked = checked;
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					_switch.setChecked(fChecked);
				}    
			});
		}
	}
	
	/**
	 * Before any bind this reports false whatever the default is, e.g. after
	 * setSwitchDefault(true) but before onBindViewHolder.
	 */
	public boolean getChecked() {
		if (_switch != null)
			return _switch.isChecked();
		else
			return false;
	}
}
