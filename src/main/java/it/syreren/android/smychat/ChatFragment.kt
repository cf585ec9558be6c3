package it.syreren.android.smychat

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.AbsListView
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.privezo.alto.AltoAction
import com.privezo.alto.AltoAppCompactActivity
import com.privezo.alto.AltoFragment
import com.privezo.alto.AltoReturnCode
import com.privezo.alto.AltoUtil
import com.squareup.picasso.Picasso

import it.syreren.android.smychat.adapters.ChatItemsListAdapter
import it.syreren.android.smychat.dataManager.DataManager
import it.syreren.android.smychat.databinding.FragmentChatBinding
import it.syreren.android.smychat.media.CameraManager
import it.syreren.android.smychat.media.DownloadManager
import it.syreren.android.smychat.media.FileUtils
import it.syreren.android.smychat.media.MediaHelper
import it.syreren.android.smychat.media.PickedMedia
import it.syreren.android.smychat.media.UploadManager
import it.syreren.android.smychat.realtime.RealtimeManager
import it.syreren.android.smychat.realtime.RealtimeObserver
import it.syreren.android.smychat.syreren.ChatGroup
import it.syreren.android.smychat.syreren.ChatGroupLastSync
import it.syreren.android.smychat.syreren.ChatGroupLiveInfo
import it.syreren.android.smychat.syreren.ChatGroupTopic
import it.syreren.android.smychat.syreren.ChatItem
import it.syreren.android.smychat.syreren.ChatMessage
import it.syreren.android.smychat.syreren.GroupMember
import it.syreren.android.smychat.syreren.Media
import it.syreren.android.smychat.syreren.QuotedChatMessage
import it.syreren.android.smychat.syreren.User
import it.syreren.android.smychat.soundManager.AudioPlayer
import it.syreren.android.smychat.soundManager.AudioRecorder
import it.syreren.android.smychat.soundManager.SoundManager
import it.syreren.android.smychat.webServiceManager.WebServiceAction
import it.syreren.android.smychat.webServiceManager.WebServiceManager

import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.UUID

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray

/**
 * Implements the adapter's listener so taps, long presses, quote taps and audio controls on rows
 * built by ChatItemsListAdapter come back to the onTap... and onSldAudio methods here.
 */
class ChatFragment: AltoFragment(), ChatItemsListAdapter.ChatItemsListAdapterListener {
    /**
     * View binding, non-null only between onCreateView and onDestroyView; the asynchronous
     * callbacks test it for null and return early so they do not touch views that are gone.
     */
    private var b: FragmentChatBinding? = null
    private val webServiceManager = WebServiceManager.sharedInstance
    private val realtimeManager = RealtimeManager.sharedInstance
    private val audioPlayer = AudioPlayer.sharedInstance
    private val audioRecorder = AudioRecorder.sharedInstance
    /**
     * Assigned in onViewCreated; openQuoteView and closeQuoteView throw if they run before that.
     */
    private lateinit var quoteView: ViewGroup
    /**
     * Request codes handed to startActivityForResult and compared again in onActivityResult.
     */
    private val FILE_INTENT_CODE = 100
    private val CAMERA_IMAGE_INTENT_CODE = 101
    private val CAMERA_VIDEO_INTENT_CODE = 102

    // <editor-fold desc="Constants">
    private val CHAT_MESSAGES_PER_PACKET = 25L
    /**
     * A scroll that comes within this many rows of either end of the list starts topLoad or
     * bottomLoad.
     */
    private val CHAT_MESSAGES_LEFT_TO_TRIGGER_TOP_AND_BOTTOM_LOAD = 3
    // </editor-fold>
    // <editor-fold desc="Members">
    private lateinit var currentUser: User
    /**
     * Read by setupFragment, onStart and onCreateOptionsMenu, so the creator must assign it before
     * the fragment is shown; when restoring, setupFragment replaces it with the copy from the
     * saved bundle.
     */
    lateinit var currentChatGroup: ChatGroup
    /**
     * Random id chosen per fresh instance; every realtime observer is added under it, so
     * removeAllObservers drops them together. It is saved and restored so a recreated fragment
     * keeps the same key.
     */
    private lateinit var realtimeObserverSenderId: String






    /**
     * Topic stamped on outgoing messages. It is set from the topic picker, from the newest loaded
     * message on the first load, or from an incoming message while the user is not typing.
     */
    private var currentTopic: ChatGroupTopic? = null
    /**
     * Quote attached to the next sent message; closeQuoteView clears it after each send.
     */
    private var currentQuotedMessage: QuotedChatMessage? = null
    /**
     * Mirrors the typing state last sent to the server: setIsTyping calls updateTyper only when
     * the value changes, and the typers handler subtracts one from the count while it is true.
     */
    private var isTyping = false
    /**
     * Cleared when the user starts a touch scroll and set again by the scroll-to-bottom button and
     * by sending; while true, incoming realtime messages scroll the list to the bottom.
     */
    var autoscrollOnNewMessages = true
    /**
     * When true, handleMessages scrolls to the first unread message and picks up the current
     * topic, then clears it. loadData sets it again after the local load so the web-service sync
     * repeats that step with fuller data.
     */
    private var isFirstLoad = true
    /**
     * True while a realtime server fetch is running; the scroll listener starts no further page
     * loads until handleMessages or a reconnect clears it.
     */
    private var isLoadingMessages = false
    /**
     * Armed by a touch scroll or by handleMessages receiving a non-empty batch, and disarmed when
     * a page load starts, so one drag triggers at most one load and an empty batch stops loading
     * until the user touches the list again.
     */
    private var enableScrollToLoad = false
    /**
     * Message to scroll to once the next batch arrives through handleMessages on a non-first load;
     * it is consumed there.
     */
    private var jumpToMessageId: String? = null
    private var glowingMessageId: String? = null
    /**
     * Captured in setupFragment before scrolling can move the member's read marker, and used on
     * the first load as a scroll target when no unread message is found.
     */
    private var initialLastReadMessageId: String? = null
    /**
     * Becomes true once a batch contains the group's live lastMessageId, or when the group has no
     * messages. New realtime messages are appended only while it is true, so a list showing older
     * history gets no gap before the new message.
     */
    private var isLastMessageLoaded = false
    private var isSync = false
    /**
     * The single "new messages" divider row. addNextMessages creates one only while this is null,
     * and sending a message hides it and drops the reference.
     */
    private var newMessageDivider: ChatItem? = null
    /**
     * Rows in display order: the new-messages divider, date lines, topic lines and messages. The
     * adapter shows this list and the list view's positions index into it directly.
     */
    private var chatItems = ArrayList<ChatItem>()
    /**
     * Maps messageId to its message row only (no date, topic or divider rows); used to skip
     * duplicates when merging and to find a message's position for scrolling and row updates.
     */
    private var chatItemsMap = HashMap<String, ChatItem>()
    /**
     * Oldest and newest message rows currently loaded; addNextMessages and addPrevMessages
     * recompute both by scanning chatItems, and they are the anchors for topLoad and bottomLoad.
     */
    private var oldestLoadedMessage: ChatMessage? = null
    private var newestLoadedMessage: ChatMessage? = null
    private var chatItemsListAdapter: ChatItemsListAdapter? = null
    /**
     * List width captured when the adapter is first built and passed to it; 0 means not yet
     * measured. Saved so a recreated fragment reuses it.
     */
    private var listViewWidth = 0f
    // </editor-fold>

    // <editor-fold desc="Lifecycle">
    override fun onCreate(savedInstanceState: Bundle?) {
        // setHasOptionsMenu makes the host call onCreateOptionsMenu and onOptionsItemSelected for
        // this fragment.
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        currentUser = webServiceManager.currentUser!!
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Inflated without a parent; the binding is kept in b until onDestroyView.
        b = FragmentChatBinding.inflate(inflater)
        return b!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing b lets late network and media callbacks see that the view is gone and return
        // early.
        b = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Looked up by id from the root view rather than through the binding; the quote banner's
        // cancel button is bound later in openQuoteView.
        quoteView = view.findViewById<ViewGroup>(R.id.quoteView)

        b!!.lblTopDate.visibility = View.GONE
        b!!.btnScrollToBottom.visibility = View.GONE
        // Re-enables autoscroll and scrolls to the group's live last message. When that message is
        // not in chatItemsMap, it loads from the local store the range after the newest loaded
        // message up to the last stored one and scrolls there, and it also requests the same start
        // from the web service with jumpToMessageId set so handleMessages scrolls once that batch
        // arrives.
        b!!.btnScrollToBottom.setOnClickListener {
            autoscrollOnNewMessages = true
            // Nothing happens when the group has no live info or no last message id.
            val messageId = currentChatGroup.liveInfo?.lastMessageId ?: return@setOnClickListener
            // scrollToMessage returns false when the id is not among the loaded rows, which is
            // what sends the click into the loading branch.
            if (!scrollToMessage(messageId, true)) {
                val firstMessageId = newestLoadedMessage?.messageId
                val lastMessageId = DataManager.getLastChatMessage(currentChatGroup.groupId)?.messageId
                if (firstMessageId != null && lastMessageId != null) {
                    loadOfflineMessages(firstMessageId, lastMessageId, false) {
                        scrollToMessage(lastMessageId, true)
                    }
                }
                jumpToMessageId = messageId
                if (firstMessageId != null) {
                    loadDataAtDate(firstMessageId, messageId, false)
                }
            }
        }

            b!!.listView.isLongClickable = true
            // The item position indexes chatItems directly. Only rows with a non-deleted message
            // open the actions dialog; the listener returns true in all cases so the long click is
            // consumed.
            b!!.listView.setOnItemLongClickListener { _, _, position, _ ->
                val chatItem = this.chatItems[position]
                if (chatItem.chatMessage != null && !chatItem.chatMessage!!.isDeleted) {
                    showMessageActionsDialog(chatItem)
                }
                return@setOnItemLongClickListener true
            }

            // The listener keeps the previous first and last visible positions in its own fields
            // so each onScroll can tell the direction of movement.
            b!!.listView.setOnScrollListener(object : AbsListView.OnScrollListener {
                var oldFirstVisibleItem = 0
                var oldFirstCellToTop: Int? = null
                var oldLastItem = 0

                override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                    when (scrollState) {
                        AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL -> {
                            // A finger drag arms scroll-to-load, stops autoscroll and shows the
                            // date of the top row while the list moves.
                            enableScrollToLoad = true
                            autoscrollOnNewMessages = false
                            showTopDate(getTopDate())
                        }

                        // When the list settles, the date label fades out again.
                        AbsListView.OnScrollListener.SCROLL_STATE_IDLE -> hideTopDate()
                    }
                }

                override fun onScroll(
                    view: AbsListView,
                    firstVisibleItem: Int,
                    visibleItemCount: Int,
                    totalItemCount: Int
                ) {
                    if (chatItems.size > 0) {
                        val child: View? = b!!.listView.getChildAt(0)
                        val firstCellToTop =
                            b!!.listView.firstVisiblePosition * (child?.height
                                ?: 0) - (child?.getTop() ?: 0)
                        // Index of the last visible row; with firstVisibleItem 40 and 8 visible
                        // rows it is 47.
                        val lastItem = visibleItemCount + firstVisibleItem - 1
                        if (enableScrollToLoad) {
                            if (! isLoadingMessages) {
                                // Loads older messages only when within 3 rows of the top and
                                // moving upward: first visible 2 after 3 triggers topLoad, 2 after
                                // 1 does not.
                                if (firstVisibleItem < CHAT_MESSAGES_LEFT_TO_TRIGGER_TOP_AND_BOTTOM_LOAD && firstVisibleItem < oldFirstVisibleItem) {
                                    // Disarmed before the load starts so the following onScroll
                                    // calls of the same motion do not start a second load.
                                    enableScrollToLoad = false
                                    topLoad()
                                } else if (lastItem >= (totalItemCount - CHAT_MESSAGES_LEFT_TO_TRIGGER_TOP_AND_BOTTOM_LOAD) && lastItem > oldLastItem) {
                                    enableScrollToLoad = false
                                    bottomLoad()
                                }
                            }
                        }
                        // The read marker is advanced only when the last visible row changes, not
                        // on every scroll callback.
                        if (lastItem != oldLastItem) {
                            setLastVisibleMessageAsRead(lastItem)
                        }
                        oldFirstCellToTop = firstCellToTop
                        oldFirstVisibleItem = firstVisibleItem
                        oldLastItem = lastItem
                    }
                    // Compares against the row count minus 12; with 100 rows the button shows
                    // while the last visible position is at most 88, and from 89 on it hides
                    // together with the new-message badge.
                    if (b!!.listView.lastVisiblePosition <= (totalItemCount - (CHAT_MESSAGES_PER_PACKET / 2))) {
                        b!!.btnScrollToBottom.visibility = View.VISIBLE
                    } else {
                        b!!.btnScrollToBottom.visibility = View.GONE
                        b!!.newMessageView.visibility = View.GONE
                    }
                }
            })
            // Pull-to-refresh loads older messages, the same as scrolling near the top.
            b!!.swipeRefreshLayout.setOnRefreshListener {
                topLoad()
            }

