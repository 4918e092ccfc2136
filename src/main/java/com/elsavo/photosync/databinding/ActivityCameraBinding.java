/*
 * Holds typed references to the views of the activity_camera layout, so callers can use them
 * without repeated lookups. Both inflate overloads inflate the layout and pass the root to bind.
 * bind looks up each required child by resource id and builds the binding, or throws if any child
 * is absent, so a partial binding is never returned. The root must be a ConstraintLayout, and it
 * is exposed both through getRoot and as cameraLayout. All fields are final and set once by the
 * private constructor.
 */
package com.elsavo.photosync.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.makeramen.roundedimageview.RoundedImageView;
import com.otaliastudios.cameraview.CameraView;
import com.elsavo.photosync.R;
import com.elsavo.photosync.camera.views.ProgressView;

public final class ActivityCameraBinding implements ViewBinding {
  /**
   * The inflated or passed-in root view, returned by getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout bottomArea;

  @NonNull
  public final AppCompatTextView buttonTapPopup;

  @NonNull
  public final CameraView camera;

  /**
   * This is the same object as rootView: bind assigns the cast root here instead of searching for
   * a child.
   */
  @NonNull
  public final ConstraintLayout cameraLayout;

  @NonNull
  public final View cameraOverlay;

  @NonNull
  public final AppCompatImageButton cameraSideButton;

  @NonNull
  public final AppCompatImageButton closeButton;

  @NonNull
  public final AppCompatImageButton flashButton;

  @NonNull
  public final AppCompatImageButton flashButtonVideo;

  @NonNull
  public final AppCompatImageButton locationButton;

  @NonNull
  public final MediaRouteButton mediaRouteButton;

  @NonNull
  public final RecyclerView modeSelection;

  @NonNull
  public final RoundedImageView preview;

  @NonNull
  public final ProgressView progress;

  @NonNull
  public final AppCompatImageView recordingIndicator;

  @NonNull
  public final AppCompatImageButton settingsButton;

  @NonNull
  public final AppCompatImageButton shutter;

  @NonNull
  public final ConstraintLayout topBar;

  @NonNull
  public final ConstraintLayout topBarVideo;

  @NonNull
  public final AppCompatTextView videoTime;

  @NonNull
  public final AppCompatTextView zoomToogle;

