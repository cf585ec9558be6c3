/*
 * Inflates the permissions screen layout and exposes its two permission buttons with their status
 * images, a restart button, a hint label and the root. bind finds each child by id under the root
 * in a fixed order and throws a NullPointerException naming the first missing one; only a complete
 * pass builds the binding. The root is cast, not looked up, and that one LinearLayout fills both
 * the private root and the public rootView field.
 */
package it.syreren.android.smychat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import it.syreren.android.smychat.R;

public final class ActivityPermissionsBinding implements ViewBinding {
  /**
   * Returned by getRoot.
   */
  @NonNull
  private final LinearLayout root;

  @NonNull
  public final Button btnExternalStorage;

  @NonNull
  public final Button btnPushNotifications;

  @NonNull
  public final Button btnRestart;

  @NonNull
  public final ImageView imgExternalStorage;

  @NonNull
  public final ImageView imgPushNotifications;

  @NonNull
  public final TextView lblHint;

  /**
   * Set from the cast root, not from a child lookup, so it is identical to getRoot().
   */
  @NonNull
  public final LinearLayout rootView;

  private ActivityPermissionsBinding(@NonNull LinearLayout root,
      @NonNull Button btnExternalStorage, @NonNull Button btnPushNotifications,
      @NonNull Button btnRestart, @NonNull ImageView imgExternalStorage,
      @NonNull ImageView imgPushNotifications, @NonNull TextView lblHint,
      @NonNull LinearLayout rootView) {
    this.root = root;
    this.btnExternalStorage = btnExternalStorage;
    this.btnPushNotifications = btnPushNotifications;
    this.btnRestart = btnRestart;
    this.imgExternalStorage = imgExternalStorage;
    this.imgPushNotifications = imgPushNotifications;
    this.lblHint = lblHint;
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return root;
  }

  @NonNull
  public static ActivityPermissionsBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root is not attached and its layout_ attributes are not resolved
    // against a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPermissionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches; the addView below does it by hand, and it throws if attachToParent
    // is true while parent is null.
    View root = inflater.inflate(R.layout.activity_permissions, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPermissionsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A labeled block: any failed lookup breaks to the throw below and skips the remaining
    // lookups.
    missingId: {
      // id is updated before each search, so it names the missing view after a break. The check
      // order is btnExternalStorage, btnPushNotifications, btnRestart, imgExternalStorage,
      // imgPushNotifications, lblHint, and only the first absent one is reported.
      id = R.id.btnExternalStorage;
      Button btnExternalStorage = ViewBindings.findChildViewById(rootView, id);
      if (btnExternalStorage == null) {
        break missingId;
      }

      id = R.id.btnPushNotifications;
      Button btnPushNotifications = ViewBindings.findChildViewById(rootView, id);
      if (btnPushNotifications == null) {
        break missingId;
      }

      id = R.id.btnRestart;
      Button btnRestart = ViewBindings.findChildViewById(rootView, id);
      if (btnRestart == null) {
        break missingId;
      }

      id = R.id.imgExternalStorage;
      ImageView imgExternalStorage = ViewBindings.findChildViewById(rootView, id);
      if (imgExternalStorage == null) {
        break missingId;
      }

      id = R.id.imgPushNotifications;
      ImageView imgPushNotifications = ViewBindings.findChildViewById(rootView, id);
      if (imgPushNotifications == null) {
        break missingId;
      }

      id = R.id.lblHint;
      TextView lblHint = ViewBindings.findChildViewById(rootView, id);
      if (lblHint == null) {
        break missingId;
      }

      // Cast of the root after all lookups pass; a root that is not a LinearLayout throws
      // ClassCastException here.
      LinearLayout rootView_ = (LinearLayout) rootView;

      return new ActivityPermissionsBinding((LinearLayout) rootView, btnExternalStorage,
          btnPushNotifications, btnRestart, imgExternalStorage, imgPushNotifications, lblHint,
          rootView_);
    }
    // The message carries the full name in package:id/name form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
