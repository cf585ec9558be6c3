/*
 * Binds the quote view layout, R.layout.quote_view. bind finds the cancel button, the media image
 * and the message and username labels by ID. It then stores the LinearLayout root both privately
 * for getRoot and publicly as quoteView. Code holding a QuoteViewBinding can thus reach the whole
 * quote box and its parts without further lookups.
 */
package it.syreren.android.smychat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import it.syreren.android.smychat.R;

public final class QuoteViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnQuoteCancel;

  @NonNull
  public final ImageView imgQuoteMedia;

  @NonNull
  public final TextView lblQuoteMessage;

  @NonNull
  public final TextView lblQuoteUsername;

  @NonNull
  public final LinearLayout quoteView;

  private QuoteViewBinding(@NonNull LinearLayout rootView, @NonNull Button btnQuoteCancel,
      @NonNull ImageView imgQuoteMedia, @NonNull TextView lblQuoteMessage,
      @NonNull TextView lblQuoteUsername, @NonNull LinearLayout quoteView) {
    this.rootView = rootView;
    this.btnQuoteCancel = btnQuoteCancel;
    this.imgQuoteMedia = imgQuoteMedia;
    this.lblQuoteMessage = lblQuoteMessage;
    this.lblQuoteUsername = lblQuoteUsername;
    this.quoteView = quoteView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static QuoteViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static QuoteViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The optional parent only supplies layout params. A true attachToParent with a null parent
    // throws from addView.
    View root = inflater.inflate(R.layout.quote_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static QuoteViewBinding bind(@NonNull View rootView) {
    int id;
    // id is assigned before each lookup. For example, if lblQuoteMessage is missing, the break
    // leaves R.id.lblQuoteMessage in id and the exception names it.
    missingId: {
      id = R.id.btnQuoteCancel;
      Button btnQuoteCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnQuoteCancel == null) {
        break missingId;
      }

      id = R.id.imgQuoteMedia;
      ImageView imgQuoteMedia = ViewBindings.findChildViewById(rootView, id);
      if (imgQuoteMedia == null) {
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

      // quoteView is the root itself, not a child, so no lookup is made. The cast throws
      // ClassCastException if the root is not a LinearLayout.
      LinearLayout quoteView = (LinearLayout) rootView;

      return new QuoteViewBinding((LinearLayout) rootView, btnQuoteCancel, imgQuoteMedia,
          lblQuoteMessage, lblQuoteUsername, quoteView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
