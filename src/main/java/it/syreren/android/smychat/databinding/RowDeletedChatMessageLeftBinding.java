/*
 * Binds R.layout.row_deleted_chat_message_left and holds its RelativeLayout root plus four
 * required children: bubbleView, imgAvatar, lblMessage and lblTimestamp. The inflate overloads
 * create the tree and pass its root to bind. bind checks the four IDs in that order and constructs
 * the binding only after all are found. Otherwise it throws NullPointerException naming the first
 * ID that was absent. Every field is final and set once in the private constructor.
 */
package it.syreren.android.smychat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.privezo.alto.CircleImageView;

import it.syreren.android.smychat.R;

public final class RowDeletedChatMessageLeftBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout bubbleView;

  @NonNull
  public final CircleImageView imgAvatar;

  @NonNull
  public final TextView lblMessage;

  @NonNull
  public final TextView lblTimestamp;

  /**
   * Only bind calls this, and only with non-null views, so every public field stays non-null for
   * the life of the instance.
   */
  private RowDeletedChatMessageLeftBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout bubbleView, @NonNull CircleImageView imgAvatar,
      @NonNull TextView lblMessage, @NonNull TextView lblTimestamp) {
    this.rootView = rootView;
    this.bubbleView = bubbleView;
    this.imgAvatar = imgAvatar;
    this.lblMessage = lblMessage;
    this.lblTimestamp = lblTimestamp;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowDeletedChatMessageLeftBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowDeletedChatMessageLeftBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is fixed to false, so the inflater returns the row root itself, and parent only
    // contributes layout params.
    View root = inflater.inflate(R.layout.row_deleted_chat_message_left, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowDeletedChatMessageLeftBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.bubbleView;
      LinearLayout bubbleView = ViewBindings.findChildViewById(rootView, id);
      if (bubbleView == null) {
        break missingId;
      }

      id = R.id.imgAvatar;
      // The lookup result is cast to the declared avatar type on assignment. An element of an
      // unrelated class under this ID throws ClassCastException instead of reaching the null
      // check.
      CircleImageView imgAvatar = ViewBindings.findChildViewById(rootView, id);
      if (imgAvatar == null) {
        break missingId;
      }

      id = R.id.lblMessage;
      TextView lblMessage = ViewBindings.findChildViewById(rootView, id);
      if (lblMessage == null) {
        break missingId;
      }

      id = R.id.lblTimestamp;
      TextView lblTimestamp = ViewBindings.findChildViewById(rootView, id);
      if (lblTimestamp == null) {
        break missingId;
      }

      return new RowDeletedChatMessageLeftBinding((RelativeLayout) rootView, bubbleView, imgAvatar,
          lblMessage, lblTimestamp);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
