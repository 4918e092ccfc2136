/*
 * Binds the surface view layout: a FrameLayout root exposed twice, as rootView and as
 * surfaceViewRoot, plus a SurfaceView found under R.id.surface_view. The inflate overloads produce
 * the detached root, add it to the parent if asked, and pass it to bind, which does the lookup and
 * then the casts.
 */
package com.elsavo.photosync.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elsavo.photosync.R;

public final class CameraviewSurfaceViewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final SurfaceView surfaceView;

  /**
   * Holds the root itself; bind never searches for this view by id.
   */
  @NonNull
  public final FrameLayout surfaceViewRoot;

  private CameraviewSurfaceViewBinding(@NonNull FrameLayout rootView,
      @NonNull SurfaceView surfaceView, @NonNull FrameLayout surfaceViewRoot) {
    this.rootView = rootView;
    this.surfaceView = surfaceView;
    this.surfaceViewRoot = surfaceViewRoot;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CameraviewSurfaceViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CameraviewSurfaceViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.cameraview_surface_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CameraviewSurfaceViewBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // This is the only lookup that can fail, so the error message can only ever name
      // surface_view.
      id = R.id.surface_view;
      SurfaceView surfaceView = ViewBindings.findChildViewById(rootView, id);
      if (surfaceView == null) {
        break missingId;
      }

      // The casts come after the lookup, so a missing child produces the missing-view error before
      // a root that is not a FrameLayout can raise ClassCastException.
      FrameLayout surfaceViewRoot = (FrameLayout) rootView;

      return new CameraviewSurfaceViewBinding((FrameLayout) rootView, surfaceView, surfaceViewRoot);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
