/*
 * Inflates the week bar layout straight into a required parent and wraps that parent; since no
 * child views are looked up, bind only checks for a null root.
 */
package com.elsavo.photosync.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.elsavo.photosync.R;

public final class CvWeekBarBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  private CvWeekBarBinding(@NonNull View rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static CvWeekBarBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // This check stops a null parent before it reaches the inflater, throwing a message that names
    // the argument.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    inflater.inflate(R.layout.cv_week_bar, parent);
    return bind(parent);
  }

  @NonNull
  public static CvWeekBarBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new CvWeekBarBinding(rootView);
  }
}
