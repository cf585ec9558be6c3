/*
 * Binds the dialog_message_actions layout, a LinearLayout holding ten buttons, to typed fields.
 * inflate builds the view tree from that layout, optionally adds it to a parent, and hands it to
 * bind. bind can also wrap a tree the caller inflated itself. It looks up the ten buttons one
 * after another by ID and calls the constructor only once all are found, so each field of a built
 * instance refers to a found view and never changes.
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

public final class DialogMessageActionsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnCancel;

  @NonNull
  public final Button btnCancelDownload;

  @NonNull
  public final Button btnCancelUpload;

  @NonNull
  public final Button btnCopy;

  @NonNull
  public final Button btnDelete;

  @NonNull
  public final Button btnForceDownload;

  @NonNull
  public final Button btnForward;

  @NonNull
  public final Button btnReply;

  @NonNull
  public final Button btnShowOriginal;

  @NonNull
  public final Button btnTranslate;

  /**
   * Stores each view as given. The constructor is private, so instances come only from bind.
   */
  private DialogMessageActionsBinding(@NonNull LinearLayout rootView, @NonNull Button btnCancel,
      @NonNull Button btnCancelDownload, @NonNull Button btnCancelUpload, @NonNull Button btnCopy,
      @NonNull Button btnDelete, @NonNull Button btnForceDownload, @NonNull Button btnForward,
      @NonNull Button btnReply, @NonNull Button btnShowOriginal, @NonNull Button btnTranslate) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnCancelDownload = btnCancelDownload;
    this.btnCancelUpload = btnCancelUpload;
    this.btnCopy = btnCopy;
    this.btnDelete = btnDelete;
    this.btnForceDownload = btnForceDownload;
    this.btnForward = btnForward;
    this.btnReply = btnReply;
    this.btnShowOriginal = btnShowOriginal;
    this.btnTranslate = btnTranslate;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogMessageActionsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is not
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogMessageActionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates detached, so the layout root itself comes back. A non-null parent only lends
    // its layout params.
    View root = inflater.inflate(R.layout.dialog_message_actions, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true makes this throw NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogMessageActionsBinding bind(@NonNull View rootView) {
    // Tracks the ID being looked up so a missing view can be named in the exception.
    int id;
    // The lookups go in the order of the fields, and a break stops at the first absent button with
    // id still set to it. For example, if btnCopy is missing after the first three are found, id
    // is R.id.btnCopy and the six buttons after it are not searched.
    missingId: {
      id = R.id.btnCancel;
      Button btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnCancelDownload;
      Button btnCancelDownload = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelDownload == null) {
        break missingId;
      }

      id = R.id.btnCancelUpload;
      Button btnCancelUpload = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelUpload == null) {
        break missingId;
      }

      id = R.id.btnCopy;
      Button btnCopy = ViewBindings.findChildViewById(rootView, id);
      if (btnCopy == null) {
        break missingId;
      }

      id = R.id.btnDelete;
      Button btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.btnForceDownload;
      Button btnForceDownload = ViewBindings.findChildViewById(rootView, id);
      if (btnForceDownload == null) {
        break missingId;
      }

      id = R.id.btnForward;
      Button btnForward = ViewBindings.findChildViewById(rootView, id);
      if (btnForward == null) {
        break missingId;
      }

      id = R.id.btnReply;
      Button btnReply = ViewBindings.findChildViewById(rootView, id);
      if (btnReply == null) {
        break missingId;
      }

      id = R.id.btnShowOriginal;
      Button btnShowOriginal = ViewBindings.findChildViewById(rootView, id);
      if (btnShowOriginal == null) {
        break missingId;
      }

      id = R.id.btnTranslate;
      Button btnTranslate = ViewBindings.findChildViewById(rootView, id);
      if (btnTranslate == null) {
        break missingId;
      }

      // Casts the root to LinearLayout, throwing ClassCastException for any other root type.
      return new DialogMessageActionsBinding((LinearLayout) rootView, btnCancel, btnCancelDownload,
          btnCancelUpload, btnCopy, btnDelete, btnForceDownload, btnForward, btnReply,
          btnShowOriginal, btnTranslate);
    }
    // getResourceName expands the numeric ID into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
