/*
 * Category header that behaves like the androidx category but inflates
 * R.layout.preference_category; each constructor passes its arguments to the matching super
 * constructor and then swaps the layout.
 */
package com.elsavo.photosync.settings;

import android.content.Context;
import android.util.AttributeSet;

import com.elsavo.photosync.R;

public class PreferenceCategory extends androidx.preference.PreferenceCategory {
	
	public PreferenceCategory(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		setLayoutResource(R.layout.preference_category);
	}
	
	public PreferenceCategory(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutResource(R.layout.preference_category);
	}

	public PreferenceCategory(Context context) {
		super(context);
		setLayoutResource(R.layout.preference_category);
	}

}
