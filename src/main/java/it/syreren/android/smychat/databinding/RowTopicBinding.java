/*
 * Binds the row_topic layout, a RelativeLayout root holding two TextViews, lblTopic and
 * lblTopicType. Both inflate overloads end in bind, which looks the two labels up in that order.
 * It returns a binding only when both exist; otherwise it throws a NullPointerException naming the
 * first missing id.
 */
package it.syreren.android.smychat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import it.syreren.android.smychat.R;

public final class RowTopicBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView lblTopic;

  @NonNull
  public final TextView lblTopicType;

  private RowTopicBinding(@NonNull RelativeLayout rootView, @NonNull TextView lblTopic,
      @NonNull TextView lblTopicType) {
    this.rootView = rootView;
    this.lblTopic = lblTopic;
    this.lblTopicType = lblTopicType;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowTopicBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowTopicBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the inflater returns the row itself and uses parent only for
    // layout params; the row is added to parent separately below.
    View root = inflater.inflate(R.layout.row_topic, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowTopicBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id for the error message.
    int id;
    missingId: {
      id = R.id.lblTopic;
      TextView lblTopic = ViewBindings.findChildViewById(rootView, id);
      if (lblTopic == null) {
        break missingId;
      }

      // Reached only if lblTopic was found, so a layout missing both labels reports lblTopic.
      id = R.id.lblTopicType;
      TextView lblTopicType = ViewBindings.findChildViewById(rootView, id);
      if (lblTopicType == null) {
        break missingId;
      }

      return new RowTopicBinding((RelativeLayout) rootView, lblTopic, lblTopicType);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
