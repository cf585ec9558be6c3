/*
 * Binds the left-hand chat message row: a RelativeLayout root holding 25 required children, among
 * them thirteen TextViews, a Button, a SeekBar and several layout containers. Both inflate
 * overloads load row_chat_message_left and pass the root to bind, which resolves every child by id
 * and either builds the binding or throws naming the first id it could not find. The constructor
 * is private and bind calls it only after every lookup succeeded, so each field of a returned
 * binding is non-null.
 */
package it.syreren.android.smychat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.privezo.alto.AltoImageView;
import com.privezo.alto.CircleImageView;
import com.privezo.alto.RoundedLinearLayout;

import it.syreren.android.smychat.R;

public final class RowChatMessageLeftBinding implements ViewBinding {
  /**
   * Kept private and reached through getRoot; it is the view bind received, cast to
   * RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout audioView;

  @NonNull
  public final Button btnPlay;

  @NonNull
  public final LinearLayout bubbleView;

  /**
   * Bound as a plain View, so callers get only View methods on it without a cast.
   */
  @NonNull
  public final View dotView;

  @NonNull
  public final CircleImageView imgAvatar;

  @NonNull
  public final AltoImageView imgMedia;

  @NonNull
  public final ImageView imgQuoteMedia;

  @NonNull
  public final TextView lblAudioCurrentTime;

  @NonNull
  public final TextView lblAudioDuration;

  @NonNull
  public final TextView lblForwarded;

  @NonNull
  public final TextView lblMediaStatus;

  @NonNull
  public final TextView lblMessage;

  @NonNull
  public final TextView lblMiscMediaDescription;

  @NonNull
  public final TextView lblProgress;

  @NonNull
  public final TextView lblQuoteMessage;

  @NonNull
  public final TextView lblQuoteUsername;

  @NonNull
  public final TextView lblTimestamp;

  @NonNull
  public final TextView lblTranslated;

  @NonNull
  public final TextView lblUsername;

  @NonNull
  public final TextView lblVideoDuration;

  @NonNull
  public final RelativeLayout mediaView;

  @NonNull
  public final LinearLayout miscMediaView;

  /**
   * progressView and quoteView share the RoundedLinearLayout type, while bubbleView and
   * miscMediaView are plain LinearLayouts.
   */
  @NonNull
  public final RoundedLinearLayout progressView;

  @NonNull
  public final RoundedLinearLayout quoteView;

  @NonNull
  public final SeekBar sldAudio;

