/*
 * Wraps an inflated R.layout.row_chat_message_right tree and exposes 24 of its descendant views as
 * final fields, with the RelativeLayout root available through getRoot. Both inflate overloads
 * lead to the three-argument inflate, which builds the tree and passes its root to bind. bind
 * looks up each required ID in a fixed order. It calls the private constructor only after every
 * lookup succeeds, so a returned binding never holds a null view. If an ID is absent, bind throws
 * a NullPointerException naming that ID.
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
import com.privezo.alto.RoundedLinearLayout;

import it.syreren.android.smychat.R;

/**
 * Keeps view references only and no other state. Each instance belongs to the one tree given to
 * bind, so another root needs its own bind call.
 */
public final class RowChatMessageRightBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout audioView;

  @NonNull
  public final Button btnPlay;

  @NonNull
  public final LinearLayout bubbleView;

  @NonNull
  public final View dotView;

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
  public final TextView lblPending;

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
  public final TextView lblVideoDuration;

  @NonNull
  public final RelativeLayout mediaView;

  @NonNull
  public final LinearLayout miscMediaView;

  @NonNull
  public final RoundedLinearLayout progressView;

  @NonNull
  public final RoundedLinearLayout quoteView;

  @NonNull
  public final SeekBar sldAudio;

  /**
   * Private, so instances come only from bind, which passes a non-null view for every parameter.
   * The parameter order must stay in step with the constructor call at the end of bind.
   */
  private RowChatMessageRightBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout audioView, @NonNull Button btnPlay, @NonNull LinearLayout bubbleView,
      @NonNull View dotView, @NonNull AltoImageView imgMedia, @NonNull ImageView imgQuoteMedia,
      @NonNull TextView lblAudioCurrentTime, @NonNull TextView lblAudioDuration,
      @NonNull TextView lblForwarded, @NonNull TextView lblMediaStatus, @NonNull TextView lblMessage,
      @NonNull TextView lblMiscMediaDescription, @NonNull TextView lblPending,
      @NonNull TextView lblProgress, @NonNull TextView lblQuoteMessage,
      @NonNull TextView lblQuoteUsername, @NonNull TextView lblTimestamp,
      @NonNull TextView lblTranslated, @NonNull TextView lblVideoDuration,
      @NonNull RelativeLayout mediaView, @NonNull LinearLayout miscMediaView,
      @NonNull RoundedLinearLayout progressView, @NonNull RoundedLinearLayout quoteView,
      @NonNull SeekBar sldAudio) {
    this.rootView = rootView;
    this.audioView = audioView;
    this.btnPlay = btnPlay;
    this.bubbleView = bubbleView;
    this.dotView = dotView;
    this.imgMedia = imgMedia;
    this.imgQuoteMedia = imgQuoteMedia;
    this.lblAudioCurrentTime = lblAudioCurrentTime;
    this.lblAudioDuration = lblAudioDuration;
    this.lblForwarded = lblForwarded;
    this.lblMediaStatus = lblMediaStatus;
    this.lblMessage = lblMessage;
    this.lblMiscMediaDescription = lblMiscMediaDescription;
    this.lblPending = lblPending;
    this.lblProgress = lblProgress;
    this.lblQuoteMessage = lblQuoteMessage;
    this.lblQuoteUsername = lblQuoteUsername;
    this.lblTimestamp = lblTimestamp;
    this.lblTranslated = lblTranslated;
    this.lblVideoDuration = lblVideoDuration;
    this.mediaView = mediaView;
    this.miscMediaView = miscMediaView;
    this.progressView = progressView;
    this.quoteView = quoteView;
    this.sldAudio = sldAudio;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Passes no parent, so the root's layout_ attributes from the XML are not turned into layout
   * params until it is added to a container.
   */
  @NonNull
  public static RowChatMessageRightBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowChatMessageRightBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root. attachToRoot
    // stays false, so the inflater returns the row root itself rather than the parent.
    View root = inflater.inflate(R.layout.row_chat_message_right, parent, false);
    // A true attachToParent needs a non-null parent, otherwise addView throws
    // NullPointerException. The root is added before bind runs, so if bind then throws, the root
    // stays inside parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any already inflated root. The root is cast to RelativeLayout only after every child
   * lookup succeeds. A missing child therefore shows up first as a NullPointerException, and a
   * wrong root type shows up as ClassCastException at the constructor call.
   */
  @NonNull
  public static RowChatMessageRightBinding bind(@NonNull View rootView) {
    // Always holds the ID of the lookup in progress, so after a break it still names the view that
    // was not found.
    int id;
    // Each failed lookup breaks out of this labeled block to the throw after it. Reaching the
    // return inside the block means all 24 views were found.
    missingId: {
      // The order of the lookups decides which ID is reported when several are missing. With both
      // lblMessage and sldAudio absent, the exception names lblMessage, because it is checked
      // first.
      id = R.id.audioView;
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

      id = R.id.imgMedia;
      // The generic lookup result is cast to the declared type at this assignment. An element with
      // this ID of an unrelated class throws ClassCastException here instead of reaching the null
      // check.
      AltoImageView imgMedia = ViewBindings.findChildViewById(rootView, id);
      if (imgMedia == null) {
        break missingId;
      }

      id = R.id.imgQuoteMedia;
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

      id = R.id.lblPending;
      TextView lblPending = ViewBindings.findChildViewById(rootView, id);
      if (lblPending == null) {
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

      id = R.id.lblVideoDuration;
      TextView lblVideoDuration = ViewBindings.findChildViewById(rootView, id);
      if (lblVideoDuration == null) {
        break missingId;
      }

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
      SeekBar sldAudio = ViewBindings.findChildViewById(rootView, id);
      if (sldAudio == null) {
        break missingId;
      }

      // Arguments are matched to constructor parameters by position alone. Many of them are
      // TextViews, so swapping two would still compile but wire labels to the wrong fields.
      return new RowChatMessageRightBinding((RelativeLayout) rootView, audioView, btnPlay,
          bubbleView, dotView, imgMedia, imgQuoteMedia, lblAudioCurrentTime, lblAudioDuration,
          lblForwarded, lblMediaStatus, lblMessage, lblMiscMediaDescription, lblPending, lblProgress,
          lblQuoteMessage, lblQuoteUsername, lblTimestamp, lblTranslated, lblVideoDuration,
          mediaView, miscMediaView, progressView, quoteView, sldAudio);
    }
    // getResourceName turns the numeric ID into its full package:type/entry name, so the message
    // identifies the exact layout ID that was missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
