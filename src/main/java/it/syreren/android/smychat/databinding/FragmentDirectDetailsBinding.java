/*
 * Holds typed references to the views of one details layout: a progress bar, an avatar image,
 * eight text labels, a plain view, a switch and the LinearLayout root. inflate builds the layout
 * and hands the root to bind, which can also be used on a root inflated elsewhere. bind searches
 * twelve ids in a fixed order and throws with the resource name of the first one missing. The
 * private constructor is reached only when all twelve are present, so every field of a built
 * instance refers to a found view.
 */
package it.syreren.android.smychat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.privezo.alto.CircleImageView;

import it.syreren.android.smychat.R;

public final class FragmentDirectDetailsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ProgressBar activityIndicator;

  /**
   * Typed as the imported CircleImageView class, so the layout must use that class under this id.
   * A plain ImageView there would fail the cast in bind.
   */
  @NonNull
  public final CircleImageView imgAvatar;

  @NonNull
  public final TextView lblCompany;

  @NonNull
  public final TextView lblDivision;

  @NonNull
  public final TextView lblEmail;

  @NonNull
  public final TextView lblFullName;

  @NonNull
  public final TextView lblLastAccess;

  @NonNull
  public final TextView lblMobile;

  @NonNull
  public final TextView lblPhone;

  @NonNull
  public final TextView lblUsername;

  /**
   * Held as a plain View, so any view class may sit under this id. Callers get only the View
   * methods without a cast.
   */
  @NonNull
  public final View onlineView;

  /**
   * This is android.widget.Switch, so the element under this id must be that class or a subclass
   * of it.
   */
  @NonNull
  public final Switch swtEnableNotifications;

  /**
   * Private, so only bind creates instances. The eight TextView parameters run in a row, so their
   * order must match the arguments bind passes exactly, or labels would silently receive the wrong
   * views.
   */
  private FragmentDirectDetailsBinding(@NonNull LinearLayout rootView,
      @NonNull ProgressBar activityIndicator, @NonNull CircleImageView imgAvatar,
      @NonNull TextView lblCompany, @NonNull TextView lblDivision, @NonNull TextView lblEmail,
      @NonNull TextView lblFullName, @NonNull TextView lblLastAccess, @NonNull TextView lblMobile,
      @NonNull TextView lblPhone, @NonNull TextView lblUsername, @NonNull View onlineView,
      @NonNull Switch swtEnableNotifications) {
    this.rootView = rootView;
    this.activityIndicator = activityIndicator;
    this.imgAvatar = imgAvatar;
    this.lblCompany = lblCompany;
    this.lblDivision = lblDivision;
    this.lblEmail = lblEmail;
    this.lblFullName = lblFullName;
    this.lblLastAccess = lblLastAccess;
    this.lblMobile = lblMobile;
    this.lblPhone = lblPhone;
    this.lblUsername = lblUsername;
    this.onlineView = onlineView;
    this.swtEnableNotifications = swtEnableNotifications;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDirectDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDirectDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if any, only supplies layout parameters here, since attaching is off. addView
    // below attaches when asked, which keeps the layout root as the value passed to bind and
    // requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_direct_details, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDirectDetailsBinding bind(@NonNull View rootView) {
    // Any missing child breaks out with its id, which is reported below.
    int id;
    // id is overwritten before each search, so at a break it holds the failing id. If lblEmail is
    // missing, for instance, the first four lookups succeed, the fifth breaks, and lblFullName and
    // the views after it are never searched.
    missingId: {
      id = R.id.activityIndicator;
      ProgressBar activityIndicator = ViewBindings.findChildViewById(rootView, id);
      if (activityIndicator == null) {
        break missingId;
      }

      id = R.id.imgAvatar;
      CircleImageView imgAvatar = ViewBindings.findChildViewById(rootView, id);
      if (imgAvatar == null) {
        break missingId;
      }

      id = R.id.lblCompany;
      TextView lblCompany = ViewBindings.findChildViewById(rootView, id);
      if (lblCompany == null) {
        break missingId;
      }

      id = R.id.lblDivision;
      TextView lblDivision = ViewBindings.findChildViewById(rootView, id);
      if (lblDivision == null) {
        break missingId;
      }

      id = R.id.lblEmail;
      TextView lblEmail = ViewBindings.findChildViewById(rootView, id);
      if (lblEmail == null) {
        break missingId;
      }

      id = R.id.lblFullName;
      TextView lblFullName = ViewBindings.findChildViewById(rootView, id);
      if (lblFullName == null) {
        break missingId;
      }

      id = R.id.lblLastAccess;
      TextView lblLastAccess = ViewBindings.findChildViewById(rootView, id);
      if (lblLastAccess == null) {
        break missingId;
      }

      id = R.id.lblMobile;
      TextView lblMobile = ViewBindings.findChildViewById(rootView, id);
      if (lblMobile == null) {
        break missingId;
      }

      id = R.id.lblPhone;
      TextView lblPhone = ViewBindings.findChildViewById(rootView, id);
      if (lblPhone == null) {
        break missingId;
      }

      id = R.id.lblUsername;
      TextView lblUsername = ViewBindings.findChildViewById(rootView, id);
      if (lblUsername == null) {
        break missingId;
      }

      id = R.id.onlineView;
      View onlineView = ViewBindings.findChildViewById(rootView, id);
      if (onlineView == null) {
        break missingId;
      }

      id = R.id.swtEnableNotifications;
      Switch swtEnableNotifications = ViewBindings.findChildViewById(rootView, id);
      if (swtEnableNotifications == null) {
        break missingId;
      }

      // The cast to LinearLayout happens only here, after all twelve lookups, so a root of another
      // type surfaces as ClassCastException, not as the missing-view error.
      return new FragmentDirectDetailsBinding((LinearLayout) rootView, activityIndicator, imgAvatar,
          lblCompany, lblDivision, lblEmail, lblFullName, lblLastAccess, lblMobile, lblPhone,
          lblUsername, onlineView, swtEnableNotifications);
    }
    // Reached only through a break. A missing swtEnableNotifications, the last lookup, is reported
    // only after the other eleven are found, with a resource name ending in
    // id/swtEnableNotifications.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
