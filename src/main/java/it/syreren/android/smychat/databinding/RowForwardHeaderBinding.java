/*
 * Binds R.layout.row_forward_header and holds its LinearLayout root and the single required
 * lblTitle label. inflate builds the tree and hands it to bind, which returns a binding or throws
 * if lblTitle is absent.
 */
package it.syreren.android.smychat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import it.syreren.android.smychat.R;

public final class RowForwardHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView lblTitle;

  private RowForwardHeaderBinding(@NonNull LinearLayout rootView, @NonNull TextView lblTitle) {
    this.rootView = rootView;
    this.lblTitle = lblTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowForwardHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowForwardHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.row_forward_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowForwardHeaderBinding bind(@NonNull View rootView) {
    // With only one required view, bind tests the lookup directly instead of breaking out of a
    // labeled block. The failure is the same NullPointerException, carrying the resource name of
    // R.id.lblTitle.
    int id = R.id.lblTitle;
    TextView lblTitle = ViewBindings.findChildViewById(rootView, id);
    if (lblTitle == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The root is cast to LinearLayout only after lblTitle has been found.
    return new RowForwardHeaderBinding((LinearLayout) rootView, lblTitle);
  }
}
