/*
 * Binds the CameraX activity screen, exposing its ConstraintLayout root and twenty required child
 * views as typed fields. inflate creates the tree detached, adds it to the parent if asked, and
 * calls bind. bind looks up each child by id in field order and stops at the first missing one. A
 * binding exists only when every lookup succeeded, so callers can use each field without null
 * checks. The root object appears as both rootView and cameraLayout.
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
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.makeramen.roundedimageview.RoundedImageView;
import com.elsavo.photosync.R;
import com.elsavo.photosync.camera.views.ProgressView;

public final class ActivityCameraxBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Found under R.id.bottom_area. This field and cameraOverlay, found under camera_overlay, are
   * the two whose ids differ from their field names.
   */
  @NonNull
  public final ConstraintLayout bottomArea;

  @NonNull
  public final AppCompatTextView buttonTapPopup;

  /**
   * This is the same object as rootView: it comes from casting the root, not from an id lookup, so
   * bind checks no id for it.
   */
  @NonNull
  public final ConstraintLayout cameraLayout;

  @NonNull
  public final View cameraOverlay;

  @NonNull
  public final AppCompatImageButton cameraSideButton;

  /**
   * The CameraX PreviewView, looked up under R.id.camerax.
   */
  @NonNull
  public final PreviewView camerax;

  @NonNull
  public final AppCompatImageButton closeButton;

  @NonNull
  public final AppCompatImageButton flashButton;

  @NonNull
  public final AppCompatImageButton flashButtonVideo;

  @NonNull
  public final AppCompatImageButton locationButton;

  /**
   * Like every child field here, bind requires this view, so a layout without a mediaRouteButton
   * id makes bind throw.
   */
  @NonNull
  public final MediaRouteButton mediaRouteButton;

  @NonNull
  public final RecyclerView modeSelection;

  @NonNull
  public final RoundedImageView preview;

  /**
   * ProgressView is the app's own view class from the camera.views package, found under
   * R.id.progress.
   */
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
   * Arguments are matched by position, and several parameters share a type: seven
   * AppCompatImageButton, three AppCompatTextView and four ConstraintLayout besides the root.
   * Swapping two of the same type still compiles but binds the wrong views.
   */
  private ActivityCameraxBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout bottomArea, @NonNull AppCompatTextView buttonTapPopup,
      @NonNull ConstraintLayout cameraLayout, @NonNull View cameraOverlay,
      @NonNull AppCompatImageButton cameraSideButton, @NonNull PreviewView camerax,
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
    this.cameraLayout = cameraLayout;
    this.cameraOverlay = cameraOverlay;
    this.cameraSideButton = cameraSideButton;
    this.camerax = camerax;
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
    return rootView;
  }

  @NonNull
  public static ActivityCameraxBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets default layout params and is not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCameraxBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the inflater returns the layout's own root. Attaching it by hand
    // afterwards keeps bind working on that root. Passing true for attachToParent with a null
    // parent throws from addView.
    View root = inflater.inflate(R.layout.activity_camerax, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCameraxBinding bind(@NonNull View rootView) {
    // id tracks the lookup in progress. Every break leaves it on the missing view's id, which the
    // error path after the block turns into the message.
    int id;
    missingId: {
      // Lookups run in field order and stop at the first failure. For example, with both
      // bottom_area and shutter missing, only bottom_area is reported.
      id = R.id.bottom_area;
      ConstraintLayout bottomArea = ViewBindings.findChildViewById(rootView, id);
      if (bottomArea == null) {
        break missingId;
      }

      id = R.id.buttonTapPopup;
      AppCompatTextView buttonTapPopup = ViewBindings.findChildViewById(rootView, id);
      if (buttonTapPopup == null) {
        break missingId;
      }

      // The root cast sits between lookups. A missing bottom_area or buttonTapPopup is reported as
      // a missing view, but once both are found, a root that is not a ConstraintLayout fails here
      // with ClassCastException before the remaining ids are checked.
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

      // The id entry matches the field name, so the error for this view ends in id/camerax.
      id = R.id.camerax;
      PreviewView camerax = ViewBindings.findChildViewById(rootView, id);
      if (camerax == null) {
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

      id = R.id.zoomToogle;
      AppCompatTextView zoomToogle = ViewBindings.findChildViewById(rootView, id);
      if (zoomToogle == null) {
        break missingId;
      }

      // The argument order must match the constructor's parameter order exactly. The root is cast
      // again here and passed alongside cameraLayout, which is the same object.
      return new ActivityCameraxBinding((ConstraintLayout) rootView, bottomArea, buttonTapPopup,
          cameraLayout, cameraOverlay, cameraSideButton, camerax, closeButton, flashButton,
          flashButtonVideo, locationButton, mediaRouteButton, modeSelection, preview, progress,
          recordingIndicator, settingsButton, shutter, topBar, topBarVideo, videoTime,
          zoomToogle);
    }
    // getResourceName turns the int id into a package:type/entry string for the message. If the id
    // has no name in rootView's resources, it throws Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    // No partial binding is ever returned: bind either returns with all twenty children found or
    // ends here.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
