/*
 * Binds the custom_main_tab_bar_item layout to typed fields for its dot, icon and title views.
 * inflate builds the view tree, optionally adds it to a parent, and then passes it to bind. bind
 * looks up each view by ID and wraps the views together with the root. A missing ID ends in an
 * exception instead of a binding.
 */
package it.syreren.android.smychat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import it.syreren.android.smychat.R;

public final class CustomMainTabBarItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final View dotView;

  @NonNull
  public final ImageView imgIcon;

  @NonNull
  public final TextView lblTitle;

  private CustomMainTabBarItemBinding(@NonNull RelativeLayout rootView, @NonNull View dotView,
      @NonNull ImageView imgIcon, @NonNull TextView lblTitle) {
    this.rootView = rootView;
    this.dotView = dotView;
    this.imgIcon = imgIcon;
    this.lblTitle = lblTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CustomMainTabBarItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CustomMainTabBarItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the returned view is the layout root itself. A given
    // parent still supplies the root's layout params.
    View root = inflater.inflate(R.layout.custom_main_tab_bar_item, parent, false);
    if (attachToParent) {
      // A non-null parent is needed whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CustomMainTabBarItemBinding bind(@NonNull View rootView) {
    // Tracks the ID being looked up so a missing view can be named in the exception.
    int id;
    // A failed lookup breaks out with id still set to that ID. For example, if imgIcon is missing,
    // id is R.id.imgIcon and lblTitle is never searched.
    missingId: {
      id = R.id.dotView;
      View dotView = ViewBindings.findChildViewById(rootView, id);
      if (dotView == null) {
        break missingId;
      }

      id = R.id.imgIcon;
      ImageView imgIcon = ViewBindings.findChildViewById(rootView, id);
      if (imgIcon == null) {
        break missingId;
      }

      id = R.id.lblTitle;
      TextView lblTitle = ViewBindings.findChildViewById(rootView, id);
      if (lblTitle == null) {
        break missingId;
      }

      return new CustomMainTabBarItemBinding((RelativeLayout) rootView, dotView, imgIcon, lblTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
