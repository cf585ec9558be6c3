/*
 * Gives the chat screen code typed, final references to the views of one inflated layout, so it
 * reads fields instead of searching the view tree. Both inflate overloads inflate the layout and
 * hand its root to bind, which can also be called on its own for a root inflated elsewhere. bind
 * looks up twenty-two required children in a fixed order, stops at the first one that is absent
 * and throws with that view's resource name. The private constructor runs only when every child is
 * found, so a built instance never holds an empty field.
 */
package it.syreren.android.smychat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import it.syreren.android.smychat.R;

public final class FragmentChatBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind passes the same cast root for this field and for rootView, so the
   * two always refer to one LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView_;

  @NonNull
  public final ProgressBar activityIndicator;

  @NonNull
  public final Button btnAttachment;

  @NonNull
  public final Button btnCancelRecord;

  @NonNull
  public final Button btnRecord;

  @NonNull
  public final Button btnScrollToBottom;

  @NonNull
  public final Button btnSendMessage;

  @NonNull
  public final FrameLayout btnSendMessageBackgroundView;

  @NonNull
  public final Button btnTopic;

  @NonNull
  public final LinearLayoutCompat currentTopicView;

  @NonNull
  public final RelativeLayout inputView;

  @NonNull
  public final TextView lblCurrentTopic;

  @NonNull
  public final TextView lblCurrentTopicType;

  @NonNull
  public final TextView lblRecordingTime;

  @NonNull
  public final TextView lblTopDate;

  @NonNull
  public final TextView lblTypersCount;

  @NonNull
  public final ListView listView;

  @NonNull
  public final RelativeLayout listViewContainer;

  @NonNull
  public final View newMessageView;

  @NonNull
  public final ProgressBar progressRecorderMeter;

  /**
   * Not found by id like the other fields. It is the root handed to bind, the same object as the
   * private field behind getRoot.
   */
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final SwipeRefreshLayout swipeRefreshLayout;

  @NonNull
  public final EditText txtMessage;

  @NonNull
  public final LinearLayout typersView;

  /**
   * Private, so instances come only from bind, after every lookup has succeeded. The parameters
   * must stay in the order of the arguments bind passes, because the compiler cannot catch a swap
   * between two views of the same type.
   */
  private FragmentChatBinding(@NonNull LinearLayout rootView_,
      @NonNull ProgressBar activityIndicator, @NonNull Button btnAttachment,
      @NonNull Button btnCancelRecord, @NonNull Button btnRecord,
      @NonNull Button btnScrollToBottom, @NonNull Button btnSendMessage,
      @NonNull FrameLayout btnSendMessageBackgroundView, @NonNull Button btnTopic,
      @NonNull LinearLayoutCompat currentTopicView, @NonNull RelativeLayout inputView,
      @NonNull TextView lblCurrentTopic, @NonNull TextView lblCurrentTopicType,
      @NonNull TextView lblRecordingTime, @NonNull TextView lblTopDate,
      @NonNull TextView lblTypersCount, @NonNull ListView listView,
      @NonNull RelativeLayout listViewContainer, @NonNull View newMessageView,
      @NonNull ProgressBar progressRecorderMeter, @NonNull LinearLayout rootView,
      @NonNull SwipeRefreshLayout swipeRefreshLayout, @NonNull EditText txtMessage,
      @NonNull LinearLayout typersView) {
    this.rootView_ = rootView_;
    this.activityIndicator = activityIndicator;
    this.btnAttachment = btnAttachment;
    this.btnCancelRecord = btnCancelRecord;
    this.btnRecord = btnRecord;
    this.btnScrollToBottom = btnScrollToBottom;
    this.btnSendMessage = btnSendMessage;
    this.btnSendMessageBackgroundView = btnSendMessageBackgroundView;
    this.btnTopic = btnTopic;
    this.currentTopicView = currentTopicView;
    this.inputView = inputView;
    this.lblCurrentTopic = lblCurrentTopic;
    this.lblCurrentTopicType = lblCurrentTopicType;
    this.lblRecordingTime = lblRecordingTime;
    this.lblTopDate = lblTopDate;
    this.lblTypersCount = lblTypersCount;
    this.listView = listView;
    this.listViewContainer = listViewContainer;
    this.newMessageView = newMessageView;
    this.progressRecorderMeter = progressRecorderMeter;
    this.rootView = rootView;
    this.swipeRefreshLayout = swipeRefreshLayout;
    this.txtMessage = txtMessage;
    this.typersView = typersView;
  }

  /**
   * Returns the top of the bound hierarchy, which a caller adds to a container or shows. The
   * looked-up fields point at views found beneath it.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView_;
  }

  /**
   * Inflates with no parent and without attaching, so the root gets no layout parameters from a
   * container, and the caller must add it to a hierarchy itself.
   */
  @NonNull
  public static FragmentChatBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A given parent is passed to the inflater with attaching turned off, which lets the inflater
   * derive layout parameters for the root. Any attaching happens afterwards through addView, so
   * attachToParent set to true needs a non-null parent.
   */
  @NonNull
  public static FragmentChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_chat, parent, false);
    // Attaching is done here rather than in the inflater because an inflater told to attach
    // returns the parent, not the layout root, and bind needs the root itself.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Builds the binding from a root that is already inflated, however it was made. Every view is
   * looked up under this root only.
   */
  @NonNull
  public static FragmentChatBinding bind(@NonNull View rootView) {
    // Any missing child breaks out with its id, which is reported below.
    int id;
    // Each lookup stores its id in id before searching. When a break leaves the block, id
    // therefore names exactly the first view that was not found, and later views are never
    // searched. For example, if both btnAttachment and btnRecord are absent, the block leaves at
    // the second lookup and only btnAttachment is reported.
    missingId: {
      id = R.id.activityIndicator;
      // A null result means no view under the root carries this id. The result is cast to the type
      // of the local variable, so a view of another class under this id fails here with
      // ClassCastException instead of breaking out.
      ProgressBar activityIndicator = ViewBindings.findChildViewById(rootView, id);
      if (activityIndicator == null) {
        break missingId;
      }

      id = R.id.btnAttachment;
      Button btnAttachment = ViewBindings.findChildViewById(rootView, id);
      if (btnAttachment == null) {
        break missingId;
      }

      id = R.id.btnCancelRecord;
      Button btnCancelRecord = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelRecord == null) {
        break missingId;
      }

      id = R.id.btnRecord;
      Button btnRecord = ViewBindings.findChildViewById(rootView, id);
      if (btnRecord == null) {
        break missingId;
      }

      id = R.id.btnScrollToBottom;
      Button btnScrollToBottom = ViewBindings.findChildViewById(rootView, id);
      if (btnScrollToBottom == null) {
        break missingId;
      }

      id = R.id.btnSendMessage;
      Button btnSendMessage = ViewBindings.findChildViewById(rootView, id);
      if (btnSendMessage == null) {
        break missingId;
      }

      id = R.id.btnSendMessageBackgroundView;
      FrameLayout btnSendMessageBackgroundView = ViewBindings.findChildViewById(rootView, id);
      if (btnSendMessageBackgroundView == null) {
        break missingId;
      }

      id = R.id.btnTopic;
      Button btnTopic = ViewBindings.findChildViewById(rootView, id);
      if (btnTopic == null) {
        break missingId;
      }

      id = R.id.currentTopicView;
      LinearLayoutCompat currentTopicView = ViewBindings.findChildViewById(rootView, id);
      if (currentTopicView == null) {
        break missingId;
      }

      id = R.id.inputView;
      RelativeLayout inputView = ViewBindings.findChildViewById(rootView, id);
      if (inputView == null) {
        break missingId;
      }

      id = R.id.lblCurrentTopic;
      TextView lblCurrentTopic = ViewBindings.findChildViewById(rootView, id);
      if (lblCurrentTopic == null) {
        break missingId;
      }

      id = R.id.lblCurrentTopicType;
      TextView lblCurrentTopicType = ViewBindings.findChildViewById(rootView, id);
      if (lblCurrentTopicType == null) {
        break missingId;
      }

      id = R.id.lblRecordingTime;
      TextView lblRecordingTime = ViewBindings.findChildViewById(rootView, id);
      if (lblRecordingTime == null) {
        break missingId;
      }

      id = R.id.lblTopDate;
      TextView lblTopDate = ViewBindings.findChildViewById(rootView, id);
      if (lblTopDate == null) {
        break missingId;
      }

      id = R.id.lblTypersCount;
      TextView lblTypersCount = ViewBindings.findChildViewById(rootView, id);
      if (lblTypersCount == null) {
        break missingId;
      }

      id = R.id.listView;
      ListView listView = ViewBindings.findChildViewById(rootView, id);
      if (listView == null) {
        break missingId;
      }

      id = R.id.listViewContainer;
      RelativeLayout listViewContainer = ViewBindings.findChildViewById(rootView, id);
      if (listViewContainer == null) {
        break missingId;
      }

      id = R.id.newMessageView;
      View newMessageView = ViewBindings.findChildViewById(rootView, id);
      if (newMessageView == null) {
        break missingId;
      }

      id = R.id.progressRecorderMeter;
      ProgressBar progressRecorderMeter = ViewBindings.findChildViewById(rootView, id);
      if (progressRecorderMeter == null) {
        break missingId;
      }

      // The root is cast rather than looked up, and this same cast value is stored in both
      // rootView and rootView_. This line follows the first nineteen lookups, so a root that is
      // not a LinearLayout is only noticed after those pass, and then with ClassCastException.
      LinearLayout rootView1 = (LinearLayout) rootView;

      id = R.id.swipeRefreshLayout;
      SwipeRefreshLayout swipeRefreshLayout = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefreshLayout == null) {
        break missingId;
      }

      id = R.id.txtMessage;
      EditText txtMessage = ViewBindings.findChildViewById(rootView, id);
      if (txtMessage == null) {
        break missingId;
      }

      id = R.id.typersView;
      LinearLayout typersView = ViewBindings.findChildViewById(rootView, id);
      if (typersView == null) {
        break missingId;
      }

      // The arguments follow the constructor's parameter order one for one. Six Buttons and five
      // TextViews are among them, so a swap would still compile and bind the wrong view.
      return new FragmentChatBinding((LinearLayout) rootView, activityIndicator, btnAttachment,
          btnCancelRecord, btnRecord, btnScrollToBottom, btnSendMessage,
          btnSendMessageBackgroundView, btnTopic, currentTopicView, inputView, lblCurrentTopic,
          lblCurrentTopicType, lblRecordingTime, lblTopDate, lblTypersCount, listView,
          listViewContainer, newMessageView, progressRecorderMeter, rootView1, swipeRefreshLayout,
          txtMessage, typersView);
    }
    // Reached only through a break. getResourceName gives the full name in package:type/entry
    // form, so a missing txtMessage yields a message ending in id/txtMessage.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
