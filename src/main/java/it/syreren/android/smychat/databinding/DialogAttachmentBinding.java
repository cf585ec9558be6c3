/*
 * Binds the dialog_attachment layout, a LinearLayout root holding four buttons, to typed fields.
 * Callers get an instance from either inflate overload, which inflates the layout and delegates to
 * bind, or from calling bind on a tree they already inflated. bind looks up the buttons in a fixed
 * order and builds the instance only when all four are found. Every public field is therefore
 * non-null and fixed for the life of the instance.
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

public final class DialogAttachmentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnCameraImage;

  @NonNull
  public final Button btnCameraVideo;

  @NonNull
  public final Button btnCancel;

  @NonNull
  public final Button btnFile;

  private DialogAttachmentBinding(@NonNull LinearLayout rootView, @NonNull Button btnCameraImage,
      @NonNull Button btnCameraVideo, @NonNull Button btnCancel, @NonNull Button btnFile) {
    this.rootView = rootView;
    this.btnCameraImage = btnCameraImage;
    this.btnCameraVideo = btnCameraVideo;
    this.btnCancel = btnCancel;
    this.btnFile = btnFile;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAttachmentBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAttachmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_attachment, parent, false);
    // When attachToParent is true, a null parent throws NullPointerException here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAttachmentBinding bind(@NonNull View rootView) {
    // Tracks the ID being looked up so a missing view can be named in the exception.
    int id;
    // The lookups run btnCameraImage, btnCameraVideo, btnCancel, then btnFile. Only the first
    // absent one is reported.
    missingId: {
      id = R.id.btnCameraImage;
      Button btnCameraImage = ViewBindings.findChildViewById(rootView, id);
      if (btnCameraImage == null) {
        break missingId;
      }

      id = R.id.btnCameraVideo;
      Button btnCameraVideo = ViewBindings.findChildViewById(rootView, id);
      if (btnCameraVideo == null) {
        break missingId;
      }

      id = R.id.btnCancel;
      Button btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnFile;
      Button btnFile = ViewBindings.findChildViewById(rootView, id);
      if (btnFile == null) {
        break missingId;
      }

      return new DialogAttachmentBinding((LinearLayout) rootView, btnCameraImage, btnCameraVideo,
          btnCancel, btnFile);
    }
    // getResourceName gives the full resource name of the missing ID for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
