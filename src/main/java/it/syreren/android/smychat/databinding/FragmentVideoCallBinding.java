/*
 * Binds the video call screen from R.layout.fragment_video_call. inflate builds the tree, and bind
 * resolves twelve required children and stores them in final fields: the auxiliary button row, six
 * image buttons, the avatar, two labels and two WebRTC SurfaceViewRenderer views. Every binding
 * therefore carries all of these views non-null, with a RelativeLayout root behind getRoot. If a
 * child is absent, bind stops at the first missing one and throws a NullPointerException naming
 * it, so a layout that lacks an ID fails as soon as it is bound.
 */
package it.syreren.android.smychat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.privezo.alto.CircleImageView;

import it.syreren.android.smychat.R;

import org.webrtc.SurfaceViewRenderer;

public final class FragmentVideoCallBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout auxButtonsView;

  @NonNull
  public final ImageButton btnAnswer;

  @NonNull
  public final ImageButton btnDrop;

  @NonNull
  public final ImageButton btnSwapCamera;

  @NonNull
  public final ImageButton btnToggleCamera;

  @NonNull
  public final ImageButton btnToggleHeadphone;

  @NonNull
  public final ImageButton btnToggleMic;

  @NonNull
  public final CircleImageView imgAvatar;

  @NonNull
  public final TextView lblElapsedTime;

  @NonNull
  public final TextView lblMessage;

  @NonNull
  public final SurfaceViewRenderer localVideoView;

  @NonNull
  public final SurfaceViewRenderer remoteVideoView;

  private FragmentVideoCallBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout auxButtonsView, @NonNull ImageButton btnAnswer,
      @NonNull ImageButton btnDrop, @NonNull ImageButton btnSwapCamera,
      @NonNull ImageButton btnToggleCamera, @NonNull ImageButton btnToggleHeadphone,
      @NonNull ImageButton btnToggleMic, @NonNull CircleImageView imgAvatar,
      @NonNull TextView lblElapsedTime, @NonNull TextView lblMessage,
      @NonNull SurfaceViewRenderer localVideoView, @NonNull SurfaceViewRenderer remoteVideoView) {
    this.rootView = rootView;
    this.auxButtonsView = auxButtonsView;
    this.btnAnswer = btnAnswer;
    this.btnDrop = btnDrop;
    this.btnSwapCamera = btnSwapCamera;
    this.btnToggleCamera = btnToggleCamera;
    this.btnToggleHeadphone = btnToggleHeadphone;
    this.btnToggleMic = btnToggleMic;
    this.imgAvatar = imgAvatar;
    this.lblElapsedTime = lblElapsedTime;
    this.lblMessage = lblMessage;
    this.localVideoView = localVideoView;
    this.remoteVideoView = remoteVideoView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentVideoCallBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root receives no container layout params; the caller attaches it, if
    // at all, itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentVideoCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A true attachToParent needs a non-null parent, since addView is called on it. Passing false
    // to the inflater keeps the returned view the layout root.
    View root = inflater.inflate(R.layout.fragment_video_call, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentVideoCallBinding bind(@NonNull View rootView) {
    // id is set before each lookup, so a break leaves the first missing ID in it.
    int id;
    // Lookups run top to bottom and stop at the first miss. For example, if btnDrop is absent,
    // auxButtonsView and btnAnswer are found, id holds R.id.btnDrop at the break, and later views
    // such as the two renderers are never looked up.
    missingId: {
      id = R.id.auxButtonsView;
      LinearLayout auxButtonsView = ViewBindings.findChildViewById(rootView, id);
      if (auxButtonsView == null) {
        break missingId;
      }

      id = R.id.btnAnswer;
      ImageButton btnAnswer = ViewBindings.findChildViewById(rootView, id);
      if (btnAnswer == null) {
        break missingId;
      }

      id = R.id.btnDrop;
      ImageButton btnDrop = ViewBindings.findChildViewById(rootView, id);
      if (btnDrop == null) {
        break missingId;
      }

      id = R.id.btnSwapCamera;
      ImageButton btnSwapCamera = ViewBindings.findChildViewById(rootView, id);
      if (btnSwapCamera == null) {
        break missingId;
      }

      id = R.id.btnToggleCamera;
      ImageButton btnToggleCamera = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleCamera == null) {
        break missingId;
      }

      id = R.id.btnToggleHeadphone;
      ImageButton btnToggleHeadphone = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleHeadphone == null) {
        break missingId;
      }

      id = R.id.btnToggleMic;
      ImageButton btnToggleMic = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleMic == null) {
        break missingId;
      }

      id = R.id.imgAvatar;
      CircleImageView imgAvatar = ViewBindings.findChildViewById(rootView, id);
      if (imgAvatar == null) {
        break missingId;
      }

      id = R.id.lblElapsedTime;
      TextView lblElapsedTime = ViewBindings.findChildViewById(rootView, id);
      if (lblElapsedTime == null) {
        break missingId;
      }

      id = R.id.lblMessage;
      TextView lblMessage = ViewBindings.findChildViewById(rootView, id);
      if (lblMessage == null) {
        break missingId;
      }

      id = R.id.localVideoView;
      SurfaceViewRenderer localVideoView = ViewBindings.findChildViewById(rootView, id);
      if (localVideoView == null) {
        break missingId;
      }

      id = R.id.remoteVideoView;
      SurfaceViewRenderer remoteVideoView = ViewBindings.findChildViewById(rootView, id);
      if (remoteVideoView == null) {
        break missingId;
      }

      // The cast is the only type check on the root. A root that is not a RelativeLayout throws
      // ClassCastException only after all twelve lookups succeed.
      return new FragmentVideoCallBinding((RelativeLayout) rootView, auxButtonsView, btnAnswer,
          btnDrop, btnSwapCamera, btnToggleCamera, btnToggleHeadphone, btnToggleMic, imgAvatar,
          lblElapsedTime, lblMessage, localVideoView, remoteVideoView);
    }
    // getResourceName maps the numeric ID to its package:type/entry form so the message is
    // readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
