/*
 * Binds the dialog_progress layout to typed fields: a progress bar, a cancel button, a logo image,
 * a message label, and activityIntro, which is the LinearLayout root itself. inflate builds the
 * tree from that layout and hands it to bind. bind looks up the four child views by ID and builds
 * the instance only when all are found. Otherwise it throws with the name of the missing ID.
 */
package it.syreren.android.smychat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import it.syreren.android.smychat.R;

public final class DialogProgressBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ProgressBar activityIndicator;

  /**
   * Same object as rootView, since bind fills it from the root cast rather than from an ID lookup.
   */
  @NonNull
  public final LinearLayout activityIntro;

  @NonNull
  public final Button btnCancel;

  @NonNull
  public final ImageView imgLogo;

  @NonNull
  public final TextView lblMessage;

  private DialogProgressBinding(@NonNull LinearLayout rootView,
      @NonNull ProgressBar activityIndicator, @NonNull LinearLayout activityIntro,
      @NonNull Button btnCancel, @NonNull ImageView imgLogo, @NonNull TextView lblMessage) {
    this.rootView = rootView;
    this.activityIndicator = activityIndicator;
    this.activityIntro = activityIntro;
    this.btnCancel = btnCancel;
    this.imgLogo = imgLogo;
    this.lblMessage = lblMessage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogProgressBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Kept detached here so bind receives the layout root. A given parent only lends its layout
    // params.
    View root = inflater.inflate(R.layout.dialog_progress, parent, false);
    // attachToParent true with a null parent throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogProgressBinding bind(@NonNull View rootView) {
    // Tracks the ID being looked up so a missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.activityIndicator;
      ProgressBar activityIndicator = ViewBindings.findChildViewById(rootView, id);
      if (activityIndicator == null) {
        break missingId;
      }

      // Not looked up by ID: the root is cast and reused. It can never be reported missing, and a
      // root that is not a LinearLayout throws ClassCastException here.
      LinearLayout activityIntro = (LinearLayout) rootView;

      id = R.id.btnCancel;
      Button btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.imgLogo;
      ImageView imgLogo = ViewBindings.findChildViewById(rootView, id);
      if (imgLogo == null) {
        break missingId;
      }

      id = R.id.lblMessage;
      TextView lblMessage = ViewBindings.findChildViewById(rootView, id);
      if (lblMessage == null) {
        break missingId;
      }

      return new DialogProgressBinding((LinearLayout) rootView, activityIndicator, activityIntro,
          btnCancel, imgLogo, lblMessage);
    }
    // Names the first missing view. For example, it names R.id.imgLogo when the progress bar and
    // button are found but the logo is not.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
