/*
 * Inflates the media slider layout and returns typed references to its progress indicator, dots
 * image and ViewPager. inflate always ends in bind, which finds each view by id within the root in
 * a fixed order and throws a NullPointerException naming the first missing id. The constructor is
 * private, so every instance comes from bind with all fields non-null.
 */
package it.syreren.android.smychat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import it.syreren.android.smychat.R;

public final class ActivityMediaSliderBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ProgressBar activityIndicator;

  @NonNull
  public final ImageView imgDots;

  @NonNull
  public final ViewPager viewPager;

  private ActivityMediaSliderBinding(@NonNull RelativeLayout rootView,
      @NonNull ProgressBar activityIndicator, @NonNull ImageView imgDots,
      @NonNull ViewPager viewPager) {
    this.rootView = rootView;
    this.activityIndicator = activityIndicator;
    this.imgDots = imgDots;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMediaSliderBinding inflate(@NonNull LayoutInflater inflater) {
    // Null parent, so nothing is attached and the root's layout_ attributes are not resolved
    // against a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMediaSliderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent only controls the addView below; passing true with a null parent throws
    // there.
    View root = inflater.inflate(R.layout.activity_media_slider, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMediaSliderBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Labeled block: a failed lookup breaks to the throw with id still set to that view. A layout
    // lacking both imgDots and viewPager reports imgDots, which is checked first.
    missingId: {
      id = R.id.activityIndicator;
      ProgressBar activityIndicator = ViewBindings.findChildViewById(rootView, id);
      if (activityIndicator == null) {
        break missingId;
      }

      id = R.id.imgDots;
      ImageView imgDots = ViewBindings.findChildViewById(rootView, id);
      if (imgDots == null) {
        break missingId;
      }

      id = R.id.viewPager;
      ViewPager viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      // The root must be a RelativeLayout, or this cast throws ClassCastException.
      return new ActivityMediaSliderBinding((RelativeLayout) rootView, activityIndicator, imgDots,
          viewPager);
    }
    // Reached only through a break; the resource name is in package:id/name form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
