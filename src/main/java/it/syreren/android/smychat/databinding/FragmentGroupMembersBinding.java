/*
 * Gives typed access to the views of the group members list layout: a list, a search box, a
 * swipe-to-refresh container, two text labels and a progress bar. The inflate overloads inflate
 * the layout and delegate to bind. bind finds each child in turn and stops with an exception at
 * the first one it cannot find. The resulting object is immutable.
 */
package it.syreren.android.smychat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import it.syreren.android.smychat.R;

public final class FragmentGroupMembersBinding implements ViewBinding {
  /**
   * Private. Callers get it through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ProgressBar activityIndicator;

  @NonNull
  public final TextView lblFilterType;

  @NonNull
  public final TextView lblMembersCount;

  @NonNull
  public final ListView listView;

  @NonNull
  public final SearchView searchView;

  @NonNull
  public final SwipeRefreshLayout swipeRefreshLayout;

  /**
   * Private. Instances come only from bind, so all six child references are non-null.
   */
  private FragmentGroupMembersBinding(@NonNull LinearLayout rootView,
      @NonNull ProgressBar activityIndicator, @NonNull TextView lblFilterType,
      @NonNull TextView lblMembersCount, @NonNull ListView listView,
      @NonNull SearchView searchView, @NonNull SwipeRefreshLayout swipeRefreshLayout) {
    this.rootView = rootView;
    this.activityIndicator = activityIndicator;
    this.lblFilterType = lblFilterType;
    this.lblMembersCount = lblMembersCount;
    this.listView = listView;
    this.searchView = searchView;
    this.swipeRefreshLayout = swipeRefreshLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentGroupMembersBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and attachToParent false.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentGroupMembersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Not attached by the inflater, because with attachment on it would return the parent and the
    // lookups would run against it.
    View root = inflater.inflate(R.layout.fragment_group_members, parent, false);
    // Attaching requires a non-null parent. A null one throws a NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentGroupMembersBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each null result breaks out with id left at the failing lookup's id.
    missingId: {
      id = R.id.activityIndicator;
      ProgressBar activityIndicator = ViewBindings.findChildViewById(rootView, id);
      if (activityIndicator == null) {
        break missingId;
      }

      id = R.id.lblFilterType;
      TextView lblFilterType = ViewBindings.findChildViewById(rootView, id);
      if (lblFilterType == null) {
        break missingId;
      }

      id = R.id.lblMembersCount;
      TextView lblMembersCount = ViewBindings.findChildViewById(rootView, id);
      if (lblMembersCount == null) {
        break missingId;
      }

      id = R.id.listView;
      ListView listView = ViewBindings.findChildViewById(rootView, id);
      if (listView == null) {
        break missingId;
      }

      id = R.id.searchView;
      // This is the AndroidX SearchView, so the layout must use that class for this id.
      SearchView searchView = ViewBindings.findChildViewById(rootView, id);
      if (searchView == null) {
        break missingId;
      }

      id = R.id.swipeRefreshLayout;
      SwipeRefreshLayout swipeRefreshLayout = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefreshLayout == null) {
        break missingId;
      }

      // Casts the root to LinearLayout. Any other root type throws ClassCastException.
      return new FragmentGroupMembersBinding((LinearLayout) rootView, activityIndicator,
          lblFilterType, lblMembersCount, listView, searchView, swipeRefreshLayout);
    }
    // For example, if searchView is missing, id is R.id.searchView and the message reports that
    // resource's package:id/searchView name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
