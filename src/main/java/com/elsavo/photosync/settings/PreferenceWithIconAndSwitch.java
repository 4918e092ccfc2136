/*
 * Preference row inflated from R.layout.preference_switch whose switch widget is looked up at
 * every bind. The caller sets the default state and the change listener beforehand;
 * onBindViewHolder applies both to the found switch and keeps it in _switch, which setChecked and
 * getChecked then use.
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

public class PreferenceWithIconAndSwitch extends Preference {
	/**
	 * Holds the switch from the latest bind; null until the first bind, or when the layout has no
	 * R.id.switchWidget.
	 */
	private Switch _switch;
	private boolean _switchDefault = false;
	private CompoundButton.OnCheckedChangeListener _listener;

	public PreferenceWithIconAndSwitch(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		setLayoutResource(R.layout.preference_switch);
	}

	public PreferenceWithIconAndSwitch(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		setLayoutResource(R.layout.preference_switch);
	}

	public PreferenceWithIconAndSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutResource(R.layout.preference_switch);
	}

	public PreferenceWithIconAndSwitch(Context context) {
		super(context);
		setLayoutResource(R.layout.preference_switch);
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);

        _switch = (Switch) holder.findViewById(R.id.switchWidget);
        if (_switch != null) {
        	// The listener is attached before the state is set, so it is called during bind
        	// whenever the default differs from the switch's current state.
        	_switch.setOnCheckedChangeListener(_listener);
        	_switch.setChecked(_switchDefault);
        }
	}
	
	public void setSwitchDefault(boolean value) {
		_switchDefault = value;
	}

	public void setOnSwitchChangeListener(CompoundButton.OnCheckedChangeListener listener) {
		_listener = listener;
	}
	
	public void setChecked(boolean checked) {
		if (_switch != null) {
			final boolean fChecked = checked;
			// Runs on the UI thread; the runnable reads _switch when it runs, and _switchDefault
			// is left unchanged, so a later rebind restores the default.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					_switch.setChecked(fChecked);
				}    
			});
		}
	}
	
	public boolean getChecked() {
		if (_switch != null)
			return _switch.isChecked();
		else
			return false;
	}
}
