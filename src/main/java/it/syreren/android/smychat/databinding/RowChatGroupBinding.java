/*
 * Binds a chat group list row: a RelativeLayout root holding an avatar and six TextViews. inflate
 * loads row_chat_group and hands the view to bind, which looks up each child in alphabetical id
 * order and stops at the first one missing, throwing with that id's resource name. The constructor
 * is private and bind calls it only after every lookup succeeded, so each field of a returned
 * binding is non-null, and rowView and rootView point to the same view.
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

import com.privezo.alto.CircleImageView;

import it.syreren.android.smychat.R;

public final class RowChatGroupBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final CircleImageView imgAvatar;

  @NonNull
  public final TextView lblGroupDescription;

  @NonNull
  public final TextView lblGroupName;

  @NonNull
  public final TextView lblLastMessage;

  @NonNull
  public final TextView lblLastMessageTimestamp;

  @NonNull
  public final TextView lblMute;

  @NonNull
  public final TextView lblNewMessageCounter;

  /**
   * Same object as rootView; it is exposed as a public field, while rootView is reached only
   * through getRoot.
   */
  @NonNull
  public final RelativeLayout rowView;

  private RowChatGroupBinding(@NonNull RelativeLayout rootView, @NonNull CircleImageView imgAvatar,
      @NonNull TextView lblGroupDescription, @NonNull TextView lblGroupName,
      @NonNull TextView lblLastMessage, @NonNull TextView lblLastMessageTimestamp,
      @NonNull TextView lblMute, @NonNull TextView lblNewMessageCounter,
      @NonNull RelativeLayout rowView) {
    this.rootView = rootView;
    this.imgAvatar = imgAvatar;
    this.lblGroupDescription = lblGroupDescription;
    this.lblGroupName = lblGroupName;
    this.lblLastMessage = lblLastMessage;
    this.lblLastMessageTimestamp = lblLastMessageTimestamp;
    this.lblMute = lblMute;
    this.lblNewMessageCounter = lblNewMessageCounter;
    this.rowView = rowView;
  }

  @NonNull
  @Override
  public RelativeLayout getRoot() {
    // Narrowed from View to RelativeLayout, so callers can use RelativeLayout methods on the root
    // without a cast.
    return rootView;
  }

  @NonNull
  public static RowChatGroupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowChatGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets parent only for layout params; the row is added to parent only when
    // attachToParent is true, which then requires a non-null parent.
    View root = inflater.inflate(R.layout.row_chat_group, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowChatGroupBinding bind(@NonNull View rootView) {
    // A missing required child breaks out of the block and is reported by its id.
    int id;
    // id always holds the id just tried, so on a break it names the first missing child; for
    // example a row lacking both lblMute and lblNewMessageCounter reports lblMute.
    missingId: {
      id = R.id.imgAvatar;
      CircleImageView imgAvatar = ViewBindings.findChildViewById(rootView, id);
      if (imgAvatar == null) {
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

      id = R.id.lblLastMessage;
      TextView lblLastMessage = ViewBindings.findChildViewById(rootView, id);
      if (lblLastMessage == null) {
        break missingId;
      }

      id = R.id.lblLastMessageTimestamp;
      TextView lblLastMessageTimestamp = ViewBindings.findChildViewById(rootView, id);
      if (lblLastMessageTimestamp == null) {
        break missingId;
      }

      id = R.id.lblMute;
      TextView lblMute = ViewBindings.findChildViewById(rootView, id);
      if (lblMute == null) {
        break missingId;
      }

      id = R.id.lblNewMessageCounter;
      TextView lblNewMessageCounter = ViewBindings.findChildViewById(rootView, id);
      if (lblNewMessageCounter == null) {
        break missingId;
      }

      // rowView is the root itself, so it is cast rather than looked up; findChildViewById skips
      // the view it is given and would not return the root.
      RelativeLayout rowView = (RelativeLayout) rootView;

      return new RowChatGroupBinding((RelativeLayout) rootView, imgAvatar, lblGroupDescription,
          lblGroupName, lblLastMessage, lblLastMessageTimestamp, lblMute, lblNewMessageCounter,
          rowView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
