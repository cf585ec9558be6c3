/*
 * Inflates the login screen layout and hands back typed references to its required views, failing
 * at once if any is absent. Both inflate overloads end in bind. bind looks up each child by id in
 * a fixed order and throws a NullPointerException naming the first one it cannot find; otherwise
 * it builds the binding with every field non-null.
 */
package it.syreren.android.smychat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import it.syreren.android.smychat.R;

public final class ActivityLoginBinding implements ViewBinding {
  /**
   * Returned by getRoot.
   */
  @NonNull
  private final LinearLayout root;

  @NonNull
  public final ProgressBar activityIndicator;

  @NonNull
  public final Button btnForgotPassword;

  @NonNull
  public final Button btnLogin;

  @NonNull
  public final Button btnPrivacy;

  @NonNull
  public final Button btnRegister;

  @NonNull
  public final TextView lblMessage;

  /**
   * Not looked up by id: bind sets it from the cast root, so it is the same object as getRoot().
   */
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final EditText txtPassword;

  @NonNull
  public final EditText txtUsername;

  private ActivityLoginBinding(@NonNull LinearLayout root,
      @NonNull ProgressBar activityIndicator, @NonNull Button btnForgotPassword,
      @NonNull Button btnLogin, @NonNull Button btnPrivacy, @NonNull Button btnRegister,
      @NonNull TextView lblMessage, @NonNull LinearLayout rootView, @NonNull EditText txtPassword,
      @NonNull EditText txtUsername) {
    this.root = root;
    this.activityIndicator = activityIndicator;
    this.btnForgotPassword = btnForgotPassword;
    this.btnLogin = btnLogin;
    this.btnPrivacy = btnPrivacy;
    this.btnRegister = btnRegister;
    this.lblMessage = lblMessage;
    this.rootView = rootView;
    this.txtPassword = txtPassword;
    this.txtUsername = txtUsername;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return root;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and no attaching, the root's layout_ attributes have no container to be
    // resolved against.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is always inflated unattached and added by hand only when asked; attachToParent
    // true needs a non-null parent, or addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A labeled block: any failed lookup breaks out to the throw below and skips the later
    // lookups, and only a full pass reaches the return.
    missingId: {
      // id is set before each lookup, so after a break it still names the view that was not found.
      // If btnLogin and txtPassword are both absent, only btnLogin is reported, because it is
      // checked first.
      id = R.id.activityIndicator;
      ProgressBar activityIndicator = ViewBindings.findChildViewById(rootView, id);
      if (activityIndicator == null) {
        break missingId;
      }

      id = R.id.btnForgotPassword;
      Button btnForgotPassword = ViewBindings.findChildViewById(rootView, id);
      if (btnForgotPassword == null) {
        break missingId;
      }

      id = R.id.btnLogin;
      Button btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.btnPrivacy;
      Button btnPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (btnPrivacy == null) {
        break missingId;
      }

      id = R.id.btnRegister;
      Button btnRegister = ViewBindings.findChildViewById(rootView, id);
      if (btnRegister == null) {
        break missingId;
      }

      id = R.id.lblMessage;
      TextView lblMessage = ViewBindings.findChildViewById(rootView, id);
      if (lblMessage == null) {
        break missingId;
      }

      // The root is cast, not looked up; a root that is not a LinearLayout throws
      // ClassCastException here instead of the missing-id error.
      LinearLayout rootView_ = (LinearLayout) rootView;

      id = R.id.txtPassword;
      EditText txtPassword = ViewBindings.findChildViewById(rootView, id);
      if (txtPassword == null) {
        break missingId;
      }

      id = R.id.txtUsername;
      EditText txtUsername = ViewBindings.findChildViewById(rootView, id);
      if (txtUsername == null) {
        break missingId;
      }

      // Both root parameters receive the same cast view.
      return new ActivityLoginBinding((LinearLayout) rootView, activityIndicator, btnForgotPassword,
          btnLogin, btnPrivacy, btnRegister, lblMessage, rootView_, txtPassword, txtUsername);
    }
    // getResourceName gives the full package:id/name form, so a missing password field is reported
    // with a name ending in id/txtPassword.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
