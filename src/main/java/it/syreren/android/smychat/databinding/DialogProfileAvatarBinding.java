/*
 * Binds the dialog_profile_avatar layout to typed fields for five buttons over a LinearLayout
 * root. Either inflate overload inflates the layout and ends in bind, which callers may also use
 * on a tree they inflated. bind finds each button by ID and builds the instance only if all five
 * exist. Otherwise it throws with the name of the missing ID.
 */
package it.syreren.android.smychat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import it.syreren.android.smychat.R;

public final class DialogProfileAvatarBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnCameraImage;

  @NonNull
  public final Button btnCancel;

  @NonNull
  public final Button btnLoadImage;

  @NonNull
  public final Button btnRemove;

  @NonNull
  public final Button btnShow;

  /**
   * Private, so instances come only from bind after every lookup has succeeded.
   */
  private DialogProfileAvatarBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnCameraImage, @NonNull Button btnCancel, @NonNull Button btnLoadImage,
      @NonNull Button btnRemove, @NonNull Button btnShow) {
    this.rootView = rootView;
    this.btnCameraImage = btnCameraImage;
    this.btnCancel = btnCancel;
    this.btnLoadImage = btnLoadImage;
    this.btnRemove = btnRemove;
    this.btnShow = btnShow;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogProfileAvatarBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching: the root is returned detached and without container layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogProfileAvatarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false, so the layout root, not the parent, is what bind receives.
    View root = inflater.inflate(R.layout.dialog_profile_avatar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogProfileAvatarBinding bind(@NonNull View rootView) {
    // Tracks the ID being looked up so a missing view can be named in the exception.
    int id;
    // Lookups run btnCameraImage, btnCancel, btnLoadImage, btnRemove, then btnShow. If btnRemove
    // is absent, id is left at R.id.btnRemove and btnShow is never searched.
    missingId: {
      id = R.id.btnCameraImage;
      Button btnCameraImage = ViewBindings.findChildViewById(rootView, id);
      if (btnCameraImage == null) {
        break missingId;
      }

      id = R.id.btnCancel;
      Button btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnLoadImage;
      Button btnLoadImage = ViewBindings.findChildViewById(rootView, id);
      if (btnLoadImage == null) {
        break missingId;
      }

      id = R.id.btnRemove;
      Button btnRemove = ViewBindings.findChildViewById(rootView, id);
      if (btnRemove == null) {
        break missingId;
      }

      id = R.id.btnShow;
      Button btnShow = ViewBindings.findChildViewById(rootView, id);
      if (btnShow == null) {
        break missingId;
      }

      return new DialogProfileAvatarBinding((LinearLayout) rootView, btnCameraImage, btnCancel,
          btnLoadImage, btnRemove, btnShow);
    }
    // The exception is a NullPointerException carrying the full resource name, not just the
    // number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
