/*
 * Wraps one group-member row, a RelativeLayout holding an avatar image, four text labels and an
 * online-status view, each exposed as a final field. Both inflate overloads end in bind, which
 * looks up every child by id in a fixed order. It either builds the binding or throws, naming the
 * first id it could not find, so a binding that exists always holds all six children.
 */
package it.syreren.android.smychat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.privezo.alto.CircleImageView;

import it.syreren.android.smychat.R;

public final class RowGroupMemberBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final CircleImageView imgAvatar;

  @NonNull
  public final TextView lblCompany;

  @NonNull
  public final TextView lblLastAccess;

  @NonNull
  public final TextView lblName;

  @NonNull
  public final TextView lblRole;

  /**
   * Typed as a plain View, so any view class under this id satisfies the lookup.
   */
  @NonNull
  public final View onlineView;

  private RowGroupMemberBinding(@NonNull RelativeLayout rootView,
      @NonNull CircleImageView imgAvatar, @NonNull TextView lblCompany,
      @NonNull TextView lblLastAccess, @NonNull TextView lblName, @NonNull TextView lblRole,
      @NonNull View onlineView) {
    this.rootView = rootView;
    this.imgAvatar = imgAvatar;
    this.lblCompany = lblCompany;
    this.lblLastAccess = lblLastAccess;
    this.lblName = lblName;
    this.lblRole = lblRole;
    this.onlineView = onlineView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowGroupMemberBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the row gets no layout params from a container and is not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowGroupMemberBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater take layout params from parent
    // while still returning the row itself, so bind gets the row's root and not parent. parent
    // must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.row_group_member, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowGroupMemberBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id for the error message.
    int id;
    missingId: {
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

      id = R.id.lblLastAccess;
      TextView lblLastAccess = ViewBindings.findChildViewById(rootView, id);
      if (lblLastAccess == null) {
        break missingId;
      }

      id = R.id.lblName;
      TextView lblName = ViewBindings.findChildViewById(rootView, id);
      if (lblName == null) {
        break missingId;
      }

      id = R.id.lblRole;
      TextView lblRole = ViewBindings.findChildViewById(rootView, id);
      if (lblRole == null) {
        break missingId;
      }

      id = R.id.onlineView;
      View onlineView = ViewBindings.findChildViewById(rootView, id);
      if (onlineView == null) {
        break missingId;
      }

      // The cast expects the layout root to be a RelativeLayout; any other root type throws
      // ClassCastException here.
      return new RowGroupMemberBinding((RelativeLayout) rootView, imgAvatar, lblCompany,
          lblLastAccess, lblName, lblRole, onlineView);
    }
    // Reached only through break, with id holding the failed lookup; for example, if lblName is
    // absent, id is R.id.lblName and the three views found before it are dropped.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
