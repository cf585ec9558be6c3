/*
 * Exposes the message composer layout's views as typed final fields: a send button and its
 * background frame, three text labels, an edit field and a WebView. The inflate overloads inflate
 * the layout and then call bind. bind resolves each child in order and builds the object only when
 * all seven are present. Otherwise it throws a NullPointerException naming the first missing id.
 */
package it.syreren.android.smychat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import it.syreren.android.smychat.R;

public final class FragmentMessageComposerBinding implements ViewBinding {
  /**
   * Private root, returned as a LinearLayout by getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnSendMessage;

  @NonNull
  public final FrameLayout btnSendMessageBackgroundView;

  @NonNull
  public final TextView lblFileName;

  @NonNull
  public final TextView lblFileSize;

  @NonNull
  public final TextView lblPreviewNotAvailable;

  @NonNull
  public final EditText txtMessage;

  @NonNull
  public final WebView webView;

  /**
   * Private, so construction always goes through bind's null checks.
   */
  private FragmentMessageComposerBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnSendMessage, @NonNull FrameLayout btnSendMessageBackgroundView,
      @NonNull TextView lblFileName, @NonNull TextView lblFileSize,
      @NonNull TextView lblPreviewNotAvailable, @NonNull EditText txtMessage,
      @NonNull WebView webView) {
    this.rootView = rootView;
    this.btnSendMessage = btnSendMessage;
    this.btnSendMessageBackgroundView = btnSendMessageBackgroundView;
    this.lblFileName = lblFileName;
    this.lblFileSize = lblFileSize;
    this.lblPreviewNotAvailable = lblPreviewNotAvailable;
    this.txtMessage = txtMessage;
    this.webView = webView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMessageComposerBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and false, so the root stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMessageComposerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is handled separately because letting the inflater attach would make it return
    // the parent, not this root.
    View root = inflater.inflate(R.layout.fragment_message_composer, parent, false);
    // attachToParent true with a null parent throws a NullPointerException here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMessageComposerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // On any break, control skips the return and reaches the error path with id set to the failing
    // view's id.
    missingId: {
      id = R.id.btnSendMessage;
      Button btnSendMessage = ViewBindings.findChildViewById(rootView, id);
      if (btnSendMessage == null) {
        break missingId;
      }

      // The button's background frame is looked up separately, so the layout must define both ids.
      id = R.id.btnSendMessageBackgroundView;
      FrameLayout btnSendMessageBackgroundView = ViewBindings.findChildViewById(rootView, id);
      if (btnSendMessageBackgroundView == null) {
        break missingId;
      }

      id = R.id.lblFileName;
      TextView lblFileName = ViewBindings.findChildViewById(rootView, id);
      if (lblFileName == null) {
        break missingId;
      }

      id = R.id.lblFileSize;
      TextView lblFileSize = ViewBindings.findChildViewById(rootView, id);
      if (lblFileSize == null) {
        break missingId;
      }

      id = R.id.lblPreviewNotAvailable;
      TextView lblPreviewNotAvailable = ViewBindings.findChildViewById(rootView, id);
      if (lblPreviewNotAvailable == null) {
        break missingId;
      }

      id = R.id.txtMessage;
      EditText txtMessage = ViewBindings.findChildViewById(rootView, id);
      if (txtMessage == null) {
        break missingId;
      }

      id = R.id.webView;
      // The WebView is required like every other child, so a layout without it cannot be bound.
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new FragmentMessageComposerBinding((LinearLayout) rootView, btnSendMessage,
          btnSendMessageBackgroundView, lblFileName, lblFileSize, lblPreviewNotAvailable,
          txtMessage, webView);
    }
    // For example, if txtMessage is missing, the message ends with the package:id/txtMessage
    // resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
