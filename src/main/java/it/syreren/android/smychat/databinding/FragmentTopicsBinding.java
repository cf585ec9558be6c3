/*
 * Binds the topics list screen from R.layout.fragment_topics. inflate creates the tree, and bind
 * finds the progress bar, the filter and count labels, the list view, the search view and the
 * swipe-refresh layout by ID. If one is missing, bind fails with an exception that names the first
 * one not found. The LinearLayout root is held both in the private rootView_ field returned by
 * getRoot and in the public rootView field, so callers reach the same object either way.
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

public final class FragmentTopicsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView_;

  @NonNull
  public final ProgressBar activityIndicator;

  @NonNull
  public final TextView lblFilterType;

  @NonNull
  public final TextView lblTopicsCount;

  @NonNull
  public final ListView listView;

  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final SearchView searchView;

  @NonNull
  public final SwipeRefreshLayout swipeRefreshLayout;

  private FragmentTopicsBinding(@NonNull LinearLayout rootView_,
      @NonNull ProgressBar activityIndicator, @NonNull TextView lblFilterType,
      @NonNull TextView lblTopicsCount, @NonNull ListView listView, @NonNull LinearLayout rootView,
      @NonNull SearchView searchView, @NonNull SwipeRefreshLayout swipeRefreshLayout) {
    this.rootView_ = rootView_;
    this.activityIndicator = activityIndicator;
    this.lblFilterType = lblFilterType;
    this.lblTopicsCount = lblTopicsCount;
    this.listView = listView;
    this.rootView = rootView;
    this.searchView = searchView;
    this.swipeRefreshLayout = swipeRefreshLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView_;
  }

  @NonNull
  public static FragmentTopicsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTopicsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching and adding the view afterwards still returns the layout root,
    // not the parent. A true attachToParent with a null parent throws when addView is called.
    View root = inflater.inflate(R.layout.fragment_topics, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTopicsBinding bind(@NonNull View rootView) {
    // Each lookup assigns id first, so after a break it names the view that was not found. For
    // example, if the first three views are present but the list view is not, id is R.id.listView.
    int id;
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

      id = R.id.lblTopicsCount;
      TextView lblTopicsCount = ViewBindings.findChildViewById(rootView, id);
      if (lblTopicsCount == null) {
        break missingId;
      }

      id = R.id.listView;
      ListView listView = ViewBindings.findChildViewById(rootView, id);
      if (listView == null) {
        break missingId;
      }

      // The cast sits between lookups, so a root that is not a LinearLayout throws
      // ClassCastException here, before searchView and swipeRefreshLayout are checked.
      LinearLayout rootView_ = (LinearLayout) rootView;

      id = R.id.searchView;
      SearchView searchView = ViewBindings.findChildViewById(rootView, id);
      if (searchView == null) {
        break missingId;
      }

      id = R.id.swipeRefreshLayout;
      SwipeRefreshLayout swipeRefreshLayout = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefreshLayout == null) {
        break missingId;
      }

      return new FragmentTopicsBinding((LinearLayout) rootView, activityIndicator, lblFilterType,
          lblTopicsCount, listView, rootView_, searchView, swipeRefreshLayout);
    }
    // The numeric ID is resolved to its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
