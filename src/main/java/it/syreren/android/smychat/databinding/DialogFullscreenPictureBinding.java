/*
 * Binds the dialog_fullscreen_picture layout to typed fields for its progress bar and its
 * TouchImageView. inflate turns the layout into a view tree and passes it to bind. bind finds both
 * views by ID and wraps them together with the RelativeLayout root. If either view is missing, no
 * instance is built and an exception names the ID.
 */
package it.syreren.android.smychat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.privezo.alto.TouchImageView;

import it.syreren.android.smychat.R;

public final class DialogFullscreenPictureBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ProgressBar activityIndicator;

  @NonNull
  public final TouchImageView imgMedia;

  private DialogFullscreenPictureBinding(@NonNull RelativeLayout rootView,
      @NonNull ProgressBar activityIndicator, @NonNull TouchImageView imgMedia) {
    this.rootView = rootView;
    this.activityIndicator = activityIndicator;
    this.imgMedia = imgMedia;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogFullscreenPictureBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogFullscreenPictureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given only for layout params. Attaching is done separately below, so the root,
    // not the parent, goes to bind.
    View root = inflater.inflate(R.layout.dialog_fullscreen_picture, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogFullscreenPictureBinding bind(@NonNull View rootView) {
    // Tracks the ID being looked up so a missing view can be named in the exception.
    int id;
    // If activityIndicator is found but imgMedia is not, id is left at R.id.imgMedia, so the
    // message names imgMedia.
    missingId: {
      id = R.id.activityIndicator;
      ProgressBar activityIndicator = ViewBindings.findChildViewById(rootView, id);
      if (activityIndicator == null) {
        break missingId;
      }

      id = R.id.imgMedia;
      TouchImageView imgMedia = ViewBindings.findChildViewById(rootView, id);
      if (imgMedia == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a RelativeLayout.
      return new DialogFullscreenPictureBinding((RelativeLayout) rootView, activityIndicator,
          imgMedia);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
