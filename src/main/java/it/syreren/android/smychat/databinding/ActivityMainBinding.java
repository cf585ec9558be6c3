/*
 * Inflates the main activity layout and exposes its progress indicator, fragment container and
 * offline banner as typed, non-null fields. Both inflate overloads go through bind. bind looks up
 * each child by id inside the root and throws a NullPointerException naming the first one not
 * found, so a binding is built only with all three present.
 */
package it.syreren.android.smychat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import it.syreren.android.smychat.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ProgressBar activityIndicator;

  @NonNull
  public final FrameLayout mainFragmentContainer;

  @NonNull
  public final RelativeLayout offlineBanner;

  private ActivityMainBinding(@NonNull RelativeLayout rootView,
      @NonNull ProgressBar activityIndicator, @NonNull FrameLayout mainFragmentContainer,
      @NonNull RelativeLayout offlineBanner) {
    this.rootView = rootView;
    this.activityIndicator = activityIndicator;
    this.mainFragmentContainer = mainFragmentContainer;
    this.offlineBanner = offlineBanner;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is inflated on its own and its layout_ attributes have no container
    // to be resolved against.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by hand after inflation; attachToParent true with a null parent fails at
    // addView.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup sets id first, so a break leaves id on the missing view. The check order is
    // activityIndicator, mainFragmentContainer, offlineBanner, and the first absent one is the one
    // reported.
    missingId: {
      id = R.id.activityIndicator;
      ProgressBar activityIndicator = ViewBindings.findChildViewById(rootView, id);
      if (activityIndicator == null) {
        break missingId;
      }

      id = R.id.mainFragmentContainer;
      FrameLayout mainFragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (mainFragmentContainer == null) {
        break missingId;
      }

      id = R.id.offlineBanner;
      RelativeLayout offlineBanner = ViewBindings.findChildViewById(rootView, id);
      if (offlineBanner == null) {
        break missingId;
      }

      // The root itself is only cast; a layout whose root is not a RelativeLayout fails here with
      // ClassCastException.
      return new ActivityMainBinding((RelativeLayout) rootView, activityIndicator,
          mainFragmentContainer, offlineBanner);
    }
    // The message carries the full resource name in package:id/name form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
