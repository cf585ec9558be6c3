/*
 * Binds R.layout.row_deleted_chat_message_right and keeps its RelativeLayout root with three
 * required children: bubbleView, lblMessage and lblTimestamp. Unlike the left-hand deleted row, it
 * has no avatar field. inflate builds the tree and hands it to bind. bind returns a binding only
 * when each ID resolves; otherwise it throws NullPointerException with the missing ID's resource
 * name.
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

import it.syreren.android.smychat.R;

public final class RowDeletedChatMessageRightBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout bubbleView;

  @NonNull
  public final TextView lblMessage;

  @NonNull
  public final TextView lblTimestamp;

  private RowDeletedChatMessageRightBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout bubbleView, @NonNull TextView lblMessage,
      @NonNull TextView lblTimestamp) {
    this.rootView = rootView;
    this.bubbleView = bubbleView;
    this.lblMessage = lblMessage;
    this.lblTimestamp = lblTimestamp;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowDeletedChatMessageRightBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflate(inflater, null, false): the root is neither attached nor given layout
    // params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowDeletedChatMessageRightBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.row_deleted_chat_message_right, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowDeletedChatMessageRightBinding bind(@NonNull View rootView) {
    int id;
    // The first null lookup breaks out of this block. For example, with bubbleView present but
    // lblMessage missing, id equals R.id.lblMessage when the throw runs, so the message names
    // lblMessage.
    missingId: {
      id = R.id.bubbleView;
      LinearLayout bubbleView = ViewBindings.findChildViewById(rootView, id);
      if (bubbleView == null) {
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

      return new RowDeletedChatMessageRightBinding((RelativeLayout) rootView, bubbleView, lblMessage,
          lblTimestamp);
    }
    // getResourceName converts the numeric ID into its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