  /**
   * Parameters follow field order; since thirteen of them are TextViews, swapping two in a call
   * still compiles but binds the wrong labels.
   */
  private RowChatMessageLeftBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout audioView, @NonNull Button btnPlay, @NonNull LinearLayout bubbleView,
      @NonNull View dotView, @NonNull CircleImageView imgAvatar, @NonNull AltoImageView imgMedia,
      @NonNull ImageView imgQuoteMedia, @NonNull TextView lblAudioCurrentTime,
      @NonNull TextView lblAudioDuration, @NonNull TextView lblForwarded,
      @NonNull TextView lblMediaStatus, @NonNull TextView lblMessage,
      @NonNull TextView lblMiscMediaDescription, @NonNull TextView lblProgress,
      @NonNull TextView lblQuoteMessage, @NonNull TextView lblQuoteUsername,
      @NonNull TextView lblTimestamp, @NonNull TextView lblTranslated,
      @NonNull TextView lblUsername, @NonNull TextView lblVideoDuration,
      @NonNull RelativeLayout mediaView, @NonNull LinearLayout miscMediaView,
      @NonNull RoundedLinearLayout progressView, @NonNull RoundedLinearLayout quoteView,
      @NonNull SeekBar sldAudio) {
    this.rootView = rootView;
    this.audioView = audioView;
    this.btnPlay = btnPlay;
    this.bubbleView = bubbleView;
    this.dotView = dotView;
    this.imgAvatar = imgAvatar;
    this.imgMedia = imgMedia;
    this.imgQuoteMedia = imgQuoteMedia;
    this.lblAudioCurrentTime = lblAudioCurrentTime;
    this.lblAudioDuration = lblAudioDuration;
    this.lblForwarded = lblForwarded;
    this.lblMediaStatus = lblMediaStatus;
    this.lblMessage = lblMessage;
    this.lblMiscMediaDescription = lblMiscMediaDescription;
    this.lblProgress = lblProgress;
    this.lblQuoteMessage = lblQuoteMessage;
    this.lblQuoteUsername = lblQuoteUsername;
    this.lblTimestamp = lblTimestamp;
    this.lblTranslated = lblTranslated;
    this.lblUsername = lblUsername;
    this.lblVideoDuration = lblVideoDuration;
    this.mediaView = mediaView;
    this.miscMediaView = miscMediaView;
    this.progressView = progressView;
    this.quoteView = quoteView;
    this.sldAudio = sldAudio;
  }

  /**
   * Narrowed from View to RelativeLayout, so RelativeLayout methods are available on the root
   * directly.
   */
  @NonNull
  @Override
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowChatMessageLeftBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflated root gets no parent-derived layout params and is left
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowChatMessageLeftBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not forwarded: inflating unattached still uses parent for layout params,
    // and addView below runs only when attachToParent is true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.row_chat_message_left, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowChatMessageLeftBinding bind(@NonNull View rootView) {
    // A missing required child breaks out of the block and is reported by its id.
    int id;
    // Children are looked up in alphabetical id order, so with several missing the reported one is
    // the earliest; for example a row lacking both lblMessage and sldAudio reports lblMessage.
    missingId: {
      id = R.id.audioView;
      // findChildViewById is generic and its result is cast to the declared type on assignment, so
      // a child with the right id but the wrong class throws ClassCastException here instead of
      // reaching the missing-view error.
      RelativeLayout audioView = ViewBindings.findChildViewById(rootView, id);
      if (audioView == null) {
        break missingId;
      }

      id = R.id.btnPlay;
      Button btnPlay = ViewBindings.findChildViewById(rootView, id);
      if (btnPlay == null) {
        break missingId;
      }

      id = R.id.bubbleView;
      LinearLayout bubbleView = ViewBindings.findChildViewById(rootView, id);
      if (bubbleView == null) {
        break missingId;
      }

      id = R.id.dotView;
      View dotView = ViewBindings.findChildViewById(rootView, id);
      if (dotView == null) {
        break missingId;
      }

      id = R.id.imgAvatar;
      CircleImageView imgAvatar = ViewBindings.findChildViewById(rootView, id);
      if (imgAvatar == null) {
        break missingId;
      }

      id = R.id.imgMedia;
      // The layout must hold an AltoImageView under this id; a plain ImageView with the same id
      // would fail the cast.
      AltoImageView imgMedia = ViewBindings.findChildViewById(rootView, id);
      if (imgMedia == null) {
        break missingId;
      }

      id = R.id.imgQuoteMedia;
      // Unlike imgMedia, this is declared as a plain ImageView, so any ImageView subclass in the
      // layout satisfies it.
      ImageView imgQuoteMedia = ViewBindings.findChildViewById(rootView, id);
      if (imgQuoteMedia == null) {
        break missingId;
      }

      id = R.id.lblAudioCurrentTime;
      TextView lblAudioCurrentTime = ViewBindings.findChildViewById(rootView, id);
      if (lblAudioCurrentTime == null) {
        break missingId;
      }

      id = R.id.lblAudioDuration;
      TextView lblAudioDuration = ViewBindings.findChildViewById(rootView, id);
      if (lblAudioDuration == null) {
        break missingId;
      }

      id = R.id.lblForwarded;
      TextView lblForwarded = ViewBindings.findChildViewById(rootView, id);
      if (lblForwarded == null) {
        break missingId;
      }

      id = R.id.lblMediaStatus;
      TextView lblMediaStatus = ViewBindings.findChildViewById(rootView, id);
      if (lblMediaStatus == null) {
        break missingId;
      }

      id = R.id.lblMessage;
      TextView lblMessage = ViewBindings.findChildViewById(rootView, id);
      if (lblMessage == null) {
        break missingId;
      }

      id = R.id.lblMiscMediaDescription;
      TextView lblMiscMediaDescription = ViewBindings.findChildViewById(rootView, id);
      if (lblMiscMediaDescription == null) {
        break missingId;
      }

      id = R.id.lblProgress;
      TextView lblProgress = ViewBindings.findChildViewById(rootView, id);
      if (lblProgress == null) {
        break missingId;
      }

      id = R.id.lblQuoteMessage;
      TextView lblQuoteMessage = ViewBindings.findChildViewById(rootView, id);
      if (lblQuoteMessage == null) {
        break missingId;
      }

      id = R.id.lblQuoteUsername;
      TextView lblQuoteUsername = ViewBindings.findChildViewById(rootView, id);
      if (lblQuoteUsername == null) {
        break missingId;
      }

      id = R.id.lblTimestamp;
      TextView lblTimestamp = ViewBindings.findChildViewById(rootView, id);
      if (lblTimestamp == null) {
        break missingId;
      }

      id = R.id.lblTranslated;
      TextView lblTranslated = ViewBindings.findChildViewById(rootView, id);
      if (lblTranslated == null) {
        break missingId;
      }

      id = R.id.lblUsername;
      TextView lblUsername = ViewBindings.findChildViewById(rootView, id);
      if (lblUsername == null) {
        break missingId;
      }

      id = R.id.lblVideoDuration;
      TextView lblVideoDuration = ViewBindings.findChildViewById(rootView, id);
      if (lblVideoDuration == null) {
        break missingId;
      }

      // mediaView and audioView are both RelativeLayouts, so a layout that swapped their ids would
      // still bind without error.
      id = R.id.mediaView;
      RelativeLayout mediaView = ViewBindings.findChildViewById(rootView, id);
      if (mediaView == null) {
        break missingId;
      }

      id = R.id.miscMediaView;
      LinearLayout miscMediaView = ViewBindings.findChildViewById(rootView, id);
      if (miscMediaView == null) {
        break missingId;
      }

      id = R.id.progressView;
      RoundedLinearLayout progressView = ViewBindings.findChildViewById(rootView, id);
      if (progressView == null) {
        break missingId;
      }

      id = R.id.quoteView;
      RoundedLinearLayout quoteView = ViewBindings.findChildViewById(rootView, id);
      if (quoteView == null) {
        break missingId;
      }

      id = R.id.sldAudio;
      // This is the last lookup; reaching the return below means all 25 children were found.
      SeekBar sldAudio = ViewBindings.findChildViewById(rootView, id);
      if (sldAudio == null) {
        break missingId;
      }

      // The root is cast to RelativeLayout only here, so a root of another type fails with
      // ClassCastException after all children have been found.
      return new RowChatMessageLeftBinding((RelativeLayout) rootView, audioView, btnPlay,
          bubbleView, dotView, imgAvatar, imgMedia, imgQuoteMedia, lblAudioCurrentTime,
          lblAudioDuration, lblForwarded, lblMediaStatus, lblMessage, lblMiscMediaDescription,
          lblProgress, lblQuoteMessage, lblQuoteUsername, lblTimestamp, lblTranslated, lblUsername,
          lblVideoDuration, mediaView, miscMediaView, progressView, quoteView, sldAudio);
    }
    // getResourceName returns the package:type/name form, for example
    // "it.syreren.android.smychat:id/sldAudio", so the message identifies the missing view's id.
    String missingId = rootView.getResources().getResourceName(id);
    // An exception is thrown rather than null returned, keeping the @NonNull contract on bind's
    // result.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
