/*
 * Wraps the splash layout, whose only bound view is its FrameLayout root. inflate builds
 * R.layout.fragment_splash, and bind stores that root both in the private field behind getRoot and
 * in the public splashView field.
 */
package it.syreren.android.smychat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import it.syreren.android.smychat.R;

public final class FragmentSplashBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout splashView;

  private FragmentSplashBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout splashView) {
    this.rootView = rootView;
    this.splashView = splashView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSplashBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSplashBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_splash, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSplashBinding bind(@NonNull View rootView) {
    // Unlike the ID-based bindings, nothing is searched here. The only checks are this null test
    // and the cast, which throws ClassCastException if the root is not a FrameLayout.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    FrameLayout splashView = (FrameLayout) rootView;

    return new FragmentSplashBinding((FrameLayout) rootView, splashView);
  }
}
