/*
 * Holds typed references for one page of the media slider layout: a progress bar, an image view, a
 * duration label and a video view. The inflate methods inflate the layout and pass the root to
 * bind. bind confirms that all four children exist before building the object. Unlike the other
 * bindings here, the root is a RelativeLayout.
 */
package it.syreren.android.smychat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.privezo.alto.AltoVideoView;
import com.privezo.alto.TouchImageView;

import it.syreren.android.smychat.R;

public final class FragmentMediaSliderPageBinding implements ViewBinding {
  /**
   * Typed as RelativeLayout, and bind casts the root to that type.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ProgressBar activityIndicator;

  @NonNull
  public final TouchImageView imgMedia;

  @NonNull
  public final TextView lblVideoDuration;

  @NonNull
  public final AltoVideoView videoView;

  /**
   * Reached only from bind, once every child has been found.
   */
  private FragmentMediaSliderPageBinding(@NonNull RelativeLayout rootView,
      @NonNull ProgressBar activityIndicator, @NonNull TouchImageView imgMedia,
      @NonNull TextView lblVideoDuration, @NonNull AltoVideoView videoView) {
    this.rootView = rootView;
    this.activityIndicator = activityIndicator;
    this.imgMedia = imgMedia;
    this.lblVideoDuration = lblVideoDuration;
    this.videoView = videoView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMediaSliderPageBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to passing a null parent and false.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMediaSliderPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False keeps the inflater from returning the parent in place of this page's own root.
    View root = inflater.inflate(R.layout.fragment_media_slider_page, parent, false);
    // Needs a non-null parent, or addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMediaSliderPageBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Leaving the block early means a required view was not found, and id names it.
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

      id = R.id.lblVideoDuration;
      TextView lblVideoDuration = ViewBindings.findChildViewById(rootView, id);
      if (lblVideoDuration == null) {
        break missingId;
      }

      id = R.id.videoView;
      AltoVideoView videoView = ViewBindings.findChildViewById(rootView, id);
      if (videoView == null) {
        break missingId;
      }

      // A root that is not a RelativeLayout makes this cast throw ClassCastException.
      return new FragmentMediaSliderPageBinding((RelativeLayout) rootView, activityIndicator,
          imgMedia, lblVideoDuration, videoView);
    }
    // For example, without videoView, id is R.id.videoView and the message carries its
    // package:id/videoView name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