        b!!.activityIndicator.visibility = View.GONE
        b!!.txtMessage.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Any non-empty text marks the user as typing; emptying the field does not clear it,
            // which happens on focus loss, on send or when recording stops.
            override fun afterTextChanged(editable: Editable?) {
                if (b!!.txtMessage.text!!.isNotEmpty()) {
                    setIsTyping(true)
                }
            }
        })
        b!!.txtMessage.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                setIsTyping(false)
            }
        }
        // Sends only non-empty text. Before sending it drops the new-messages divider and forces
        // autoscroll, and when the last stored message is not among the loaded rows it loads the
        // local range after newestLoadedMessage so the sent message follows the latest history.
        b!!.btnSendMessage.setOnClickListener {
            if (b!!.txtMessage.text != null && b!!.txtMessage.text!!.isNotEmpty()) {
                newMessageDivider?.isHidden = true
                newMessageDivider = null
                autoscrollOnNewMessages = true
                setIsTyping(false)
                val lastMessageId = DataManager.getLastChatMessage(currentChatGroup.groupId)?.messageId
                if (lastMessageId != null && !scrollToMessage(lastMessageId, true)) {
                    loadOfflineMessages(newestLoadedMessage?.messageId, lastMessageId, false, null)
                }
                // The text is read here, before sendMessage clears the field.
                sendMessage(b!!.txtMessage.text.toString(), null)
            }
        }
        b!!.btnTopic.setOnClickListener { gotoTopics() }
        b!!.btnAttachment.setOnClickListener { showAttachmentDialog() }
        // Recording needs RECORD_AUDIO; the request goes through the activity, so nothing happens
        // when the activity is not an AltoAppCompactActivity, and a refusal shows the microphone
        // warning.
        b!!.btnRecord.setOnClickListener {
            (activity as? AltoAppCompactActivity?)?.checkAndAskPermission(Manifest.permission.RECORD_AUDIO) { granted ->
                if (granted) {
                    RecordToggleCallback(this).invoke(granted)
                } else {
                    showEnableMicPermissionDialog()
                }
            }
        }
        // Discards the current recording; cancelRecording does nothing when no recording is
        // running.
        b!!.btnCancelRecord.setOnClickListener {
            cancelRecording()
        }
    }

    /**
     * Direct chats get a menu with a details item and a video-call item, group chats only a
     * details item; each icon is tinted white with SRC_IN.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)


        // The menu is cleared before inflating so repeated calls do not stack duplicate items.
        menu.clear()

            if (currentChatGroup.isDirect) {
                inflater.inflate(R.menu.chat_fragment_direct_right_menu, menu)
                var icon =
                    ContextCompat.getDrawable(
                        requireContext(),
                        R.drawable.ic_user_cog
                    )
                if (icon != null) {
                    icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
                }
                menu.findItem(R.id.action_group_details).setIcon(icon)
                icon = ContextCompat.getDrawable(
                        requireContext(),
                        R.drawable.ic_phone
                )
                if (icon != null) {
                    icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
                }
                menu.findItem(R.id.action_video_call).setIcon(icon)

            } else {
                inflater.inflate(R.menu.chat_fragment_right_menu, menu)
                val icon =
                    ContextCompat.getDrawable(requireContext(), R.drawable.ic_users_cog)
                if (icon != null) {
                    icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
                }
                menu.findItem(R.id.action_group_details).setIcon(icon)


            }
        }

    /**
     * The details item opens the direct or group details screen. The video-call item is refused
     * while recording, then asks for CAMERA and, only after that is granted, RECORD_AUDIO; the
     * call opens only when both are granted, and each refusal shows its own warning.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.action_group_details) {
            if (currentChatGroup.isDirect) {
                gotoDirectDetails()
            } else {
                gotoGroupDetails()

            }
        }
        else if (id == R.id.action_video_call) {
            if (audioRecorder.isRecording()) {
                // Returning false here keeps a call from starting over a running recording.
                return false
            }
            val altoActivity = activity as? AltoAppCompactActivity?
            altoActivity?.checkAndAskPermission(Manifest.permission.CAMERA) { cameraGranted ->
                if (cameraGranted) {
                    altoActivity?.checkAndAskPermission(Manifest.permission.RECORD_AUDIO) { micGranted ->
                        if (micGranted) {
                            gotoVideoCall()
                        } else {
                            showEnableMicPermissionDialog()
                        }
                    }
                } else {
                    showEnableCameraPermissionDialog()
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * A fresh start initialises state and loads messages, while a start with saved state restores
     * the snapshot parked by onSaveInstanceState; both paths then refresh the header and the
     * recording controls.
     */
    override fun setupFragment(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            // A new observer key per fresh instance; restored instances take the saved key
            // instead.
            realtimeObserverSenderId = UUID.randomUUID().toString()
            // Taken before any scrolling can update the member's read marker.
            initialLastReadMessageId = currentChatGroup.groupMember?.lastReadMessageId
            if (currentChatGroup.liveInfo != null) {
                // Opening the chat acknowledges every message currently in the group:
                // ackMessageCount is set to the live messageCount and pushed to the server and the
                // event bus.
                currentChatGroup.groupMember?.ackMessageCount =
                    currentChatGroup.liveInfo!!.messageCount
                updateGroupMemberLiveInfo(true)
            }
            // A group with no messages has nothing to page in, so realtime messages may be
            // appended at once.
            if ((currentChatGroup.liveInfo?.messageCount ?: 0) == 0) {
                isLastMessageLoaded = true
            }
            if (!currentChatGroup.isEnabled) {
                AltoUtil.showToast(context!!, getString(R.string.disabled_chat_group_warning))
            }
            // Starts the local load followed by the web-service sync.
            loadData()
        } else {
            // The state comes from AppDelegate's snapshot map, not from savedInstanceState; the
            // non-nullable casts throw when a key is missing, so the keys must match the ones
            // written in onSaveInstanceState.
            val bundle =
                AppDelegate.getInstance().snapshot["ChatFragmentBundle"] as Bundle
            realtimeObserverSenderId = bundle["realtimeObserverSenderId"] as String
            autoscrollOnNewMessages = bundle["autoscrollOnNewMessages"] as Boolean
            isFirstLoad = bundle["isFirstLoad"] as Boolean
            isLoadingMessages = bundle["isLoadingMessages"] as Boolean
            enableScrollToLoad = bundle["enableScrollToLoad"] as Boolean
            jumpToMessageId = bundle["jumpToMessageId"] as? String
            glowingMessageId = bundle["glowingMessageId"] as? String
            initialLastReadMessageId = bundle["initialLastReadMessageId"] as? String
            isLastMessageLoaded = bundle["isLastMessageLoaded"] as Boolean
            isSync = bundle["isSync"] as Boolean
            chatItems = bundle["chatItems"] as ArrayList<ChatItem>
            chatItemsMap = bundle["chatItemsMap"] as HashMap<String, ChatItem>
            oldestLoadedMessage = bundle["oldestLoadedMessage"] as? ChatMessage
            newestLoadedMessage = bundle["newestLoadedMessage"] as? ChatMessage
            listViewWidth = bundle["listViewWidth"] as Float
            currentTopic = bundle["currentTopic"] as? ChatGroupTopic
            currentQuotedMessage = bundle["currentQuotedMessage"] as? QuotedChatMessage
            isTyping = bundle["isTyping"] as Boolean
            currentChatGroup = bundle["currentChatGroup"] as ChatGroup
            // Clearing the entry means a snapshot is restored at most once.
            AppDelegate.getInstance().snapshot["ChatFragmentBundle"] = null
            // A new instance has no adapter yet, so refreshListView builds one around the restored
            // chatItems.
            refreshListView()
        }
        refreshFields()
        refreshAudioRecordingStatus()
    }

    /**
     * Packs the loading flags, the loaded rows and their index, the window bounds, the topic, the
     * quote and the chat group into a Bundle. It is stored in AppDelegate's snapshot map under
     * ChatFragmentBundle rather than in outState, and setupFragment reads the same keys back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val bundle = Bundle()
        bundle.putSerializable("realtimeObserverSenderId", realtimeObserverSenderId)
        bundle.putBoolean("autoscrollOnNewMessages", autoscrollOnNewMessages)
        bundle.putBoolean("isFirstLoad", isFirstLoad)
        bundle.putBoolean("isLoadingMessages", isLoadingMessages)
        bundle.putBoolean("enableScrollToLoad", enableScrollToLoad)
        bundle.putString("jumpToMessageId", jumpToMessageId)
        bundle.putString("glowingMessageId", glowingMessageId)
        bundle.putString("initialLastReadMessageId", initialLastReadMessageId)
        bundle.putBoolean("isLastMessageLoaded", isLastMessageLoaded)
        bundle.putBoolean("isSync", isSync)
        bundle.putSerializable("chatItems", chatItems)
        bundle.putSerializable("chatItemsMap", chatItemsMap)
        bundle.putSerializable("oldestLoadedMessage", oldestLoadedMessage)
        bundle.putSerializable("newestLoadedMessage", newestLoadedMessage)
        // The Float is stored boxed through putSerializable; setupFragment casts it back to Float.
        bundle.putSerializable("listViewWidth", listViewWidth)
        bundle.putSerializable("currentTopic", currentTopic)
        bundle.putSerializable("currentQuotedMessage", currentQuotedMessage)
        bundle.putBoolean("isTyping", isTyping)
        bundle.putSerializable("currentChatGroup", currentChatGroup)
        AppDelegate.getInstance().snapshot["ChatFragmentBundle"] = bundle
    }

    override fun onStart() {
        super.onStart()
        // Registers for the MAIN-thread @Subscribe handlers below: picked media, selected topic
        // and forward targets.
        EventBus.getDefault().register(this)
        addRealtimeObservers()
        // Handlers are added before the server-side subscriptions start so the first events find
        // them.
        startRealtimeObsevers()
    }

    override fun onRestart() {
        super.onRestart()
        // Coming back from the stopped state marks the list unsynced and pulls what changed since
        // the last sync date.
        isSync = false
        syncWebServiceMessages()
    }

    /**
     * onStop undoes onStart and also clears the observers installed by refreshListView. A
     * recording in progress is cancelled and typing ends, as cancelRecording does.
     */
    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
        stopRealtimeObservers()
        removeRealtimeObservers()
        removeMediaObsevers()
        removeAudioPlayerObserver()
        setIsTyping(false)
        audioRecorder.cancel()
        audioPlayer.stop()
    }
    // </editor-fold>

    // <editor-fold desc="Realtime manager observers">
    private fun addRealtimeObservers() {
        // All observers use realtimeObserverSenderId so removeRealtimeObservers can drop them with
        // one call; the onliners observer is added only for direct chats, matching
        // startRealtimeObsevers.
        realtimeManager.addObserver(
            realtimeObserverSenderId,
            RealtimeManager.RealtimeEventType.UserConnected,
            userConnectedEventBlock
        ) // when connection lost resync all messages
        realtimeManager.addObserver(
            realtimeObserverSenderId,
            RealtimeManager.RealtimeEventType.NewChatMessage,
            newChatMessageEventBlock
        ) // when a new message from the same group, play message in sound and scroll to bottom
        realtimeManager.addObserver(
            realtimeObserverSenderId,
            RealtimeManager.RealtimeEventType.ChatMessageUpdate,
            chatMessageUpdateEventBlock
        ) // when a message has been deleted update view
        realtimeManager.addObserver(
            realtimeObserverSenderId,
            RealtimeManager.RealtimeEventType.TypersUpdate,
            typersUpdateEventBlock
        ) // update typers count
        if (currentChatGroup.isDirect) {
            realtimeManager.addObserver(
                realtimeObserverSenderId,
                RealtimeManager.RealtimeEventType.OnlinersUpdate,
                onlinersUpdateEventBlock
            ) // update user status
        }
    }

    private fun removeRealtimeObservers() {
        // Removes every handler registered under this fragment's key.
        realtimeManager.removeAllObservers(realtimeObserverSenderId)
    }

    private fun startRealtimeObsevers() {
        // Subscribes on the server to typers for this group, and for direct chats to the global
        // onliners list (a null group id).
        realtimeManager.observeEvent(
            currentChatGroup.groupId,
            RealtimeManager.RealtimeEventType.TypersUpdate
        )
        if (currentChatGroup.isDirect) {
            realtimeManager.observeEvent(null, RealtimeManager.RealtimeEventType.OnlinersUpdate)
        }
    }

    private fun stopRealtimeObservers() {
        // Mirrors startRealtimeObsevers, unsubscribing the same events for the same group.
        realtimeManager.stopObservingEvent(
            currentChatGroup.groupId,
            RealtimeManager.RealtimeEventType.TypersUpdate
        )
        if (currentChatGroup.isDirect) {
            realtimeManager.stopObservingEvent(null, RealtimeManager.RealtimeEventType.OnlinersUpdate)
        }
    }
    // </editor-fold>

    // <editor-fold desc="List manager">
    private fun refreshListView() {
        // Reuses the adapter when it exists, handing it the current chatItems, which matters after
        // handleMessages or loadData replace the list object. Otherwise it builds the adapter once
        // with the measured width. Each call reinstalls the media and audio-player callbacks.
        if (chatItemsListAdapter != null) {
            chatItemsListAdapter!!.updateData(chatItems)
            chatItemsListAdapter!!.notifyDataSetChanged()
        }
        else {
            if (listViewWidth == 0f) {
                // Measured only while still 0; once set, later adapters reuse the same width.
                listViewWidth = b!!.listView.width.toFloat()
            }

            chatItemsListAdapter =
                ChatItemsListAdapter(
                    requireContext().applicationContext,
                    chatItems,
                    currentUser,
                    currentChatGroup.isDirect,
                    listViewWidth,
                    this
                )
            b!!.listView.adapter = chatItemsListAdapter
            chatItemsListAdapter!!.notifyDataSetChanged()
        }
        // Each manager keeps a single observer property, so assigning again replaces the previous
        // callback rather than adding a second one.
        addMediaObservers()
        addAudioPlayerObserver()
    }
    // </editor-fold>

    // <editor-fold desc="Media manager">
    private fun addMediaObservers() {
        // Called by the download manager as a transfer progresses. The message row is found
        // through chatItemsMap, its stored message replaced, and the on-screen row, if any,
        // redrawn; getChildAt takes a position relative to the first visible row, so a message at
        // index 45 with row 40 first visible is child 5, and off-screen rows give null.
        DownloadManager.sharedInstance.observer = setObserver@{ action, updatedChatMessage ->
            if (b == null || b!!.root == null) {
                // Fragment in background
                return@setObserver
            }
            val chatItem: ChatItem? = chatItemsMap[updatedChatMessage.messageId]
            if (chatItem != null) {
                val position: Int = chatItems.indexOf(chatItem)
                val row: View? =
                    b!!.listView.getChildAt(position - b!!.listView.firstVisiblePosition)
                chatItem.chatMessage = updatedChatMessage
                if (row != null) {
                    chatItemsListAdapter?.updateRow(row, action, updatedChatMessage)
                    // For audio messages the update is passed to onTapPlayAudio, which looks at
                    // the new status to choose between playing and retrying the transfer.
                    if (updatedChatMessage.messageType == ChatMessage.MessageType.Audio) {
                        onTapPlayAudio(position, row, updatedChatMessage)
                    }
                }
                // The download sound plays when the update reports status Ok, whether or not the
                // row is on screen.
                if (updatedChatMessage.messageStatus == ChatMessage.MessageStatus.Ok) {
                    SoundManager.sharedInstance.playMediaDownloaded(context)
                }
            }
        }
        // Same lookup and redraw as the download callback, for upload progress, without sound or
        // playback.
        UploadManager.sharedInstance.observer = setObserver@{ action, updatedChatMessage ->
            if (b == null || b!!.root == null) {
                // Fragment in background
                return@setObserver
            }
            val chatItem: ChatItem? = chatItemsMap[updatedChatMessage.messageId]
            if (chatItem != null) {
                val position: Int = chatItems.indexOf(chatItem)
                val row: View? =
                    b!!.listView.getChildAt(position - b!!.listView.firstVisiblePosition)
                chatItem.chatMessage = updatedChatMessage
                if (row != null) {
                    chatItemsListAdapter?.updateRow(row, action, updatedChatMessage)
                }
            }
        }
    }

    private fun removeMediaObsevers() {
        // Clears the singletons' callbacks so they stop calling into a stopped fragment.
        DownloadManager.sharedInstance.observer = null
        UploadManager.sharedInstance.observer = null
    }
    // </editor-fold>

    // <editor-fold desc="AudioPlayer management">
    private fun addAudioPlayerObserver() {
        // The player's auxInfo chatMessageId, written by onTapPlayAudio, ties playback to a
        // message. On completion the message is marked played, stored, and its visible row
        // redrawn. b is dereferenced without a null check; onStop clears these blocks and runs
        // before onDestroyView nulls b.
        audioPlayer.completionBlock = {
            val chatMessageId = audioPlayer.auxInfo["chatMessageId"]
            val chatItem = chatItemsMap[chatMessageId]
            val message = chatItem?.chatMessage
            if (message != null) {
                message.audioPlayed = true
                DataManager.updateChatMessageAudioPlayed(message)
                val position: Int = chatItems.indexOf(chatItem)
                val row: View? =
                    b!!.listView.getChildAt(position - b!!.listView.firstVisiblePosition)
                if (row != null) {
                    chatItemsListAdapter!!.updateAudioPlayerStatus(row, chatItem.chatMessage!!)
                }
            }
        }

        // On each progress tick the playing message's visible row is redrawn so its slider and
        // time follow playback.
        audioPlayer.progressBlock = {
            val chatMessageId = audioPlayer.auxInfo["chatMessageId"]
            val chatItem = chatItemsMap[chatMessageId]
            val message = chatItem?.chatMessage
            if (message != null) {
                val position: Int = chatItems.indexOf(chatItem)
                val row: View? =
                    b!!.listView.getChildAt(position - b!!.listView.firstVisiblePosition)
                if (row != null) {
                    chatItemsListAdapter!!.updateAudioPlayerStatus(row, chatItem.chatMessage!!)
                }
            }
        }
    }

    private fun removeAudioPlayerObserver() {
        // Detaches the player from this fragment; playback itself is stopped separately in onStop.
        audioPlayer.completionBlock = null
        audioPlayer.progressBlock = null
    }
    // </editor-fold>

    // <editor-fold desc="Data manager">
    private fun topLoad() {
        // Requests messages older than the oldest loaded one; a null start with a set end makes
        // loadOfflineMessages treat the batch as backward, so it is prepended. When the local
        // store returns at most one message, the same range is fetched from the realtime server.
        // With nothing loaded yet, the newest server page is requested instead.
        if (oldestLoadedMessage != null) {
            loadOfflineMessages(null, oldestLoadedMessage!!.messageId, false) {
                if ((it?.size ?: 0) <= 1) {
                    isLoadingMessages = true
                    loadServerMessages(null, oldestLoadedMessage!!.messageId)
                }
            }
        } else {
            isLoadingMessages = true
            loadServerMessages(null, null)
        }
    }

    private fun bottomLoad() {
        // Requests messages after the newest loaded one; a set start makes the batch forward, so
        // it is appended, and the realtime server is asked when the local store returns at most
        // one message.
        if (newestLoadedMessage != null) {
            loadOfflineMessages(newestLoadedMessage!!.messageId, null, false) {
                if ((it?.size ?: 0) <= 1) {
                    isLoadingMessages = true
                    loadServerMessages(newestLoadedMessage!!.messageId, null)
                }
            }
        } else {
            isLoadingMessages = true
            loadServerMessages(null, null)
        }
    }

    private fun loadData() {
        // Starts an empty row list, then loads the newest local page ending at the last stored
        // message and follows it with the web-service sync; a group with nothing stored goes
        // straight to the sync.
        isSync = false
        chatItems = ArrayList()
        val lastMessageId = DataManager.getLastChatMessage(currentChatGroup.groupId)?.messageId
        if (lastMessageId != null) {
            loadOfflineMessages(null, lastMessageId, false) {
                // handleMessages cleared the flag during the local load; setting it again lets the
                // sync result redo the unread scroll and topic pick with the merged data.
                isFirstLoad = true
                syncWebServiceMessages()
            }
        } else {
            syncWebServiceMessages()
        }
    }

    private fun loadOfflineMessages(
        startId: String?,
        endId: String?,
        flushTable: Boolean,
        completion: ((ArrayList<ChatMessage>?) -> Unit)?
    ) {
        b!!.activityIndicator.visibility = View.VISIBLE
        // Direction rule: forward (append) when a start id is given or no end id is given. (null,
        // X) goes backward; (X, null), (X, Y) and (null, null) go forward.
        val forward = (startId != null || endId == null)
        DataManager.getChatMessages(
            currentChatGroup.groupId, startId, endId, CHAT_MESSAGES_PER_PACKET
        ) { messages ->
            if (b == null || b!!.root == null) {
                // Returning here also skips the completion, so callers' follow-up loads and
                // scrolls do not run for a detached view.
                return@getChatMessages // Fragment in background
            }
            handleMessages(messages, forward, flushTable)
            b!!.activityIndicator.visibility = View.GONE
            b!!.swipeRefreshLayout.isRefreshing = false
            // The completion runs after the batch is merged and receives the raw result, which may
            // be null.
            completion?.invoke(messages)
        }
    }

    private fun syncWebServiceMessages() {
        b!!.activityIndicator.visibility = View.VISIBLE
        // Sends the group's last sync date, or null when this group was never synced.
        val chatGroupLastSync = DataManager.getChatGroupLastSync(currentChatGroup.groupId)
        webServiceManager.syncChatMessages(
            currentChatGroup.groupId,
            chatGroupLastSync?.lastSync,
            CHAT_MESSAGES_PER_PACKET,
            { _, result ->
                if (b == null || b!!.root == null) {
                    return@syncChatMessages // Fragment in background
                }

                // The success result is a Triple of the new sync date, the new messages and the
                // changed messages.
                val tuple = result as Triple<*, *, *>
                val lastSync = tuple.first as Date
                val messages = tuple.second as ArrayList<ChatMessage>
                // Changes to already shown messages are applied first, then new messages are
                // appended and stored.
                updateMessages(tuple.third as ArrayList<ChatMessage>)
                handleMessages(messages, true, false)
                isSync = true

                // Update last sync for current chat group
                val chatGroupLastSyncNew = ChatGroupLastSync(currentChatGroup.groupId, lastSync)
                // The new sync date is stored only after the batch has been merged.
                DataManager.updateChatGroupLastSync(chatGroupLastSyncNew)
            },
            { _, _ ->
                if (b == null || b!!.root == null) {
                    return@syncChatMessages // Fragment in background
                }

                // On failure only the progress indicators are reset; the loaded list stays as it
                // was.
                b!!.activityIndicator.visibility = View.GONE
                b!!.swipeRefreshLayout.isRefreshing = false
            })
    }

    private fun loadDataAtDate(startId: String?, endId: String?, flushTable: Boolean) {
        b!!.activityIndicator.visibility = View.VISIBLE
        // Fetches a range from the web service; the batch is treated as forward whatever the ids,
        // and flushTable true lets handleMessages replace the loaded list with it.
        webServiceManager.getChatMessages(
            currentChatGroup.groupId, startId, endId, CHAT_MESSAGES_PER_PACKET,
            { _, result ->
                handleMessages(result as ArrayList<ChatMessage>, true, flushTable)
            },
            { _, _ ->
                if (b == null || b!!.root == null) {
                    return@getChatMessages // Fragment in background
                }
                b!!.activityIndicator.visibility = View.GONE
                b!!.swipeRefreshLayout.isRefreshing = false
            })
    }

    private fun loadServerMessages(startId: String?, endId: String?, flushTable: Boolean = false) {
        b!!.activityIndicator.visibility = View.VISIBLE
        val forward = (startId != null || endId == null)
        // Fetches a page from the realtime server with the same direction rule as
        // loadOfflineMessages; handleMessages clears isLoadingMessages when it arrives.
        realtimeManager.getChatMessages(
            currentChatGroup.groupId, startId, endId, CHAT_MESSAGES_PER_PACKET
        ) { messages ->
            handleMessages(messages, forward, flushTable)
        }
    }

    private fun handleMessages(messages: ArrayList<ChatMessage>?, forward: Boolean, flushTable: Boolean) {
        // Returns when the fragment is not attached, so no list or view work is done for a
        // detached fragment.
        if (!isAdded) {
            return
        }

        if (messages != null) {
            // An empty batch leaves scroll-triggered loading off until the user touches the list
            // again.
            enableScrollToLoad = messages.size > 0
            // Flushing resets the rows, the index, the window bounds and the last-message flag, so
            // the batch becomes the only loaded range.
            if (flushTable) {
                this.chatItems = ArrayList()
                chatItemsMap = HashMap()
                oldestLoadedMessage = null
                newestLoadedMessage = null
                isLastMessageLoaded = false
                refreshListView()
            }
            if (forward) {
                addNextMessages(messages)
            } else {
                addPrevMessages(messages)
            }

            // update messageStatus
            for (m in messages) {
                // Messages fresh from the network, or not yet in the store, get status
                // MediaDownloadPending when they carry media and Ok otherwise; a message loaded
                // from the store keeps its status, so a local message still waiting to upload
                // stays pending.
                if (!m.isLoadedFromOffline || DataManager.getChatMessage(m.messageId) == null) {
                    if (m.media != null) {
                        m.messageStatus = ChatMessage.MessageStatus.MediaDownloadPending
                    } else {
                        m.messageStatus = ChatMessage.MessageStatus.Ok
                    }
                }
            }
            // The whole batch is written back to the store after the statuses are set.
            DataManager.addOrUpdateChatMessages(messages)
        }

        // On the first load the list scrolls to the first message newer than the member's
        // last-read timestamp: with last read at 10:00 and rows at 09:50 and 10:05, it scrolls to
        // 10:05.
        if (isFirstLoad) {
            // scroll to first item unread
            val lastReadMessageTimestamp: Date? = currentChatGroup.groupMember!!.lastReadMessageTimestamp
            var firstUnreadItem: ChatItem? = null
            for (item: ChatItem in this.chatItems) {
                if (item.chatMessage != null && lastReadMessageTimestamp != null) {
                    if (item.chatMessage!!.timestamp.compareTo(lastReadMessageTimestamp) > 0) {
                        firstUnreadItem = item
                        break
                    }
                }
            }

            if (lastReadMessageTimestamp != null && firstUnreadItem != null) {
                scrollToMessage(firstUnreadItem.chatMessage!!.messageId, false)
            } else if (initialLastReadMessageId != null) {
                scrollToMessage(initialLastReadMessageId!!, false)
            }

            // retreive last topic
            if (currentTopic == null) {
                // With no topic chosen yet, the newest loaded message's topic becomes the current
                // one.
                currentTopic = newestLoadedMessage?.chatGroupTopic
                refreshFields()
            }
        } else if (this.jumpToMessageId != null) {
            scrollToMessage(this.jumpToMessageId!!, false)
            this.jumpToMessageId = null
        }

        b!!.activityIndicator.visibility = View.GONE
        b!!.swipeRefreshLayout.isRefreshing = false
        isLoadingMessages = false
        // Both flags are cleared after every call, including calls that merged nothing.
        isFirstLoad = false
    }

    /**
     * Merges messages at the bottom side. Messages already shown only take the new isDeleted and
     * lastUpdate; new ones are inserted at their chronological position, preceded when needed by
     * the new-messages divider, a date line and a topic line. The window bounds are then
     * recomputed and the list refreshed.
     */
    private fun addNextMessages(nextMessages: ArrayList<ChatMessage>) {
        if (nextMessages.size == 0) {
            return
        }
        if (this.chatItems.size == 0) {
            // The first batch into an empty list provisionally sets the oldest bound; the scan
            // below sets it for real.
            oldestLoadedMessage = nextMessages[0]
        }
        // The previous message, compared with each new one to decide whether a date line or topic
        // line is needed; it starts at the newest already loaded.
        var message = newestLoadedMessage
        val newItemsIndexes = ArrayList<Int>()
        val updatedItemsIndexes = ArrayList<Int>()

        for (m: ChatMessage in nextMessages) {

            // get or add chatItem
            var chatItem: ChatItem? = chatItemsMap[m.messageId]
            if (chatItem != null) {
                if (chatItem.chatMessage != null) {
                    chatItem.chatMessage!!.isDeleted = m.isDeleted
                }
                if (chatItem.chatMessage != null) {
                    chatItem.chatMessage!!.lastUpdate = m.lastUpdate
                }
                updatedItemsIndexes.add(this.chatItems.indexOf(chatItem))
            } else {
                // Inserts right after the last row dated at or before this message; see
                // findPrevItemIndex.
                var index: Int = findPrevItemIndex(m) + 1

                // Date New Messages
                if (newMessageDivider == null) {
                    val timestamp: Date = m.timestamp
                    val lastReadMessageTimestamp: Date =
                        currentChatGroup.groupMember?.lastReadMessageTimestamp ?: Date(0)
                    
                    if (timestamp.compareTo(lastReadMessageTimestamp) > 0) {
                        chatItem = ChatItem.newDivider()
                        newMessageDivider = chatItem
                        this.chatItems.add(index, chatItem!!)
                        newItemsIndexes.add(index)
                        index += 1
                    }
                }

                // Date line
                if (message != null && !AltoUtil.isSameDay(m.timestamp, message.timestamp)) {
                    chatItem = ChatItem(m.timestamp)
                    this.chatItems.add(index, chatItem)
                    newItemsIndexes.add(index)
                    index += 1
                }

                // Topic line
                val messageTopic = m.chatGroupTopic
                // A topic line precedes a message whose topic type or text differs from the
                // previous message's.
                if (message != null && (message.chatGroupTopic?.topicType != messageTopic?.topicType || message.chatGroupTopic?.topic != messageTopic?.topic)) {
                    chatItem = ChatItem(messageTopic)
                    chatItem.timestamp = m.timestamp
                    this.chatItems.add(index, chatItem)
                    newItemsIndexes.add(index)
                    index += 1
                }

                // Message
                chatItem = ChatItem(m)
                this.chatItems.add(index, chatItem)
                newItemsIndexes.add(index)
                chatItemsMap[m.messageId] = chatItem
            }

            // is last message loaded?
            if (currentChatGroup.liveInfo != null && currentChatGroup.liveInfo!!.lastMessageId == m.messageId) {
                isLastMessageLoaded = true
            }
            message = m
        }
        newestLoadedMessage = nextMessages[nextMessages.count() - 1]

        // get oldest
        var edgeMessage: ChatMessage? = null
        // The oldest bound is the first row of type Message, skipping dividers, date and topic
        // lines.
        for (item: ChatItem in this.chatItems) {
            if (item.itemType == ChatItem.ItemType.Message) {
                edgeMessage = item.chatMessage
                break
            }
        }
        oldestLoadedMessage = edgeMessage

        // get newest
        edgeMessage = null
        // The newest bound is the last row of type Message.
        for (i: Int in this.chatItems.indices.reversed()) {
            val item = this.chatItems[i]
            if (item.itemType == ChatItem.ItemType.Message) {
                edgeMessage = item.chatMessage
                break
            }
        }
        newestLoadedMessage = edgeMessage
        refreshListView()
    }

    /**
     * Scans from the end for the last row whose date is at or before the message's timestamp and
     * returns its index; rows without a date are skipped. With 5 rows and row 3 matching it
     * returns 3, so the caller inserts at 4. With no match it returns size - 1, so the caller
     * appends at the end; an empty list gives -1 and insertion at 0.
     */
    private fun findPrevItemIndex(chatMessage: ChatMessage): Int {
        var index = this.chatItems.size
        for (i: Int in 0 until this.chatItems.size) {
            val item = this.chatItems[this.chatItems.size - i - 1]
            if (item.getDate() != null && item.getDate()!!.compareTo(chatMessage.timestamp) <= 0) {
                index = this.chatItems.size - i
                break
            }
        }
        return index - 1
    }

    /**
     * Merges older messages at the top. Each new message is inserted at index 0, so the rows end
     * up in reverse of the input order and prevMessages must be ordered newest first to display
     * chronologically. No new-messages divider is created here.
     */
    private fun addPrevMessages(prevMessages: ArrayList<ChatMessage>) {
        if (prevMessages.size == 0) {
            return
        }
        // Holds the message inserted just before, which is the next newer one; it starts at the
        // oldest already loaded.
        var message = oldestLoadedMessage
        var chatItem: ChatItem?
        var newItemsCount = 0

        for (m: ChatMessage in prevMessages) {

            // get chatItem
            chatItem = chatItemsMap[m.messageId]
            if (chatItem != null) {

                // already in chatItem
                if (chatItem.chatMessage != null) {
                    // A message already shown only takes the new deletion flag and lastUpdate.
                    chatItem.chatMessage!!.isDeleted = m.isDeleted
                }
                if (chatItem.chatMessage != null) {
                    chatItem.chatMessage!!.lastUpdate = m.lastUpdate
                }
            } else {

                // Date line
                if (message != null && !AltoUtil.isSameDay(m.timestamp, message.timestamp)) {
                    chatItem = ChatItem(message.timestamp)
                    this.chatItems.add(0, chatItem)
                    newItemsCount += 1
                }

                // Topic line
                val messageTopic = m.chatGroupTopic
                if (message != null && (message.chatGroupTopic?.topicType != messageTopic?.topicType || message.chatGroupTopic?.topic != messageTopic?.topic)) {
                    chatItem = ChatItem(message.chatGroupTopic)
                    chatItem.timestamp = m.timestamp
                    this.chatItems.add(0, chatItem)
                    newItemsCount += 1
                }

                // Message
                chatItem = ChatItem(m)
                this.chatItems.add(0, chatItem)
                newItemsCount += 1
                chatItemsMap[m.messageId] = chatItem
            }

            // is last message loaded?
            if (currentChatGroup.liveInfo != null && currentChatGroup.liveInfo!!.lastMessageId == m.messageId) {
                isLastMessageLoaded = true
            }
            message = m
        }

        // get oldest
        message = null
        for (item: ChatItem in this.chatItems) {
            if (item.itemType == ChatItem.ItemType.Message) {
                message = item.chatMessage
                break
            }
        }
        oldestLoadedMessage = message

        // get newest
        message = null
        for (i: Int in this.chatItems.indices.reversed()) {
            val item = this.chatItems[i]
            if (item.itemType == ChatItem.ItemType.Message) {
                message = item.chatMessage
                break
            }
        }
        newestLoadedMessage = message
        refreshListView()
        // Selecting the count of inserted rows keeps the previous top row in view: after 7 rows
        // are prepended, row 7 is the row that was first before.
        b!!.listView.setSelection(newItemsCount)
    }

    private fun updateMessages(chatMessages: ArrayList<ChatMessage>) {
        // Only messages already shown take the new isDeleted and lastUpdate; the list shows the
        // stored instances, so they are updated in place.
        val shown = chatMessages.mapNotNull { m -> chatItemsMap[m.messageId]?.chatMessage?.also { it.isDeleted = m.isDeleted; it.lastUpdate = m.lastUpdate } }
        // All changed messages are stored, shown or not.
        DataManager.addOrUpdateChatMessages(chatMessages)
        // The list redraws only when at least one visible message changed.
        if (shown.isNotEmpty()) refreshListView()
    }
    // </editor-fold>

    // <editor-fold desc="Views Observers">
    var userConnectedEventBlock: (RealtimeObserver.ObserverError?, HashMap<String, Any?>?) -> Unit = {
            error, data ->
            this.isLoadingMessages = false
            startRealtimeObsevers()
            syncWebServiceMessages()
    }

    /**
     * Handles a message pushed for this group. Any sender except the current user triggers the
     * incoming sound; the group's live info and acknowledged count are updated and pushed; the
     * message is stored with a status when it is new to the store; and it is appended only while
     * the loaded window reaches the latest message, with autoscroll when enabled or the bottom is
     * in view.
     */
    var newChatMessageEventBlock: (RealtimeObserver.ObserverError?, HashMap<String, Any?>?) -> Unit = { error, data ->
            val message = data?.get("chatMessage") as? ChatMessage

            val liveInfo = data?.get("chatGroupLiveInfo") as? ChatGroupLiveInfo

            if (message?.groupId == currentChatGroup.groupId) {
                if (error == null && message != null && liveInfo != null) {
                    if (message.userId != currentUser.userId) {
                        SoundManager.sharedInstance.playMessageIn(activity)
                    }
                    currentChatGroup.liveInfo = liveInfo
                    currentChatGroup.groupMember!!.ackMessageCount = liveInfo.messageCount
                    updateGroupMemberLiveInfo(true)
                    val chatItem: ChatItem? = chatItemsMap[message.messageId]
                    if (chatItem != null) {
                        // A message already shown, such as one sent from here, takes the timestamp
                        // reported by the server.
                        chatItem.chatMessage!!.timestamp = message.timestamp
                    }
                    // A message new to the store gets MediaDownloadPending or Ok; one already
                    // stored keeps its status.
                    if (DataManager.getChatMessage(message.messageId) == null) {
                        message.messageStatus = if (message.media != null)
                                ChatMessage.MessageStatus.MediaDownloadPending
                            else
                                ChatMessage.MessageStatus.Ok
                    }
                    DataManager.addOrUpdateChatMessage(message)
                    if (isLastMessageLoaded) {
                        addNextMessages(arrayListOf(message))
                        if (autoscrollOnNewMessages || isLastMessageVisible()) {
                            scrollToBottom(false)
                        }
                        // While the user is typing, an incoming topic does not replace the topic
                        // they are writing under.
                        if (!isTyping) {
                            currentTopic = message.chatGroupTopic
                            refreshFields()
                        }
                    }
                    // When the user is scrolled away from the bottom, the new-message badge
                    // appears next to the scroll-to-bottom button.
                    if (b!!.btnScrollToBottom.visibility == View.VISIBLE) {
                        b!!.newMessageView.visibility = View.VISIBLE
                    }
                } else if (error == RealtimeObserver.ObserverError.OutOfSync) {
                    isSync = false
                    syncWebServiceMessages()
                }
            }
        }

    /**
     * Applies a pushed change (deletion, lastUpdate) to the shown row and redraws, then stores the
     * message whether or not it is shown; OutOfSync triggers a resync.
     */
    var chatMessageUpdateEventBlock: (RealtimeObserver.ObserverError?, HashMap<String, Any?>?) -> Unit = { error, data ->
            val message = data?.get("chatMessage") as? ChatMessage

            if (message?.groupId == currentChatGroup.groupId) {
                if (error == null && message != null) {
                    val chatItem: ChatItem? = chatItemsMap[message.messageId]
                    if (chatItem != null) {
                        chatItem.chatMessage!!.isDeleted = message.isDeleted
                        chatItem.chatMessage!!.lastUpdate = message.lastUpdate
                        refreshListView()
                    }
                    DataManager.addOrUpdateChatMessage(message)
                } else if (error == RealtimeObserver.ObserverError.OutOfSync) {
                    isSync = false
                    syncWebServiceMessages()
                }
            }
    }

    var typersUpdateEventBlock: (RealtimeObserver.ObserverError?, HashMap<String, Any?>?) -> Unit = { error, data ->
            val groupId = data?.get("groupId") as? String
            val typers = data?.get("typers") as? JSONArray

            if (error == null && groupId != null && typers != null) {
                // The count includes this user while typing, so one is subtracted: 3 typers while
                // isTyping shows 2.
                var typersCount = typers.length()
                if (isTyping && typersCount > 0) {
                    typersCount -= 1
                }
                showTypers(typersCount)
            }
    }

    /**
     * The onliners list lives in realtimeManager; refreshFields reads it again to update the
     * online subtitle.
     */
    var onlinersUpdateEventBlock: (RealtimeObserver.ObserverError?, HashMap<String, Any?>?) -> Unit = { error, data ->
            if (error == null) {
                refreshFields()
            }
    }
    // </editor-fold>

    // <editor-fold desc="Views">
    private fun refreshFields() {
        val isDirect = currentChatGroup.isDirect
        // A disabled group is read-only whatever the member's role; an enabled group is read-only
        // only for the ReadOnly role.
        val isReadOnly =
            if (currentChatGroup.isEnabled) currentChatGroup.groupMember?.role == GroupMember.Role.ReadOnly else true
        // The topic bar is hidden for direct chats and read-only members, and the input bar for
        // read-only members.
        b!!.currentTopicView.visibility = if (isDirect || isReadOnly) View.GONE else View.VISIBLE
        b!!.btnTopic.visibility = if (isDirect || isReadOnly) View.GONE else View.VISIBLE
        b!!.inputView.visibility = if (isReadOnly) View.GONE else View.VISIBLE

        // Without a chosen topic the label shows the comments icon string and the no-current-topic
        // text.
        if (currentTopic != null) {
            b!!.lblCurrentTopicType.text =
                currentTopic?.topicType?.fontAwesomeIcon(requireContext())
            b!!.lblCurrentTopic.text = currentTopic!!.topic
        } else {
            b!!.lblCurrentTopicType.text = getString(R.string.fa_comments)
            b!!.lblCurrentTopic.text = getString(R.string.no_current_topic)
        }

        if (isDirect) {
            // For direct chats the subtitle shows the online text when the other user's id is in
            // the onliners set and nothing otherwise; directUserId is dereferenced with !!.
            val onliners = realtimeManager.onlinersIds
            val isOnLine =
                onliners.contains(currentChatGroup.directUserId!!)
            val onLineText: String? = if (isOnLine) getString(R.string.online) else null
            setTitle(
                currentChatGroup.groupName,
                onLineText
            )
        } else {
            setTitle(
                currentChatGroup.groupName,
                null
            )
        }
    }

    private fun gotoGroupDetails() {
        // The details screen gets the same group object and is pushed on the fragment stack.
        val fragment = GroupDetailsFragment()
        fragment.currentChatGroup = currentChatGroup
        pushFragment(fragment, "groupDetailsFragment", false)
    }

    private fun gotoDirectDetails() {
        val fragment = DirectDetailsFragment()
        fragment.currentChatGroup = currentChatGroup
        pushFragment(fragment, "directDetailsFragment", false)
    }

    private fun updateGroupMemberLiveInfo(toServerAlso: Boolean) {
        // The server update is optional, but the event-bus post happens on every call so the
        // groups list follows the member's read and ack state; groupMember is dereferenced with
        // !!.
        if (toServerAlso) {
            realtimeManager.updateGroupMemberLiveInfo(currentChatGroup.groupMember!!)
        }
        EventBus.getDefault().post(
            GroupsFragment.UpdateGroupMemberEvent(
                currentChatGroup.groupMember!!
            )
        )
    }

    private fun isLastMessageVisible(): Boolean {
        val lastVisibleItem = b!!.listView.lastVisiblePosition
        // True when the last visible row is one of the last two adapter rows: with 50 rows,
        // position 48 or 49.
        return lastVisibleItem >= b!!.listView.adapter.count - 2
    }

    override fun shouldBack(): Boolean {
        return true
    }
    // </editor-fold>

    private fun showTypers(typersCount: Int) {
        // The count label is hidden in direct chats; the typers view shows whenever the count is
        // above 0.
        b!!.lblTypersCount.visibility =
            if (currentChatGroup.isDirect) View.GONE else View.VISIBLE
        if (typersCount > 0) {
            b!!.lblTypersCount.text = typersCount.toString()
            b!!.typersView.visibility = View.VISIBLE
        } else {
            b!!.typersView.visibility = View.GONE
        }
    }

    private fun setLastVisibleMessageAsRead(lastItemIndex: Int) {
        // Only a row inside the list that carries a message can move the read marker.
        if (lastItemIndex in 0 until chatItems.size) {
            val chatMessage = chatItems[lastItemIndex].chatMessage
            if (chatMessage != null) {
                val timestamp: Date = chatMessage.timestamp
                val lastReadMessageTimestamp: Date =
                    currentChatGroup.groupMember?.lastReadMessageTimestamp ?: Date(0)
                // The marker only moves forward or stays equal: with last read at 10:00, a last
                // visible message at 09:55 leaves it, while 10:00 or later updates the id and
                // timestamp and pushes them.
                if (timestamp.compareTo(lastReadMessageTimestamp) >= 0) {
                    currentChatGroup.groupMember!!.lastReadMessageId = chatMessage.messageId
                    currentChatGroup.groupMember!!.lastReadMessageTimestamp = chatMessage.timestamp
                    updateGroupMemberLiveInfo(true)
                }
            }
        }
    }

    private fun getTopDate(): Date? {
        // Date of the first visible row, or null when the position is outside chatItems.
        val firstVisibleItem = b!!.listView.firstVisiblePosition
        if (firstVisibleItem in 0 until chatItems.size) {
            return chatItems[firstVisibleItem].getDate()
        }
        return null
    }

    private fun showTopDate(date: Date?) {
        if (date == null) {
            return
        }
        // Formats as weekday, day and month name in the device locale.
        val sdf = SimpleDateFormat("E, d MMM", Locale.getDefault())
        b!!.lblTopDate.text = sdf.format(date)
        // Alpha 0 marks a label hidden by hideTopDate; only then does it fade in over 800 ms, so
        // repeated drags do not restart the animation.
        if (b!!.lblTopDate.alpha == 0f) {
            val animation: Animation = AlphaAnimation(0.0f, 1.0f)
            animation.duration = 800
            b!!.lblTopDate.alpha = 1f
            b!!.lblTopDate.startAnimation(animation)
        }
        b!!.lblTopDate.visibility = View.VISIBLE
    }

    private fun hideTopDate() {
        // The label keeps VISIBLE; alpha 0 is what hides it and what showTopDate checks.
        val animation: Animation = AlphaAnimation(1.0f, 0.0f)
        animation.duration = 800
        b!!.lblTopDate.alpha = 0f
        b!!.lblTopDate.startAnimation(animation)
    }

    private fun scrollToBottom(animated: Boolean) {
        // Selects the last row in chatItems.
        val itemCount = chatItems.size
        val lastItem = itemCount - 1
        b!!.listView.setSelection(lastItem)
    }

    fun scrollToMessage(messageId: String, animated: Boolean): Boolean {
        // Only message rows in chatItemsMap can be targeted, so a message outside the loaded
        // window returns false and callers fall back to loading.
        val chatItem = chatItemsMap[messageId]
        if (chatItem != null) {
            val position = chatItems.indexOf(chatItem)
            b!!.listView.setSelection(position)
            return true
        }
        return false
    }

    override fun onTapMedia(position: Int, row: View, chatMessage: ChatMessage) {
        // Media that is ready opens: images and videos in the slider, other files in the open/save
        // dialog. A pending upload is resent; a pending download with no transfer running, or a
        // failed one, is restarted. Other states ignore the tap.
        val media = chatMessage.media ?: return
        if (chatMessage.messageStatus == ChatMessage.MessageStatus.Ok) {
            if (media.mediaType == Media.MediaType.Image || media.mediaType == Media.MediaType.Video) {
                gotoMedia(media)
            } else {
                showMiscMediaDialog(media)
            }
        } else if (chatMessage.isUploadPending) {
            UploadManager.sharedInstance.sendChatMessage(chatMessage)
        } else if (
            (chatMessage.isDownloadPending && DownloadManager.sharedInstance.downloadActions[chatMessage.messageId] == null)
            || chatMessage.messageStatus == ChatMessage.MessageStatus.Error
        ) {
            DownloadManager.sharedInstance.downloadChatMessageMedia(applicationContext!!, chatMessage,true)
        }
    }

    override fun onLongPress(position: Int, row: View, chatItem: ChatItem) {
        // Opens the same actions dialog as a long click on the list.
        showMessageActionsDialog(chatItem)
    }

    override fun onTapQuote(position: Int, row: View, chatMessage: ChatMessage) {
        // Marks the quoted message to glow and scrolls to it when loaded. Otherwise, if the store
        // has it, the list is replaced from it forward; if not, the web service is asked for the
        // range from it to the group's first stored message, again replacing the list, with
        // jumpToMessageId set so handleMessages scrolls there.
        val quotedMessage = chatMessage.quotedMessage ?: return
        chatItemsListAdapter?.setGlowingMessageId(quotedMessage.messageId)
        if (!scrollToMessage(quotedMessage.messageId, true)) {
            if (DataManager.getChatMessage(quotedMessage.messageId) != null) {
                loadOfflineMessages(quotedMessage.messageId, null, true, null)
            } else {
                jumpToMessageId = quotedMessage.messageId
                loadDataAtDate(quotedMessage.messageId, DataManager.getFirstChatMessage(currentChatGroup.groupId)?.messageId, true)
            }
        }
    }

    override fun onTapPlayAudio(position: Int, row: View, chatMessage: ChatMessage) {
        val media = chatMessage.media ?: return
        // A message not yet Ok retries its transfer, except when its upload is pending while
        // connected, which falls through to playback.
        if (chatMessage.messageStatus != ChatMessage.MessageStatus.Ok && !(chatMessage.isUploadPending && realtimeManager.isConnected)) {
            if (chatMessage.isUploadPending) {
                UploadManager.sharedInstance.sendChatMessage(chatMessage)
            } else if ((chatMessage.isDownloadPending && DownloadManager.sharedInstance.downloadActions[chatMessage.messageId] == null)
                || (chatMessage.messageStatus == ChatMessage.MessageStatus.Error)
            ) {
                DownloadManager.sharedInstance.downloadChatMessageMedia(context!!, chatMessage,true)
            }
        } else {
            // A different message stops the current one, loads this file, tags the player with the
            // message id, seeks to the row slider's position and plays; the same message toggles
            // pause and play.
            if (audioPlayer.auxInfo["chatMessageId"] != chatMessage.messageId!!) {
                audioPlayer.stop()
                audioPlayer.prepareToPlay(media.mediaFilePath()!!)
                audioPlayer.auxInfo["chatMessageId"] = chatMessage.messageId!!
                // The slider runs from 0 to 100: progress 40 on a duration of 30 seeks to 12, in
                // mediaDuration's units.
                val percent: Double = ((row.tag as ChatItemsListAdapter.ChatMessageViewHolder).sldAudio.progress.toFloat() / 100.0)
                var currentTime = (percent * media.mediaDuration).toInt()
                audioPlayer.setCurrentTime(currentTime)
                audioPlayer.play()
            } else if (audioPlayer.isPlaying()) {
                audioPlayer.pause()
            } else {
                audioPlayer.play()
            }
        }
    }

    override fun onSldAudio(position: Int, row: View, chatMessage: ChatMessage, progress: Int) {
        // Same conversion: progress 25 on a duration of 90 gives 22.5, truncated to 22. Seeking
        // happens only when this message is the one loaded in the player; the row is redrawn in
        // every case.
        val media = chatMessage.media ?: return
        var currentTime = ((media.mediaDuration.toFloat()) * progress / 100.0).toInt()
        if (audioPlayer.auxInfo["chatMessageId"] == chatMessage.messageId) {
            audioPlayer.setCurrentTime(currentTime)
        }
        chatItemsListAdapter!!.updateAudioPlayerStatus(row, chatMessage)
    }

    private fun setIsTyping(isTyping: Boolean) {
        // Sends updateTyper only on an actual change, so repeated keystrokes cost one server call.
        if (this.isTyping == isTyping) {
            return
        }
        realtimeManager.updateTyper(currentChatGroup.groupId!!, isTyping)
        this.isTyping = isTyping
    }

    /**
     * Builds a local message, stores and appends it at once, then hands it to UploadManager.
     */
    private fun sendMessage(text: String?, pickedMedia: PickedMedia?) {
        val chatMessage = ChatMessage()
        // The id is created locally as a lowercase UUID and also names the media, so the local row
        // and the upload refer to the same message.
        chatMessage.messageId = UUID.randomUUID().toString().lowercase(Locale.ROOT)
        chatMessage.groupId = currentChatGroup.groupId!!
        chatMessage.userId = webServiceManager.currentUser!!.userId!!
        chatMessage.message = text
        chatMessage.topic = currentTopic?.topic
        chatMessage.topicType = currentTopic?.topicType

        if (pickedMedia != null) {
            val m = Media()
            m.tmpMediaFilePath = pickedMedia.mediaFilePath
            m.tmpMediaThumbnailFilePath = pickedMedia.mediaThumbnailFilePath
            m.groupId = chatMessage.groupId
            m.messageId = chatMessage.messageId
            m.mediaType = pickedMedia.mediaType
            m.mediaFileName = pickedMedia.mediaFileName
            m.mediaFileSize = pickedMedia.mediaFileSize.toInt()
            m.mediaExtension = pickedMedia.mediaExtension
            // Duration is copied only for video and audio.
            if (pickedMedia.mediaType == Media.MediaType.Video || pickedMedia.mediaType == Media.MediaType.Audio) {
                m.mediaDuration = pickedMedia.mediaDuration
            }
            // Aspect ratio is set only when both sides are positive: 1920 by 1080 gives about
            // 1.78.
            if (pickedMedia.mediaWidth > 0 && pickedMedia.mediaHeight > 0) {
                m.mediaRatio = pickedMedia.mediaWidth.toFloat() / pickedMedia.mediaHeight.toFloat()
            }
            when (m.mediaType) {
                Media.MediaType.Image -> chatMessage.messageType = ChatMessage.MessageType.Image
                Media.MediaType.Video -> chatMessage.messageType = ChatMessage.MessageType.Video
                Media.MediaType.Misc -> chatMessage.messageType = ChatMessage.MessageType.Misc
                Media.MediaType.Audio -> chatMessage.messageType = ChatMessage.MessageType.Audio
                else -> {}
            }
            chatMessage.messageStatus = ChatMessage.MessageStatus.MediaUploadPending
            chatMessage.media = m
            // If the media cannot be saved, a toast is shown and nothing is stored or sent.
            if (!MediaHelper.saveMedia(m)) {
                AltoUtil.showToast(applicationContext!!, getString(R.string.error_saving_data))
                return
            }
        } else {
            chatMessage.messageType = ChatMessage.MessageType.Text
            chatMessage.messageStatus = ChatMessage.MessageStatus.UploadPending
        }
        chatMessage.timestamp = Date()
        chatMessage.smartUser = webServiceManager.currentUser?.smartUser()
        chatMessage.quotedMessageId = currentQuotedMessage?.messageId
        chatMessage.quotedMessage = currentQuotedMessage
        // The sender's own audio messages are marked as already played.
        chatMessage.audioPlayed = (chatMessage.messageType == ChatMessage.MessageType.Audio)
        // Sending moves the member's read marker to the new message and pushes it.
        currentChatGroup.groupMember?.lastReadMessageId = chatMessage.messageId
        currentChatGroup.groupMember?.lastReadMessageTimestamp = chatMessage.timestamp
        updateGroupMemberLiveInfo(true)
        DataManager.addOrUpdateChatMessage(chatMessage)
        addNextMessages(arrayListOf(chatMessage))
        // Disarmed so the jump to the bottom does not start a bottom page load.
        enableScrollToLoad = false
        scrollToBottom(false)
        SoundManager.sharedInstance.playMessageOut(context)
        b!!.txtMessage.text = null
        setIsTyping(false)

        closeQuoteView()
        // The upload starts last, after the row exists, so upload callbacks can find it through
        // chatItemsMap.
        UploadManager.sharedInstance.sendChatMessage(chatMessage)
    }

    // <editor-fold desc="Attachment">
    private fun showAttachmentDialog() {
        // Three sources, each behind a permission check; the dialog is dismissed right after the
        // request, without waiting for the answer.
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity!!)
        val inflater: LayoutInflater =
            activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view: View = inflater.inflate(R.layout.dialog_attachment, null)
        builder.setView(view)
        val dialog = builder.create()

        // initialize views
        val btnCameraImage: Button = view.findViewById(R.id.btnCameraImage)
        val btnCameraVideo: Button = view.findViewById(R.id.btnCameraVideo)
        val btnFile: Button = view.findViewById(R.id.btnFile)
        val btnCancel: Button = view.findViewById(R.id.btnCancel)

        // camera image
        btnCameraImage.setOnClickListener {

                // display camera
                (activity as? AltoAppCompactActivity?)?.checkAndAskPermission(Manifest.permission.CAMERA) { granted ->
                    if (granted) {
                        // CameraManager opens the capture; its result is matched in
                        // onActivityResult against CameraManager's own request code and read from
                        // CameraManager.tmpMediaUri.
                        CameraManager.sharedInstance.openCameraImagePicker(this)
                    } else {
                        showEnableCameraPermissionDialog()
                    }
                }
                dialog.dismiss()

        }
        btnCameraVideo.setOnClickListener {

                // display camera
                (activity as? AltoAppCompactActivity?)?.checkAndAskPermission(Manifest.permission.CAMERA) { granted ->
                    if (granted) {
                        openCameraVideoPicker()
                    } else {
                        showEnableCameraPermissionDialog()
                    }
                }
                dialog.dismiss()

        }
        btnFile.setOnClickListener {

            // from API 32 no storage permission is requested before picking a file
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2) {
                showFilePicker()
            } else {
                (activity as? AltoAppCompactActivity?)?.checkAndAskPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) { granted ->
                    if (granted) {
                        showFilePicker()
                    } else {
                        showEnableStoragePermissionDialog()
                    }
                }
            }
            dialog.dismiss()
        }
        btnCancel.setOnClickListener { dialog.dismiss() }
        showDialog(dialog)
        }

        fun openCameraVideoPicker() {
            // No output location is passed, so onActivityResult takes the video's URI from the
            // returned intent.
            val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
            startActivityForResult(intent, CAMERA_VIDEO_INTENT_CODE)
        }

        fun showFilePicker() {
            val mimeTypes = arrayOf("application/pdf", "audio/*", "font/*", "image/*", "message/*", "model/*", "multipart/*", "text/*", "video/*")
            val intent = Intent()
            // The picker accepts any type and returns a single file through a chooser with the
            // picker title.
            intent.type = "*/*"
            intent.action = Intent.ACTION_GET_CONTENT
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
            startActivityForResult(
                Intent.createChooser(intent, getString(R.string.file_picker_title)),
                FILE_INTENT_CODE
            )
        }

        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            super.onActivityResult(requestCode, resultCode, data)
            // Each successful result reaches handlePickedMedia; a missing URI shows
            // error_retrieving_data, and a cancelled result is ignored.
            if (requestCode == FILE_INTENT_CODE && resultCode == Activity.RESULT_OK) {
            val uri: Uri? = data?.data
            if (uri != null) {
                handlePickedMedia(uri)
            } else {
                AltoUtil.showToast(applicationContext!!, getString(R.string.error_retrieving_data))
            }
        } else if (requestCode == CameraManager.CAMERA_IMAGE_INTENT_CODE && resultCode == Activity.RESULT_OK) {
            val uri: Uri? = CameraManager.sharedInstance.tmpMediaUri
            if (uri != null) {
                handlePickedMedia(uri)
            } else {
                AltoUtil.showToast(applicationContext!!, getString(R.string.error_retrieving_data))
            }
        }
        else if (requestCode == CAMERA_VIDEO_INTENT_CODE && resultCode == Activity.RESULT_OK) {
        val uri: Uri? = data?.data
        if (uri != null) {
        handlePickedMedia(uri)
        } else {
        AltoUtil.showToast(applicationContext!!, getString(R.string.error_retrieving_data))
        }
        }
        }

        /**
         * The dialog can be closed only by its Cancel button or by the result. altoAction is read
         * when clicked, after getMedia has assigned it. A null result closes the dialog and shows
         * error_retrieving_data.
         */
        private fun handlePickedMedia(uri: Uri) {

            val builder: AlertDialog.Builder = AlertDialog.Builder(activity!!)
            val inflater: LayoutInflater =
                activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view: View = inflater.inflate(R.layout.dialog_progress, null)
            builder.setView(view)
            val alertDialog = builder.create()

            // The progress dialog cannot be dismissed by touching outside or pressing back.
            alertDialog.setCanceledOnTouchOutside(false)
            alertDialog.setCancelable(false)

            // initialize views
            var altoAction: AltoAction? = null
            val lblMessage: TextView = view.findViewById(R.id.lblMessage)
            lblMessage.text = getString(R.string.file_retrieving_in_progress)

            val btnCancel: Button = view.findViewById(R.id.btnCancel)
            btnCancel.setOnClickListener {
                altoAction?.cancel(true)
                alertDialog.dismiss()
            }

            // getMedia receives the dialog and this fragment through HandlePickedMediaCallback.
            altoAction = MediaHelper.getMedia(applicationContext!!, uri,
                HandlePickedMediaCallback(alertDialog, this))
            // The progress hook is attached after getMedia returns; only the video-compressing
            // step changes the label, other steps keep the retrieving text.
            altoAction?.progressTask = Runnable {
                if (altoAction?.progressStepCode == MediaHelper.HANDLE_MEDIA_STEP_VIDEO_COMPRESSING) {
                    lblMessage.text = getString(R.string.video_compression_in_progress)
                }
            }

            showDialog(alertDialog)
        }

        private fun showMessageActionsDialog(chatItem: ChatItem) {
            // Builds the actions dialog for one message; each button's visibility follows the
            // message's state and the member's role, and every action dismisses the dialog.
            val chatMessage = chatItem.chatMessage ?: return
            val builder: AlertDialog.Builder = AlertDialog.Builder(activity!!)
            val inflater = activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view: View = inflater.inflate(R.layout.dialog_message_actions, null)
            builder.setView(view)
            val alertDialog = builder.create()

            // initialize views
            val btnForceDownload: Button = view.findViewById(R.id.btnForceDownload)
            // Force download is offered for messages with media whose status is Ok,
            // download-cancelled or Error, and calls the downloader with false where a tap passes
            // true.
            btnForceDownload.visibility =
                if (chatMessage.media != null && (chatMessage.messageStatus == ChatMessage.MessageStatus.Ok || chatMessage.messageStatus == ChatMessage.MessageStatus.MediaDownloadCancelled || chatMessage.messageStatus == ChatMessage.MessageStatus.Error)) View.VISIBLE else View.GONE
            btnForceDownload.setOnClickListener {
                DownloadManager.sharedInstance.downloadChatMessageMedia(applicationContext!!, chatMessage, false)
                alertDialog.dismiss()
            }

            val btnCancelUpload: Button = view.findViewById(R.id.btnCancelUpload)
            // Cancel buttons appear only while a transfer for this message is registered in the
            // upload or download manager.
            btnCancelUpload.visibility = if (chatMessage.isUploadPending && UploadManager.sharedInstance.uploadActions[chatMessage.messageId] != null) View.VISIBLE else View.GONE
            btnCancelUpload.setOnClickListener {
                UploadManager.sharedInstance.cancelUpload(chatMessage)
                alertDialog.dismiss()
            }

            val btnCancelDownload: Button = view.findViewById(R.id.btnCancelDownload)
            btnCancelDownload.visibility = if (chatMessage.isDownloadPending && DownloadManager.sharedInstance.downloadActions[chatMessage.messageId] != null) View.VISIBLE else View.GONE
            btnCancelDownload.setOnClickListener {
                DownloadManager.sharedInstance.cancelDownload(chatMessage)
                alertDialog.dismiss()
            }

            // Reply and forward need an enabled group, a message with status Ok and a member whose
            // role is not ReadOnly; groupMember is dereferenced with !!.
            val isCanChat =
                currentChatGroup.isEnabled && chatMessage.messageStatus == ChatMessage.MessageStatus.Ok && currentChatGroup.groupMember!!.role != GroupMember.Role.ReadOnly
            val btnReply: Button = view.findViewById(R.id.btnReply)
            btnReply.visibility = if (isCanChat) View.VISIBLE else View.GONE
            btnReply.setOnClickListener {
                // The reply is held as currentQuotedMessage and shown in the banner until a send
                // or cancel clears it.
                this.currentQuotedMessage = QuotedChatMessage.init(chatMessage)
                openQuoteView()
                alertDialog.dismiss()
            }

            val btnForward: Button = view.findViewById(R.id.btnForward)
            btnForward.visibility = if (isCanChat) View.VISIBLE else View.GONE
            btnForward.setOnClickListener {
                gotoForwardMessage(chatMessage)
                alertDialog.dismiss()
            }

            val btnCopy: Button = view.findViewById(R.id.btnCopy)
            btnCopy.setOnClickListener {
                val clipboard = context!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // Copies the message text as plain text.
                val clip: ClipData = ClipData.newPlainText("text label", chatMessage.message)
                clipboard.setPrimaryClip(clip)
                alertDialog.dismiss()
            }

            // Translate and show-original swap depending on whether the translation is currently
            // shown.
            val isShowTranslation = chatMessage.showTranslatedMessage
            val btnTranslate: Button = view.findViewById(R.id.btnTranslate)
            btnTranslate.visibility = if (isShowTranslation) View.GONE else View.VISIBLE
            btnTranslate.setOnClickListener {
                translateMessage(chatMessage)
                alertDialog.dismiss()
            }

            val btnShowOriginal: Button = view.findViewById(R.id.btnShowOriginal)
            btnShowOriginal.visibility = if (isShowTranslation) View.VISIBLE else View.GONE
            btnShowOriginal.setOnClickListener {
                // Showing the original only clears the flag, keeps the translation, stores the
                // change and redraws.
                chatMessage.showTranslatedMessage = false
                DataManager.updateChatMessagetranslation(chatMessage)
                refreshListView()
                alertDialog.dismiss()
            }

            val btnDelete: Button = view.findViewById(R.id.btnDelete)
            // Delete is offered to moderators, admins and the message's own sender; smartUser and
            // groupMember are dereferenced with !!.
            btnDelete.visibility = if (currentChatGroup.groupMember!!
                    .role == GroupMember.Role.Moderator || currentChatGroup.groupMember!!
                    .role == GroupMember.Role.Admin || chatMessage.smartUser!!
                    .userId == currentChatGroup.groupMember!!.userId
            ) View.VISIBLE else View.GONE
            btnDelete.setOnClickListener {
                deleteMessage(chatMessage)
                alertDialog.dismiss()
            }

            val btnCancel: Button = view.findViewById(R.id.btnCancel)
            btnCancel.setOnClickListener { alertDialog.dismiss() }

            showDialog(alertDialog)
        }

        private fun openQuoteView() {
            // Returns when there is no quote to show.
            if (currentQuotedMessage == null) {
                return
            }
            quoteView.visibility = View.VISIBLE
            val lblQuoteUsername: TextView = quoteView.findViewById(R.id.lblQuoteUsername)
            val lblQuoteMessage: TextView = quoteView.findViewById(R.id.lblQuoteMessage)
            val imgQuoteMedia: ImageView = quoteView.findViewById(R.id.imgQuoteMedia)

            // The cancel button is looked up from the root view, not from quoteView.
            val btnQuoteCancel: Button = b!!.root.findViewById(R.id.btnQuoteCancel)
            btnQuoteCancel.setOnClickListener { closeQuoteView() }

            // initialize
            lblQuoteUsername.text = currentQuotedMessage!!.smartUser!!.fullName
            lblQuoteMessage.text = currentQuotedMessage!!.message
            // A thumbnail is loaded with Picasso only when the quoted media reports
            // isThumbnilized; otherwise the image view is hidden.
            if (currentQuotedMessage!!.media != null && currentQuotedMessage!!.media!!.isThumbnilized) {
                imgQuoteMedia.visibility = View.VISIBLE
                imgQuoteMedia.adjustViewBounds = true
                imgQuoteMedia.scaleType = ImageView.ScaleType.CENTER_CROP
                Picasso.get()
                    .load(currentQuotedMessage!!.media!!.mediaThumbnailUrl)
                    .placeholder(R.drawable.picture_placeholder)
                    .into(imgQuoteMedia)
            } else {
                imgQuoteMedia.visibility = View.GONE
            }
            // For audio quotes the text is replaced by a fixed prefix and the media's formatted
            // duration.
            if (currentQuotedMessage!!.messageType == ChatMessage.MessageType.Audio) {
                lblQuoteMessage.text = "\uD83D\uDD0A ${currentQuotedMessage!!.media?.formattedDuration ?: ""}"
            }
            refreshFields()
        }

        private fun closeQuoteView() {
            // Clears the quote so the next send carries none, then hides the banner.
            currentQuotedMessage = null
            quoteView.visibility = View.GONE
        }

        private fun showMiscMediaDialog(media: Media) {
            // Offers opening or sharing the file of a non-image, non-video media item.
            val builder: AlertDialog.Builder = AlertDialog.Builder(activity!!)
            val inflater = activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view: View = inflater.inflate(R.layout.dialog_media_actions, null)
            builder.setView(view)
            val alertDialog = builder.create()

            // initialize views
            val btnOpen: Button = view.findViewById(R.id.btnOpen)
            btnOpen.setOnClickListener {
                gotoMiscMedia(media)
                alertDialog.dismiss()
            }

            val btnSave: Button = view.findViewById(R.id.btnSave)
            btnSave.setOnClickListener {
                saveMiscMedia(media)
                alertDialog.dismiss()
            }

            val btnCancel: Button = view.findViewById(R.id.btnCancel)
            btnCancel.setOnClickListener { alertDialog.dismiss() }

            showDialog(alertDialog)
        }
        // </editor-fold>

        // <editor-fold desc="Actions">
        private fun translateMessage(chatMessage: ChatMessage) {
            // The message travels to the callback in the action's auxObject; when translate
            // returns no action, none is attached.
            b!!.activityIndicator.visibility = View.VISIBLE
            val altoAction = webServiceManager.translate(chatMessage.message, didTranslate, didFailTranslate)
            if (altoAction != null) {
                altoAction.auxObject = chatMessage
            }
        }

        /**
         * The result is cast to the translated text; the message is switched to show it, stored
         * and redrawn.
         */
        private var didTranslate: (WebServiceAction, Any?) -> Unit = didTranslate@{ action, result ->
            if (b == null || b!!.root == null) {
                return@didTranslate // Fragment in background
            }
            b!!.activityIndicator.visibility = View.GONE
            val translated = result as String
            val chatMessage = action.auxObject as ChatMessage
            chatMessage.translatedMessage = translated
            chatMessage.showTranslatedMessage = true
            DataManager.updateChatMessagetranslation(chatMessage)
            refreshListView()
        }

        /**
         * The indicator is hidden and the failure handed to WebServiceManager with the translation
         * error text.
         */
        private var didFailTranslate: (WebServiceAction?, AltoReturnCode) -> Unit = didFailTranslate@{ _, error ->
            if (b == null || b!!.root == null) {
                return@didFailTranslate // Fragment in background
            }
            b!!.activityIndicator.visibility = View.GONE
            WebServiceManager.manageWebServiceFail(
                activity!!,
                error,
                getString(R.string.error_translating_message),
                null,
                true
            )
        }

        private fun deleteMessage(chatMessage: ChatMessage) {
            // A sent message is deleted on the server; the realtime update event then marks the
            // row. A message still waiting to upload has its upload cancelled and is removed from
            // the store, and its row is removed from chatItems. Messages in other states are left
            // alone.
            if (chatMessage.messageStatus == ChatMessage.MessageStatus.Ok) {
                realtimeManager.deleteChatMessage(chatMessage.messageId, null)
            } else if (chatMessage.isUploadPending) {
                UploadManager.sharedInstance.cancelUpload(chatMessage)
                if (DataManager.bruteDeleteChatMessage(activity!!, chatMessage)) {
                    var chatItem: ChatItem? = null
                    for (item in chatItems) {
                        if (item.chatMessage != null && item.chatMessage!!.messageId == chatMessage.messageId) {
                            chatItem = item
                            break
                        }
                    }
                    if (chatItem != null) {
                        chatItems.remove(chatItem)
                    }
                    refreshListView()
                }
            }
        }

        // </editor-fold>

        fun gotoMessageComposer(media: PickedMedia) {
            // The composer gets the group, the picked media and the current draft text; its result
            // comes back through DidPickMediaEvent.
            val fragment = MessageComposerFragment()
            fragment.currentChatGroup = currentChatGroup
            fragment.currentMedia = media
            fragment.currentText = b!!.txtMessage.text.toString()
            pushFragment(fragment, "messageComposerFragment", false)
        }

        // <editor-fold desc="Event bus">
        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onEvent(event: MessageComposerFragment.DidPickMediaEvent) {
            // Pops the composer, then sends the media with the text returned by it.
            popFragment(null)
            sendMessage(event.text, event.media)
        }

        /**
         * A topic chosen in TopicsFragment pops that screen and becomes the topic for following
         * messages.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onEvent(event: TopicsFragment.DidSelectTopicEvent) {
            popFragment(null)
            currentTopic = event.chatGroupTopic
            refreshFields()
        }

        /**
         * Forwards the message to the chosen groups through the web service, with a toast on
         * success and the shared failure handling with error_saving_data otherwise.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onEvent(event: ForwardFragment.DidSelectChatGroupsIdsEvent) {
            popFragment(null)
            b!!.activityIndicator.visibility = View.VISIBLE
            webServiceManager.forwardMessage(
                event.messageId, event.selectedChatGroupsIds,
                { _, _ ->
                    if (b == null || b!!.root == null) {
                        return@forwardMessage // Fragment in background
                    }
                    b!!.activityIndicator.visibility = View.GONE
                    AltoUtil.showToast(context!!, getString(R.string.message_forwarded))
                },
                { _, error ->
                    if (b == null || b!!.root == null) {
                        return@forwardMessage // Fragment in background
                    }
                    b!!.activityIndicator.visibility = View.GONE
                    WebServiceManager.manageWebServiceFail(
                        requireContext(),
                        error,
                        getString(R.string.error_saving_data),
                        null,
                        true
                    )
                })
        }
        // </editor-fold>

        // <editor-fold desc="Navigation">
        private fun gotoMedia(media: Media) {
            // Opens the slider activity on the group and the tapped message, started with
            // FLAG_ACTIVITY_NEW_TASK.
            val intent = Intent(activity as Context, MediaSliderActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.putExtra("currentChatGroup", currentChatGroup)
            intent.putExtra("currentMessageId", media.messageId)
            startActivity(intent)
        }

        private fun gotoMiscMedia(media: Media) {
            val intent = Intent(Intent.ACTION_VIEW)
            val authority = context!!.getString(R.string.file_provider_auth)
            // The local file is shared as a FileProvider content URI with read permission granted
            // to the chosen viewer.
            val uri = FileProvider.getUriForFile(context!!, authority, File(media.mediaFilePath()!!))
            intent.data = uri
            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            startActivity(Intent.createChooser(intent, getString(R.string.fa_id_badge)))
        }

        fun gotoVideoCall() {
            val fragment = VideoCallFragment()
            // Only reachable from the direct-chat menu; directUserId is dereferenced with !! and
            // the call starts in Caller mode.
            fragment.targetUserId = currentChatGroup.directUserId!!
            fragment.currentMode = VideoCallFragment.VideoCallMode.Caller
            pushFragment(fragment, "videoCallFragment", false)
        }

        private fun saveMiscMedia(media: Media) {
            val intent = Intent(Intent.ACTION_SEND)
            val authority = context!!.getString(R.string.file_provider_auth)
            val uri = FileProvider.getUriForFile(activity as Context, authority, File(media.mediaFilePath()!!))
            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            // The MIME type is looked up from the content URI so share targets can filter on it.
            intent.type = FileUtils.getMimeType(applicationContext!!, uri)
            intent.putExtra(Intent.EXTRA_STREAM, uri)
            startActivity(Intent.createChooser(intent, getString(R.string.fa_id_badge)))
        }

        private fun gotoTopics() {
            // The topic choice returns through DidSelectTopicEvent.
            val fragment = TopicsFragment()
            fragment.currentChatGroup = currentChatGroup
            pushFragment(fragment, "topicsFragment", false)
        }
        // </editor-fold>

        // <editor-fold desc="Audio recording">
        fun record() {
            // Does nothing while already recording. It clears the draft, marks the user as typing
            // and plays the start sound; when the recorder completes, the file is wrapped in a
            // PickedMedia and sent as an audio message, and any exception while doing so shows
            // error_retrieving_data.
            if (audioRecorder.isRecording()) {
                return
            }
            b!!.txtMessage.text = null
            setIsTyping(true)
            SoundManager.sharedInstance.playStartRecording(context!!)
            audioRecorder.record(requireContext(), 0, { mediaFilePath, duration ->
                try {
                    val mediaFile = File(mediaFilePath)
                    val pickedMedia =
                        PickedMedia()
                    pickedMedia.mediaType = Media.MediaType.Audio
                    pickedMedia.mediaFilePath = mediaFilePath
                    pickedMedia.mediaFileSize = mediaFile.length()
                    pickedMedia.mediaDuration = duration
                    pickedMedia.mediaFileName = mediaFile.nameWithoutExtension
                    pickedMedia.mediaExtension = mediaFile.extension

                    sendMessage(null, pickedMedia)
                } catch (e: Exception) {
                    AltoUtil.showToast(
                        requireContext(),
                        getString(R.string.error_retrieving_data)
                    )
                }
            }, {
                if (b == null || b!!.root == null) {
                    return@record // Fragment in background
                }
                refreshAudioRecordingStatus()
            })
        }

        fun stopRecording() {
            // Does nothing unless recording; otherwise it ends typing, stops the recorder, plays
            // the stop sound and restores the controls.
            if (!audioRecorder.isRecording()) {
                return
            }
            setIsTyping(false)
            audioRecorder.stop(requireContext())
            SoundManager.sharedInstance.playStopRecording(requireContext())
            refreshAudioRecordingStatus()
        }

        private fun cancelRecording() {
            // Like stopRecording but calls cancel on the recorder and plays no sound.
            if (!audioRecorder.isRecording()) {
                return
            }
            setIsTyping(false)
            audioRecorder.cancel()
            refreshAudioRecordingStatus()
        }

        private fun refreshAudioRecordingStatus() {
            val isRecording = audioRecorder.isRecording()
            // While recording, the record button turns into a red stop icon, the timer, meter and
            // cancel button appear, the attachment button is removed, and the text field and send
            // button become INVISIBLE so they keep their layout space.
            b!!.btnRecord.text =
                getString(if (isRecording) R.string.fa_stop_solid else R.string.fa_microphone_solid)
            val color: Int = if (isRecording) R.color.red else R.color.cyan
            b!!.btnRecord.backgroundTintList = ContextCompat.getColorStateList(requireContext(), color)
            b!!.lblRecordingTime.text =
                AltoUtil.formattedElapsedTime(AudioRecorder.sharedInstance.getCurrentTime())
            b!!.btnCancelRecord.visibility = if (isRecording) View.VISIBLE else View.GONE
            b!!.lblRecordingTime.visibility = if (isRecording) View.VISIBLE else View.GONE
            b!!.progressRecorderMeter.visibility = if (isRecording) View.VISIBLE else View.GONE
            b!!.btnAttachment.visibility = if (isRecording) View.GONE else View.VISIBLE
            b!!.txtMessage.visibility = if (isRecording) View.INVISIBLE else View.VISIBLE
            b!!.btnSendMessageBackgroundView.visibility =
                if (isRecording) View.INVISIBLE else View.VISIBLE
            b!!.btnSendMessage.visibility = if (isRecording) View.INVISIBLE else View.VISIBLE
        }
        // </editor-fold>

        // <editor-fold desc="Permissions">
        /**
         * Each tells the user that the action needs a permission that was not granted.
         */
        private fun showEnableMicPermissionDialog() {
            AltoUtil.showWarning(requireContext(), getString(R.string.no_mic_permission))
        }

        private fun showEnableCameraPermissionDialog() {
            AltoUtil.showWarning(requireContext(), getString(R.string.no_camera_permission))
        }

        private fun showEnableStoragePermissionDialog() {
            AltoUtil.showWarning(requireContext(), getString(R.string.no_external_permission))
        }
        // </editor-fold>

        private fun gotoForwardMessage(chatMessage: ChatMessage) {
            val fragment = ForwardFragment()
            // The message is passed as a serializable argument; the chosen groups come back
            // through DidSelectChatGroupsIdsEvent.
            val bundle = Bundle()
            bundle.putSerializable("currentChatMessage", chatMessage)
            fragment.arguments = bundle
            pushFragment(fragment, "forwardFragment", false)
        }
    }
