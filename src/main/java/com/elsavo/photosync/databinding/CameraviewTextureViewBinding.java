/*
 * Binds a layout whose root is itself a TextureView, so the binding's root and its textureView
 * field are one object. inflate creates the view detached, adds it to the parent if asked, and
 * calls bind, which needs no id lookups.
 */
package com.elsavo.photosync.databinding;

import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.elsavo.photosync.R;

public final class CameraviewTextureViewBinding implements ViewBinding {
  @NonNull
  private final TextureView rootView;

  @NonNull
  public final TextureView textureView;

  private CameraviewTextureViewBinding(@NonNull TextureView rootView,
      @NonNull TextureView textureView) {
    this.rootView = rootView;
    this.textureView = textureView;
  }

  @Override
  @NonNull
  public TextureView getRoot() {
    return rootView;
  }

  @NonNull
  public static CameraviewTextureViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CameraviewTextureViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing true for attachToParent with a null parent throws from addView.
    View root = inflater.inflate(R.layout.cameraview_texture_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CameraviewTextureViewBinding bind(@NonNull View rootView) {
    // With no child lookups, a null root is the only case bind rejects by itself. Any other root
    // that is not a TextureView fails at the cast below with ClassCastException.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    TextureView textureView = (TextureView) rootView;

    return new CameraviewTextureViewBinding((TextureView) rootView, textureView);
  }
}
