/*
 * Gives typed access to the views of the profile layout. inflate builds the view tree from
 * R.layout.fragment_profile and hands it to bind, which looks up each required child by ID and
 * stores it in a final field. Instances can only be made through these static methods, so every
 * binding holds a full set of non-null views and a LinearLayout root. Callers use getRoot as the
 * content view and reach the avatar image, progress bar and labels through the public fields.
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

public final class FragmentProfileBinding implements ViewBinding {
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

  private FragmentProfileBinding(@NonNull LinearLayout rootView,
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
  public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout params from a container until the caller
    // adds it to one.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false and then calling addView lets the parent supply layout params while still
    // returning the layout root rather than the parent. A true attachToParent needs a non-null
    // parent, since addView is called on it.
    View root = inflater.inflate(R.layout.fragment_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentProfileBinding bind(@NonNull View rootView) {
    // id is set before each lookup, so on a break out of the labeled block it names the first view
    // that was not found.
    int id;
    // Lookups run in a fixed order, and the first miss skips straight past the return. For
    // example, if lblEmail is missing, the first four lookups succeed, id holds R.id.lblEmail at
    // the break, and the exception names that resource.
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

      // The cast throws ClassCastException if the given root is not a LinearLayout.
      return new FragmentProfileBinding((LinearLayout) rootView, activityIndicator, imgAvatar,
          lblCompany, lblDivision, lblEmail, lblFullName, lblMobile, lblPhone, lblUsername);
    }
    // getResourceName turns the numeric ID into its package:type/entry name so the message is
    // readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
