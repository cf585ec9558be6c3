/*
 * Wraps the group member profile layout in a single object that exposes its progress bar, avatar
 * view and seven text views as final fields. The inflate overloads create the view tree and then
 * call bind. bind resolves the children one at a time and refuses to build an instance unless
 * every one is present. A missing child surfaces at once as a NullPointerException that names its
 * resource, not later as a null field.
 */
package it.syreren.android.smychat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.privezo.alto.CircleImageView;

import it.syreren.android.smychat.R;

public final class FragmentGroupMemberProfileBinding implements ViewBinding {
  /**
   * The top-level view, typed as LinearLayout because bind casts to it.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ProgressBar activityIndicator;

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
  public final TextView lblMobile;

  @NonNull
  public final TextView lblPhone;

  @NonNull
  public final TextView lblUsername;

  /**
   * Only bind constructs this class, after every child view has been found non-null.
   */
  private FragmentGroupMemberProfileBinding(@NonNull LinearLayout rootView,
      @NonNull ProgressBar activityIndicator, @NonNull CircleImageView imgAvatar,
      @NonNull TextView lblCompany, @NonNull TextView lblDivision, @NonNull TextView lblEmail,
      @NonNull TextView lblFullName, @NonNull TextView lblMobile, @NonNull TextView lblPhone,
      @NonNull TextView lblUsername) {
    this.rootView = rootView;
    this.activityIndicator = activityIndicator;
    this.imgAvatar = imgAvatar;
    this.lblCompany = lblCompany;
    this.lblDivision = lblDivision;
    this.lblEmail = lblEmail;
    this.lblFullName = lblFullName;
    this.lblMobile = lblMobile;
    this.lblPhone = lblPhone;
    this.lblUsername = lblUsername;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentGroupMemberProfileBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the inflated root has no layout params from a container until it is
    // added to one.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentGroupMemberProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is never attached by the inflater itself, so the returned view is the layout's own
    // root and bind can search under it.
    View root = inflater.inflate(R.layout.fragment_group_member_profile, parent, false);
    // A true flag with a null parent fails here with a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentGroupMemberProfileBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Breaking out of this block skips the constructor call and falls through to the error message
    // built from the last assigned id.
    missingId: {
      // id is reassigned before each lookup so the error path can report exactly which view was
      // missing.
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

      // The cast requires the layout's root to be a LinearLayout, or it throws ClassCastException.
      return new FragmentGroupMemberProfileBinding((LinearLayout) rootView, activityIndicator,
          imgAvatar, lblCompany, lblDivision, lblEmail, lblFullName, lblMobile, lblPhone,
          lblUsername);
    }
    // For example, with lblEmail missing, id equals R.id.lblEmail and getResourceName yields a
    // package:id/lblEmail style name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
