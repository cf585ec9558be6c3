/*
 * Binds a header row from R.layout.row_autocomplete_textview_header. Its structure matches the
 * plain row binding, one lblItem TextView under a LinearLayout root, but it inflates its own
 * layout resource.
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

public final class RowAutocompleteTextviewHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView lblItem;

  private RowAutocompleteTextviewHeaderBinding(@NonNull LinearLayout rootView,
      @NonNull TextView lblItem) {
    this.rootView = rootView;
    this.lblItem = lblItem;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowAutocompleteTextviewHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root has no container layout params until it is added to one.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowAutocompleteTextviewHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A true attachToParent requires a non-null parent, since addView is called on it after
    // inflation.
    View root = inflater.inflate(R.layout.row_autocomplete_textview_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowAutocompleteTextviewHeaderBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // With a single lookup, any break means lblItem is absent, and the exception reports that
      // ID's resource name.
      id = R.id.lblItem;
      TextView lblItem = ViewBindings.findChildViewById(rootView, id);
      if (lblItem == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the header layout's root is not a LinearLayout.
      return new RowAutocompleteTextviewHeaderBinding((LinearLayout) rootView, lblItem);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
