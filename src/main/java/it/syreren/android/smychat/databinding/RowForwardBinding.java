/*
 * Binds R.layout.row_forward, a RelativeLayout row with four required children: imgAvatar,
 * imgCheck, lblGroupDescription and lblGroupName. inflate produces the view tree and delegates to
 * bind. bind looks the children up in that order and builds the binding only once all four are
 * found. The first missing child ends the search with a NullPointerException naming its ID.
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

import com.privezo.alto.CircleImageView;

import it.syreren.android.smychat.R;

/**
 * Instances keep only view references, one set per inflated row, and bind must be called again for
 * a different root.
 */
public final class RowForwardBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final CircleImageView imgAvatar;

  @NonNull
  public final ImageView imgCheck;

  @NonNull
  public final TextView lblGroupDescription;

  @NonNull
  public final TextView lblGroupName;

  private RowForwardBinding(@NonNull RelativeLayout rootView, @NonNull CircleImageView imgAvatar,
      @NonNull ImageView imgCheck, @NonNull TextView lblGroupDescription,
      @NonNull TextView lblGroupName) {
    this.rootView = rootView;
    this.imgAvatar = imgAvatar;
    this.imgCheck = imgCheck;
    this.lblGroupDescription = lblGroupDescription;
    this.lblGroupName = lblGroupName;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowForwardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowForwardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.row_forward, parent, false);
    // A true attachToParent with a null parent makes addView throw NullPointerException. The view
    // is attached before bind, so a later bind failure still leaves it in parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowForwardBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.imgAvatar;
      CircleImageView imgAvatar = ViewBindings.findChildViewById(rootView, id);
      if (imgAvatar == null) {
        break missingId;
      }

      id = R.id.imgCheck;
      ImageView imgCheck = ViewBindings.findChildViewById(rootView, id);
      if (imgCheck == null) {
        break missingId;
      }

      id = R.id.lblGroupDescription;
      TextView lblGroupDescription = ViewBindings.findChildViewById(rootView, id);
      if (lblGroupDescription == null) {
        break missingId;
      }

      id = R.id.lblGroupName;
      TextView lblGroupName = ViewBindings.findChildViewById(rootView, id);
      if (lblGroupName == null) {
        break missingId;
      }

      // The RelativeLayout cast happens here, after all lookups, so a root of another type throws
      // ClassCastException only when every child ID was present.
      return new RowForwardBinding((RelativeLayout) rootView, imgAvatar, imgCheck,
          lblGroupDescription, lblGroupName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
