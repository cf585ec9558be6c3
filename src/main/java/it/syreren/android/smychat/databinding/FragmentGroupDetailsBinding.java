/*
 * Holds typed references to the views of the group details layout. Both inflate overloads build
 * the layout and pass its root to bind. bind looks up each required child by id in a fixed order
 * and either returns a fully populated instance or throws on the first id it cannot find. Every
 * field is final and set once, and the layout's top element must be a LinearLayout.
 */
package it.syreren.android.smychat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.privezo.alto.CircleImageView;

import it.syreren.android.smychat.R;

public final class FragmentGroupDetailsBinding implements ViewBinding {
  /**
   * Private and reached through getRoot, which returns it as its concrete LinearLayout type rather
   * than a plain View.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ProgressBar activityIndicator;

  @NonNull
  public final CircleImageView imgAvatar;

  @NonNull
  public final TextView lblCreationDate;

  @NonNull
  public final TextView lblGroupDescription;

  @NonNull
  public final TextView lblGroupName;

  @NonNull
  public final TextView lblJoinDate;

  @NonNull
  public final TextView lblRole;

  @NonNull
  public final Switch swtEnableNotifications;

  /**
   * Private, so bind is the only caller, and each child view passed in has already passed a null
   * check there.
   */
  private FragmentGroupDetailsBinding(@NonNull LinearLayout rootView,
      @NonNull ProgressBar activityIndicator, @NonNull CircleImageView imgAvatar,
      @NonNull TextView lblCreationDate, @NonNull TextView lblGroupDescription,
      @NonNull TextView lblGroupName, @NonNull TextView lblJoinDate, @NonNull TextView lblRole,
      @NonNull Switch swtEnableNotifications) {
    this.rootView = rootView;
    this.activityIndicator = activityIndicator;
    this.imgAvatar = imgAvatar;
    this.lblCreationDate = lblCreationDate;
    this.lblGroupDescription = lblGroupDescription;
    this.lblGroupName = lblGroupName;
    this.lblJoinDate = lblJoinDate;
    this.lblRole = lblRole;
    this.swtEnableNotifications = swtEnableNotifications;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentGroupDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent and no attachment, so the root gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentGroupDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False is passed here on purpose: with true the inflater returns the parent instead of the
    // inflated root, and bind would then search the wrong tree. Attaching is done by hand just
    // below.
    View root = inflater.inflate(R.layout.fragment_group_details, parent, false);
    // With attachToParent true, parent must be non-null, or addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentGroupDetailsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The label lets any failed lookup jump past the return to the error path, while id still
    // holds the id that was not found.
    missingId: {
      // Lookups run in field order, and findChildViewById searches below the root rather than the
      // root itself.
      id = R.id.activityIndicator;
      ProgressBar activityIndicator = ViewBindings.findChildViewById(rootView, id);
      if (activityIndicator == null) {
        break missingId;
      }

      id = R.id.imgAvatar;
      CircleImageView imgAvatar = ViewBindings.findChildViewById(rootView, id);
      if (imgAvatar == null) {
        break missingId;
      }

      id = R.id.lblCreationDate;
      TextView lblCreationDate = ViewBindings.findChildViewById(rootView, id);
      if (lblCreationDate == null) {
        break missingId;
      }

      id = R.id.lblGroupDescription;
      TextView lblGroupDescription = ViewBindings.findChildViewById(rootView, id);
      if (lblGroupDescription == null) {
        break missingId;
      }

      id = R.id.lblGroupName;
      TextView lblGroupName = ViewBindings.findChildViewById(rootView, id);
      if (lblGroupName == null) {
        break missingId;
      }

      id = R.id.lblJoinDate;
      TextView lblJoinDate = ViewBindings.findChildViewById(rootView, id);
      if (lblJoinDate == null) {
        break missingId;
      }

      id = R.id.lblRole;
      TextView lblRole = ViewBindings.findChildViewById(rootView, id);
      if (lblRole == null) {
        break missingId;
      }

      id = R.id.swtEnableNotifications;
      Switch swtEnableNotifications = ViewBindings.findChildViewById(rootView, id);
      if (swtEnableNotifications == null) {
        break missingId;
      }

      // Throws ClassCastException if the inflated top element is not a LinearLayout.
      return new FragmentGroupDetailsBinding((LinearLayout) rootView, activityIndicator, imgAvatar,
          lblCreationDate, lblGroupDescription, lblGroupName, lblJoinDate, lblRole,
          swtEnableNotifications);
    }
    // Reached only through a break. For example, if lblRole is absent, id is R.id.lblRole and the
    // message ends with a resource name of the form package:id/lblRole.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
