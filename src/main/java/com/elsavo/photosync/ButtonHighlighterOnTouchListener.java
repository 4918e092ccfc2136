/*
 * Gives touch feedback by tinting a view while a finger is down and clearing the tint on release
 * or cancel. Each instance wraps either an ImageView or a TextView, chosen by constructor. The
 * theme is read on every press to pick the darker or lighter grey.
 */
package com.elsavo.photosync;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ButtonHighlighterOnTouchListener implements View.OnTouchListener
{
	ImageView imageView = null;
	TextView textView = null;

    private static final int DARK_COLOR_SELECTED = Color.rgb(98, 98, 98);
    private static final int LIGHT_COLOR_SELECTED = Color.rgb(206, 206, 206);

	public ButtonHighlighterOnTouchListener(ImageView inImageView)
	{
		imageView = inImageView;
	}

	public ButtonHighlighterOnTouchListener(TextView inTextView)
	{
		textView = inTextView;
	}

	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouch(View v, MotionEvent event)
	{
		// An instance built with a TextView leaves imageView null, so the else branch tints that
		// view's compound drawables instead.
		if (imageView != null)
		{
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				if (PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK)
				{
					imageView.setColorFilter(DARK_COLOR_SELECTED);
				}
				else
				{
					imageView.setColorFilter(LIGHT_COLOR_SELECTED);
				}
			}
			else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
			{
				imageView.clearColorFilter();
			}
		}
		else
		{
			// The array holds the four compound drawables. Empty slots are null and skipped, and
			// each present one is multiplied by the grey.
			for (Drawable drawable : textView.getCompoundDrawables())
			{
				if (drawable != null)
				{
					if (event.getAction() == MotionEvent.ACTION_DOWN)
					{
						if (PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK)
						{
							drawable.setColorFilter(DARK_COLOR_SELECTED, PorterDuff.Mode.MULTIPLY);
						}
						else
						{
							drawable.setColorFilter(LIGHT_COLOR_SELECTED, PorterDuff.Mode.MULTIPLY);
						}
					}
					else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
					{
						drawable.clearColorFilter();
					}
				}
			}
		}
		// Returning false leaves the event unconsumed, so the view's own click handling still
		// runs.
		return false;
	}
}
