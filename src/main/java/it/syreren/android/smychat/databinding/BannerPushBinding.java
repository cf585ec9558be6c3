/*
 * Inflates the push banner layout and gives typed access to its round avatar image, background
 * layout and message label. Both inflate overloads finish in bind. bind searches the root for each
 * id and throws a NullPointerException naming the first one missing, so a returned binding always
 * has all three views.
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

import com.privezo.alto.CircleImageView;

import it.syreren.android.smychat.R;

public final class BannerPushBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CircleImageView imgAvatar;

  @NonNull
  public final LinearLayout layoutBackground;

  @NonNull
  public final TextView lblMessage;

  private BannerPushBinding(@NonNull LinearLayout rootView, @NonNull CircleImageView imgAvatar,
      @NonNull LinearLayout layoutBackground, @NonNull TextView lblMessage) {
    this.rootView = rootView;
    this.imgAvatar = imgAvatar;
    this.layoutBackground = layoutBackground;
    this.lblMessage = lblMessage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BannerPushBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and attaches nothing.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BannerPushBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is added to parent by hand only when attachToParent is true, and parent must then
    // be non-null.
    View root = inflater.inflate(R.layout.banner_push, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BannerPushBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup sets id first, so a break leaves id on the missing view. With imgAvatar and
    // lblMessage both absent, imgAvatar is reported because it is checked first.
    missingId: {
      id = R.id.imgAvatar;
      CircleImageView imgAvatar = ViewBindings.findChildViewById(rootView, id);
      if (imgAvatar == null) {
        break missingId;
      }

      id = R.id.layoutBackground;
      LinearLayout layoutBackground = ViewBindings.findChildViewById(rootView, id);
      if (layoutBackground == null) {
        break missingId;
      }

      id = R.id.lblMessage;
      TextView lblMessage = ViewBindings.findChildViewById(rootView, id);
      if (lblMessage == null) {
        break missingId;
      }

      // The root is cast to LinearLayout; any other root type throws ClassCastException.
      return new BannerPushBinding((LinearLayout) rootView, imgAvatar, layoutBackground,
          lblMessage);
    }
    // Reached only by a break; the resource name is in package:id/name form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
