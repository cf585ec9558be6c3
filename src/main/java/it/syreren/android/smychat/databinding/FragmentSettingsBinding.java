/*
 * Binds the settings layout, R.layout.fragment_settings, to typed fields. inflate builds the tree
 * and passes it to bind, which finds the progress bar, both buttons, the logo and the version
 * label by ID and throws if any of them is absent. The RelativeLayout root is stored twice:
 * privately for getRoot and publicly as rootView.
 */
package it.syreren.android.smychat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import it.syreren.android.smychat.R;

public final class FragmentSettingsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView_;

  @NonNull
  public final ProgressBar activityIndicator;

  @NonNull
  public final Button btnLogout;

  @NonNull
  public final Button btnPermissions;

  @NonNull
  public final ImageView imgLogo;

  @NonNull
  public final TextView lblVersion;

  @NonNull
  public final RelativeLayout rootView;

  /**
   * The first parameter fills the private rootView_ field and the last fills the public rootView
   * field; bind passes the same root object to both.
   */
  private FragmentSettingsBinding(@NonNull RelativeLayout rootView,
      @NonNull ProgressBar activityIndicator, @NonNull Button btnLogout,
      @NonNull Button btnPermissions, @NonNull ImageView imgLogo, @NonNull TextView lblVersion,
      @NonNull RelativeLayout rootView_) {
    this.rootView_ = rootView;
    this.activityIndicator = activityIndicator;
    this.btnLogout = btnLogout;
    this.btnPermissions = btnPermissions;
    this.imgLogo = imgLogo;
    this.lblVersion = lblVersion;
    this.rootView = rootView_;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView_;
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if any, only supplies layout params here. A true attachToParent requires a
    // non-null parent for addView.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before every lookup, so a break leaves it holding the first missing ID. For
    // example, if only btnPermissions is absent, id is R.id.btnPermissions.
    missingId: {
      id = R.id.activityIndicator;
      ProgressBar activityIndicator = ViewBindings.findChildViewById(rootView, id);
      if (activityIndicator == null) {
        break missingId;
      }

      id = R.id.btnLogout;
      Button btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.btnPermissions;
      Button btnPermissions = ViewBindings.findChildViewById(rootView, id);
      if (btnPermissions == null) {
        break missingId;
      }

      id = R.id.imgLogo;
      ImageView imgLogo = ViewBindings.findChildViewById(rootView, id);
      if (imgLogo == null) {
        break missingId;
      }

      id = R.id.lblVersion;
      TextView lblVersion = ViewBindings.findChildViewById(rootView, id);
      if (lblVersion == null) {
        break missingId;
      }

      // No lookup is needed for this field because it refers to the root itself. The cast throws
      // ClassCastException if the root is not a RelativeLayout.
      RelativeLayout rootView_ = (RelativeLayout) rootView;

      return new FragmentSettingsBinding((RelativeLayout) rootView, activityIndicator, btnLogout,
          btnPermissions, imgLogo, lblVersion, rootView_);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
