/*
 * A preference row with an image button, whose icon follows the app's dark or light theme. getView
 * binds the button, picks the drawable for the current theme and applies any stored click handler.
 * The setters store their value and, once a button has been bound, also update that button at
 * once, so they work before or after the row is shown.
 */
package com.elsavo.photosync.views;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;

public class ImageButtonPreference extends Preference {

	private int lightResource;
	private int darkResource;
	/**
	 * Holds the button from the most recent getView and stays null until the first bind. The
	 * setters use it to update the shown row directly.
	 */
	private ImageButton button;
	private View.OnClickListener buttonOnClickListener;
	private String buttonText;

	public ImageButtonPreference(Context context) {
		super(context);
		init();
	}

	public ImageButtonPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setLayoutResource(R.layout.imagebutton_preference);
		lightResource = R.drawable.settings_button_search_light;
		darkResource = R.drawable.settings_button_search_dark;
		button = null;
		buttonText = null;
		buttonOnClickListener = null;
	}

	@Override
	public View getView(View convertView, ViewGroup parent) {

		View view = super.getView(convertView, parent);

		button = (ImageButton) view.findViewById(R.id.preference_button);
		// The theme is read on every bind, so a rebind after a theme change shows the matching
		// icon.
		if (PhotoSyncApp.INSTANCE.getThemeValue() == PhotoSyncApp.THEME_DARK) {
			button.setImageResource(darkResource);
		} else {
			button.setImageResource(lightResource);
		}
		if (buttonOnClickListener != null)
			button.setOnClickListener(buttonOnClickListener);

		LinearLayout llwf = (LinearLayout) view
				.findViewById(android.R.id.widget_frame);
		llwf.setVisibility(View.VISIBLE);

		return view;
	}

	public void setDarkResource(int resource) {
		darkResource = resource;
		// Before the first bind only the field changes, and getView applies it later. Either way
		// the drawable for the current theme is shown, so setting the dark icon under the light
		// theme changes nothing visible until the theme switches.
		if (button == null)
			return;
		if (PhotoSyncApp.INSTANCE.getThemeValue() == PhotoSyncApp.THEME_DARK) {
			button.setImageResource(darkResource);
		} else {
			button.setImageResource(lightResource);
		}
	}

	public void setLightResource(int resource) {
		lightResource = resource;
		if (button == null)
			return;
		if (PhotoSyncApp.INSTANCE.getThemeValue() == PhotoSyncApp.THEME_DARK) {
			button.setImageResource(darkResource);
		} else {
			button.setImageResource(lightResource);
		}
	}

	public void setButtonOnClickListener(View.OnClickListener onClickListener) {
		// Keep the listener so it is applied again when the view is rebound
		buttonOnClickListener = onClickListener;
		if (button != null)
			button.setOnClickListener(onClickListener);
	}
}
