/*
 * Shows a preference row with its own layout, whose text wraps instead of being cut to one line.
 * Callers can attach click and long-click handlers. The setters only store the handlers, and they
 * reach the views on the next bind through a recursive walk of the row's view tree.
 */
package com.elsavo.photosync.settings;

import android.annotation.TargetApi;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elsavo.photosync.R;

public class PreferenceText extends Preference {
	private View.OnLongClickListener _listener;
	private View.OnClickListener _clickListener;

	@TargetApi(21)
	public PreferenceText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		setLayoutResource(R.layout.preference_text);
	}

	public PreferenceText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setLayoutResource(R.layout.preference_text);
	}

	public PreferenceText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutResource(R.layout.preference_text);
	}

	public PreferenceText(Context context) {
		super(context);
		setLayoutResource(R.layout.preference_text);
	}

	public void setOnLongClickListener(View.OnLongClickListener listener) {
		_listener = listener;
	}

	public void setOnClickClistener(View.OnClickListener listener) {
		_clickListener = listener;
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		adjustViews(view);
	}

	/**
	 * Applies the stored handlers to this view and to every descendant, so a tap on any child
	 * reaches them, not only a tap on the row itself. A null handler leaves that view's existing
	 * listener as it was.
	 */
	protected void adjustViews(View view) {
		if (_listener != null) {
			view.setOnLongClickListener(_listener);
		}

		if (_clickListener != null) {
			view.setOnClickListener(_clickListener);
		}

		if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup)view;
			for (int i = 0; i < vg.getChildCount(); i++) {
				adjustViews(vg.getChildAt(i));
			}
		} else if (view instanceof TextView) {
			TextView tv = (TextView)view;
			tv.setSingleLine(false);
			tv.setEllipsize(null);
		}
	}
}
