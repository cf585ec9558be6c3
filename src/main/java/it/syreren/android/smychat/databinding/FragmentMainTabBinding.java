/*
 * Binds the main tab layout, with a progress bar, a TabLayout and a pager, to typed fields.
 * inflate builds the tree and calls bind, which resolves the three children in order and throws
 * naming the first one that is missing.
 */
package it.syreren.android.smychat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.privezo.alto.AltoViewPager;
import com.google.android.material.tabs.TabLayout;

import it.syreren.android.smychat.R;

public final class FragmentMainTabBinding implements ViewBinding {
  /**
   * Returned by getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ProgressBar activityIndicator;

  @NonNull
  public final TabLayout tabs;

  @NonNull
  public final AltoViewPager viewpager;

  private FragmentMainTabBinding(@NonNull LinearLayout rootView,
      @NonNull ProgressBar activityIndicator, @NonNull TabLayout tabs,
      @NonNull AltoViewPager viewpager) {
    this.rootView = rootView;
    this.activityIndicator = activityIndicator;
    this.tabs = tabs;
    this.viewpager = viewpager;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMainTabBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent or attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMainTabBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is kept off so the returned view is the layout root that bind needs.
    View root = inflater.inflate(R.layout.fragment_main_tab, parent, false);
    // A null parent with true throws a NullPointerException here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMainTabBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A missing child breaks out with id still set to it.
    missingId: {
      id = R.id.activityIndicator;
      ProgressBar activityIndicator = ViewBindings.findChildViewById(rootView, id);
      if (activityIndicator == null) {
        break missingId;
      }

      id = R.id.tabs;
      TabLayout tabs = ViewBindings.findChildViewById(rootView, id);
      if (tabs == null) {
        break missingId;
      }

      id = R.id.viewpager;
      AltoViewPager viewpager = ViewBindings.findChildViewById(rootView, id);
      if (viewpager == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or the cast throws ClassCastException.
      return new FragmentMainTabBinding((LinearLayout) rootView, activityIndicator, tabs, viewpager);
    }
    // For example, a missing tabs view gives a message ending with the package:id/tabs resource
    // name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
