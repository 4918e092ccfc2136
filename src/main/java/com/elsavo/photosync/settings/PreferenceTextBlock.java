/*
 * Category-type preference used as a block of text: it keeps the behavior of the androidx
 * PreferenceCategory and only replaces its layout with R.layout.preference_text_block.
 */
package com.elsavo.photosync.settings;

import android.content.Context;
import android.util.AttributeSet;

import com.elsavo.photosync.R;

public class PreferenceTextBlock extends androidx.preference.PreferenceCategory {
	
	/**
	 * Every constructor sets the layout after super has run, so this layout overrides any layout
	 * given through attributes or style.
	 */
	public PreferenceTextBlock(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		setLayoutResource(R.layout.preference_text_block);
	}
	
	public PreferenceTextBlock(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		setLayoutResource(R.layout.preference_text_block);
	}
	
	public PreferenceTextBlock(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutResource(R.layout.preference_text_block);
	}

	public PreferenceTextBlock(Context context) {
		super(context);
		setLayoutResource(R.layout.preference_text_block);
	}
}