  /**
   * Private, so instances come only from bind after every required view was found non-null.
   */
  private ActivityCameraBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout bottomArea, @NonNull AppCompatTextView buttonTapPopup,
      @NonNull CameraView camera, @NonNull ConstraintLayout cameraLayout,
      @NonNull View cameraOverlay, @NonNull AppCompatImageButton cameraSideButton,
      @NonNull AppCompatImageButton closeButton, @NonNull AppCompatImageButton flashButton,
      @NonNull AppCompatImageButton flashButtonVideo, @NonNull AppCompatImageButton locationButton,
      @NonNull MediaRouteButton mediaRouteButton, @NonNull RecyclerView modeSelection,
      @NonNull RoundedImageView preview, @NonNull ProgressView progress,
      @NonNull AppCompatImageView recordingIndicator, @NonNull AppCompatImageButton settingsButton,
      @NonNull AppCompatImageButton shutter, @NonNull ConstraintLayout topBar,
      @NonNull ConstraintLayout topBarVideo, @NonNull AppCompatTextView videoTime,
      @NonNull AppCompatTextView zoomToogle) {
    this.rootView = rootView;
    this.bottomArea = bottomArea;
    this.buttonTapPopup = buttonTapPopup;
    this.camera = camera;
    this.cameraLayout = cameraLayout;
    this.cameraOverlay = cameraOverlay;
    this.cameraSideButton = cameraSideButton;
    this.closeButton = closeButton;
    this.flashButton = flashButton;
    this.flashButtonVideo = flashButtonVideo;
    this.locationButton = locationButton;
    this.mediaRouteButton = mediaRouteButton;
    this.modeSelection = modeSelection;
    this.preview = preview;
    this.progress = progress;
    this.recordingIndicator = recordingIndicator;
    this.settingsButton = settingsButton;
    this.shutter = shutter;
    this.topBar = topBar;
    this.topBarVideo = topBarVideo;
    this.videoTime = videoTime;
    this.zoomToogle = zoomToogle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the root typed as ConstraintLayout, narrower than the View that ViewBinding
    // declares.
    return rootView;
  }

  @NonNull
  public static ActivityCameraBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the view is not attached, so the caller must place getRoot() into a view
    // hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCameraBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attach set to false and added by hand below. This way root stays the layout's
    // own root and not the parent, which LayoutInflater.inflate returns when it attaches.
    View root = inflater.inflate(R.layout.activity_camera, parent, false);
    // parent must be non-null when attachToParent is true, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCameraBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block lets any failed lookup jump past the constructor call to the error path.
    // id is set before each lookup, so after a break it holds the id of the view that was missing.
    missingId: {
      id = R.id.bottom_area;
      // findChildViewById searches rootView's descendants and returns null when the id is absent.
      // A view of another type under that id fails with ClassCastException at the assignment.
      ConstraintLayout bottomArea = ViewBindings.findChildViewById(rootView, id);
      if (bottomArea == null) {
        break missingId;
      }

      id = R.id.buttonTapPopup;
      AppCompatTextView buttonTapPopup = ViewBindings.findChildViewById(rootView, id);
      if (buttonTapPopup == null) {
        break missingId;
      }

      id = R.id.camera;
      CameraView camera = ViewBindings.findChildViewById(rootView, id);
      if (camera == null) {
        break missingId;
      }

      // No lookup happens here: the root itself serves as cameraLayout, so a root that is not a
      // ConstraintLayout throws ClassCastException.
      ConstraintLayout cameraLayout = (ConstraintLayout) rootView;

      id = R.id.camera_overlay;
      View cameraOverlay = ViewBindings.findChildViewById(rootView, id);
      if (cameraOverlay == null) {
        break missingId;
      }

      id = R.id.cameraSideButton;
      AppCompatImageButton cameraSideButton = ViewBindings.findChildViewById(rootView, id);
      if (cameraSideButton == null) {
        break missingId;
      }

      id = R.id.closeButton;
      AppCompatImageButton closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.flashButton;
      AppCompatImageButton flashButton = ViewBindings.findChildViewById(rootView, id);
      if (flashButton == null) {
        break missingId;
      }

      id = R.id.flashButtonVideo;
      AppCompatImageButton flashButtonVideo = ViewBindings.findChildViewById(rootView, id);
      if (flashButtonVideo == null) {
        break missingId;
      }

      id = R.id.locationButton;
      AppCompatImageButton locationButton = ViewBindings.findChildViewById(rootView, id);
      if (locationButton == null) {
        break missingId;
      }

      id = R.id.mediaRouteButton;
      MediaRouteButton mediaRouteButton = ViewBindings.findChildViewById(rootView, id);
      if (mediaRouteButton == null) {
        break missingId;
      }

      id = R.id.modeSelection;
      RecyclerView modeSelection = ViewBindings.findChildViewById(rootView, id);
      if (modeSelection == null) {
        break missingId;
      }

      id = R.id.preview;
      RoundedImageView preview = ViewBindings.findChildViewById(rootView, id);
      if (preview == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressView progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.recordingIndicator;
      AppCompatImageView recordingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (recordingIndicator == null) {
        break missingId;
      }

      id = R.id.settingsButton;
      AppCompatImageButton settingsButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsButton == null) {
        break missingId;
      }

      id = R.id.shutter;
      AppCompatImageButton shutter = ViewBindings.findChildViewById(rootView, id);
      if (shutter == null) {
        break missingId;
      }

      id = R.id.topBar;
      ConstraintLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.topBarVideo;
      ConstraintLayout topBarVideo = ViewBindings.findChildViewById(rootView, id);
      if (topBarVideo == null) {
        break missingId;
      }

      id = R.id.videoTime;
      AppCompatTextView videoTime = ViewBindings.findChildViewById(rootView, id);
      if (videoTime == null) {
        break missingId;
      }

      // This is the twentieth and last lookup; each earlier one must also have succeeded to get
      // here.
      id = R.id.zoomToogle;
      AppCompatTextView zoomToogle = ViewBindings.findChildViewById(rootView, id);
      if (zoomToogle == null) {
        break missingId;
      }

      // Reached only when every lookup found its view. The root is cast again for rootView, which
      // is the same object as cameraLayout.
      return new ActivityCameraBinding((ConstraintLayout) rootView, bottomArea, buttonTapPopup,
          camera, cameraLayout, cameraOverlay, cameraSideButton, closeButton, flashButton,
          flashButtonVideo, locationButton, mediaRouteButton, modeSelection, preview, progress,
          recordingIndicator, settingsButton, shutter, topBar, topBarVideo, videoTime, zoomToogle);
    }
    // Turns the numeric id into its resource name, such as "com.elsavo.photosync:id/shutter", so
    // the message names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as a NullPointerException, so the error surfaces at bind time rather than at a later
    // use of a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
