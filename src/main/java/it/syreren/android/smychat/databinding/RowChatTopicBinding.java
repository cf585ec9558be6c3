/*
 * Binds R.layout.row_chat_topic, whose root must be a LinearLayoutCompat, and holds its two
 * required TextViews, lblTopic and lblTopicType. Both inflate overloads end in bind. bind either
 * returns a fully populated binding or throws a NullPointerException naming the missing ID.
 */
package it.syreren.android.smychat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import it.syreren.android.smychat.R;

public final class RowChatTopicBinding implements ViewBinding {
  @NonNull
  private final LinearLayoutCompat rootView;

  @NonNull
  public final TextView lblTopic;

  @NonNull
  public final TextView lblTopicType;

  private RowChatTopicBinding(@NonNull LinearLayoutCompat rootView, @NonNull TextView lblTopic,
      @NonNull TextView lblTopicType) {
    this.rootView = rootView;
    this.lblTopic = lblTopic;
    this.lblTopicType = lblTopicType;
  }

  @Override
  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static RowChatTopicBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowChatTopicBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater apply the root's layout params
    // without attaching it. Attaching happens only in the next step, which needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.row_chat_topic, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowChatTopicBinding bind(@NonNull View rootView) {
    int id;
    // lblTopic is checked before lblTopicType, so if both are missing, the message names lblTopic.
    missingId: {
      id = R.id.lblTopic;
      TextView lblTopic = ViewBindings.findChildViewById(rootView, id);
      if (lblTopic == null) {
        break missingId;
      }

      id = R.id.lblTopicType;
      TextView lblTopicType = ViewBindings.findChildViewById(rootView, id);
      if (lblTopicType == null) {
        break missingId;
      }

      // The cast to LinearLayoutCompat runs only after both lookups succeed.
      return new RowChatTopicBinding((LinearLayoutCompat) rootView, lblTopic, lblTopicType);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
