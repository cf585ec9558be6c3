/*
 * Inflates or wraps the chat date row, whose root must be a RelativeLayout, and holds its one
 * required TextView, lblDate. Both inflate overloads end in bind, which looks the label up under
 * the root and throws if it is absent, so every instance has both fields set.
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

public final class RowChatDateBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView lblDate;

  private RowChatDateBinding(@NonNull RelativeLayout rootView, @NonNull TextView lblDate) {
    this.rootView = rootView;
    this.lblDate = lblDate;
  }

  @NonNull
  @Override
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowChatDateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowChatDateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false lets parent supply layout params without adding the view; it is added
    // below only when attachToParent is true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.row_chat_date, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowChatDateBinding bind(@NonNull View rootView) {
    // A missing required child breaks out of the block and is reported by its id.
    int id;
    missingId: {
      id = R.id.lblDate;
      TextView lblDate = ViewBindings.findChildViewById(rootView, id);
      if (lblDate == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a RelativeLayout.
      return new RowChatDateBinding((RelativeLayout) rootView, lblDate);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
