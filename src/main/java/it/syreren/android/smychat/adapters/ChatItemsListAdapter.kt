/*
 * Feeds a chat list view with rows for topics, dates, dividers, live messages and deleted
 * messages. getView picks the cell builder from each ChatItem's itemType and, for messages, from
 * whether the message is deleted. Each builder reuses the recycled row only when its tag matches;
 * otherwise it inflates a layout and caches the looked-up child views in a holder stored on the
 * row's tag. Message rows are bound from the ChatMessage, sized by sizeBubbleToFit against the
 * list width given at construction, and report taps, long presses and slider drags to the
 * ChatItemsListAdapterListener. updateRow and updateAudioPlayerStatus refresh transfer progress
 * and audio controls on an existing row without rebinding it, and setGlowingMessageId marks one
 * message to blink once.
 */
package it.syreren.android.smychat.adapters

import android.content.Context
import android.graphics.Typeface
import android.net.Uri
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.privezo.alto.AltoUtil
import com.squareup.picasso.Picasso

import it.syreren.android.smychat.AppDelegate
import it.syreren.android.smychat.R
import it.syreren.android.smychat.media.DownloadManager
import it.syreren.android.smychat.media.UploadManager
import it.syreren.android.smychat.syreren.ChatGroupTopic
import it.syreren.android.smychat.syreren.ChatItem
import it.syreren.android.smychat.syreren.ChatMessage
import it.syreren.android.smychat.syreren.Media
import it.syreren.android.smychat.syreren.User
import it.syreren.android.smychat.soundManager.AudioPlayer
import it.syreren.android.smychat.webServiceManager.WebServiceAction

import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

import jp.wasabeef.picasso.transformations.BlurTransformation

import kotlin.math.min

class ChatItemsListAdapter : BaseAdapter {

    /**
     * Fractions of listViewWidth used by sizeBubbleToFit. Every pane width and the media height
     * cap is taken from the list width, not from the row's own measured size.
     */
    private val MEDIA_VIEW_WIDTH_PERC = 0.6f
    private val QUOTE_VIEW_WIDTH_PERC = 0.6f
    private val MESSAGE_VIEW_WIDTH_MAX_PERC = 0.6f
    private val MEDIA_VIEW_HEIGHT_MAX_PERC = 0.5f
    /**
     * Horizontal text margin in dp. It is turned into pixels with AppDelegate's dpToPixelK and
     * subtracted from the text width cap inside media bubbles.
     */
    private val TXT_MARGIN_LEFT_AND_RIGHT = 10 // dp

    /**
     * Gives a 24-hour hours:minutes timestamp, shown on both live and deleted message rows.
     */
    private val dateFormatter = SimpleDateFormat("HH:mm", Locale.getDefault())

    private lateinit var context: Context
    private lateinit var inflater: LayoutInflater
    private lateinit var chatItems: List<ChatItem>
    private lateinit var currentUser: User
    private var isDirect = false
    /**
     * Pixel width of the list view as given to the constructor. Nothing here sets it again, so
     * bubble sizes keep following this value even if the list changes width later.
     */
    private var listViewWidth = 0.0f
    /**
     * Id of the message whose dot should blink. The first message row bound with that id consumes
     * it and sets it back to null.
     */
    private var glowingMessageId: String? = null

    /**
     * Callbacks fired from message rows. Each one receives the position and row captured when the
     * row was last bound.
     */
    interface ChatItemsListAdapterListener {
        fun onTapMedia(pos: Int, row: View, chatMsg: ChatMessage)
        fun onLongPress(pos: Int, row: View, chatItem: ChatItem)
        fun onTapQuote(pos: Int, row: View, chatMsg: ChatMessage)
        fun onTapPlayAudio(pos: Int, row: View, chatMsg: ChatMessage)
        fun onSldAudio(pos: Int, row: View, chatMsg: ChatMessage, progress: Int)
    }

    private lateinit var listener: ChatItemsListAdapterListener

    /**
     * Only swaps the backing list. The list view shows the new items once it asks for rows again,
     * for example after notifyDataSetChanged.
     */
    fun updateData(chatItems: List<ChatItem>) {
        this.chatItems = chatItems
    }

    /**
     * Only the full constructor below sets the lateinit fields that getCount, getView and the row
     * updaters read.
     */
    constructor() : super()

    constructor(
        context: Context, chatItems: List<ChatItem>, currentUser: User,
        isDirect: Boolean, listViewWidth: Float, listener: ChatItemsListAdapterListener
    ) : super() {
        this.context = context
        this.chatItems = chatItems
        this.currentUser = currentUser
        this.isDirect = isDirect
        this.listViewWidth = listViewWidth
        this.listener = listener
        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    override fun getCount(): Int {
        return when (chatItems.isEmpty()) {
            true -> 0
            else -> chatItems.size
        }
    }

    override fun getItem(pos: Int): Any {
        return chatItems[pos]
    }

    /**
     * Ids are plain positions, so the same id points to a different item after the list is
     * replaced or shifted.
     */
    override fun getItemId(pos: Int): Long {
        return pos.toLong()
    }

    /**
     * Dispatches on itemType. Message items need a non-null chatMessage, and they go to the
     * deleted or the live builder depending on isDeleted.
     */
    override fun getView(pos: Int, aRow: View?, parent: ViewGroup?): View {
        val chatItem = chatItems[pos]
        var row = aRow
        when (chatItem.itemType) {
            ChatItem.ItemType.Topic -> row = getTopicCell(pos, row, chatItem)
            ChatItem.ItemType.Date -> row = getDateCell(pos, row, chatItem)
            ChatItem.ItemType.Message -> {
                row = when (chatItem.chatMessage!!.isDeleted) {
                    true -> getDeletedChatMessageCell(pos, row, chatItem)
                    else -> getChatMessageCell(pos, row, chatItem)
                }
            }
            ChatItem.ItemType.Divider -> row = getDividerCell(pos, row, chatItem)
            else -> {}
        }
        return row!!
    }

    class DateViewHolder {
        lateinit var lblDate: TextView
    }

    /**
     * A recycled row is reused only if its tag is a DateViewHolder. Any other row, or a missing
     * one, causes a fresh row_chat_date inflation.
     */
    private fun getDateCell(pos: Int, aRow: View?, chatItem: ChatItem): View {
        var row = aRow
        val viewHolder: DateViewHolder

        val tag = row?.tag
        if (tag is DateViewHolder) {
            viewHolder = tag
        } else {
            // Inflated without a parent, so the list view attaches it. The holder kept on the tag
            // lets later binds skip findViewById.
            val inflatedView = inflater.inflate(R.layout.row_chat_date, null)
            row = inflatedView
            viewHolder = DateViewHolder()
            viewHolder.lblDate = inflatedView.findViewById(R.id.lblDate)
            row.tag = viewHolder
        }

        // The text comes from the item's own description; no date is formatted here.
        viewHolder.lblDate.text = chatItem.getItemDescription()

        return row!!
    }

    class TopicViewHolder {
        lateinit var lblTopicType: TextView
        lateinit var lblTopic: TextView
    }

    private fun getTopicCell(pos: Int, aRow: View?, chatItem: ChatItem): View {
        var row = aRow
        val viewHolder: TopicViewHolder

        val tag = row?.tag
        if (tag is TopicViewHolder) {
            viewHolder = tag
        } else {
            val inflatedView = inflater.inflate(R.layout.row_chat_topic, null)
            row = inflatedView
            viewHolder = TopicViewHolder()
            viewHolder.lblTopicType = inflatedView.findViewById(R.id.lblTopicType)
            viewHolder.lblTopic = inflatedView.findViewById(R.id.lblTopic)
            // The icon font is applied once, when the row is inflated; a reused row keeps it.
            val fontFace = Typeface.createFromAsset(context.assets, "font/font_awesome_solid.otf")
            viewHolder.lblTopicType.typeface = fontFace
            row.tag = viewHolder
        }

        val topic = chatItem.chatGroupTopic
        if (topic != null) {
            // A topic needs a non-null topicType, whose icon text is shown in the icon font.
            val topicTypeFa = topic.topicType!!.fontAwesomeIcon(context)
            viewHolder.lblTopicType.text = topicTypeFa
            if (topic.topicType == ChatGroupTopic.TopicType.Ticket) {
                // For tickets, the #TICKET_NUM# placeholder in the localized string is replaced,
                // case-sensitively, by the topic text.
                val sTicketNumXfmt = context.getString(R.string.ticket_num_x)
                viewHolder.lblTopic.text = sTicketNumXfmt.replace("#TICKET_NUM#", topic.topic, false)
            } else {
                viewHolder.lblTopic.text = topic.topic
            }
            viewHolder.lblTopic.visibility = View.VISIBLE
        } else {
            // Without a topic the row shows a generic comments icon and hides the topic label. The
            // text is cleared so a reused row keeps nothing from the previous topic.
            val faComments = context.getString(R.string.fa_comments_solid)
            viewHolder.lblTopicType.text = faComments
            viewHolder.lblTopic.text = null
            viewHolder.lblTopic.visibility = View.GONE
        }

        return row!!
    }

    /**
     * Divider rows carry a plain string tag instead of a holder, so a recycled row is reused only
     * if it was itself a divider.
     */
    private fun getDividerCell(pos: Int, aRow: View?, chatItem: ChatItem): View {
        var row = aRow
        if (row == null || row.tag != "row_chat_divider") {
            val inflatedView = inflater.inflate(R.layout.row_chat_divider, null)
            row = inflatedView
            inflatedView.tag = "row_chat_divider"
        }
        // Hidden dividers are still returned but set GONE, since getCount counts every item in the
        // list.
        val visibility = when (chatItem.isHidden) {
            true -> View.GONE
            else -> View.VISIBLE
        }
        row!!.visibility = visibility
        return row
    }

    /**
     * Child views of a live message row. The tag field tells the left and right layouts apart. The
     * nullable views are used only through safe calls.
     */
    class ChatMessageViewHolder {
        var tag: String? = null
        lateinit var bubbleView: ViewGroup
        var imgAvatar: ImageView? = null
        var lblUsername: TextView? = null
        var lblPending: TextView? = null
        lateinit var lblTimestamp: TextView
        lateinit var dotView: View
        lateinit var lblTranslated: TextView
        lateinit var lblForwarded: TextView
        lateinit var quoteView: ViewGroup
        lateinit var lblQuoteUsername: TextView
        lateinit var lblQuoteMessage: TextView
        lateinit var imgQuoteMedia: ImageView
        lateinit var mediaView: ViewGroup
        lateinit var miscMediaView: ViewGroup
        lateinit var imgMedia: ImageView
        lateinit var progressView: ViewGroup
        lateinit var lblProgress: TextView
        lateinit var lblMediaStatus: TextView
        lateinit var lblVideoDuration: TextView
        lateinit var lblMiscMediaDescription: TextView
        lateinit var lblMessage: TextView
        lateinit var audioView: ViewGroup
        lateinit var btnPlay: Button
        lateinit var sldAudio: SeekBar
        lateinit var lblAudioCurrentTime: TextView
        lateinit var lblAudioDuration: TextView
    }

    private fun getChatMessageCell(pos: Int, aRow: View?, chatItem: ChatItem): View {
        var row = aRow

        val chatMessage = chatItem.chatMessage!!
        val smartUser = chatMessage.smartUser!!
        // The sender decides the layout: the current user's messages use the right layout, and
        // everyone else's use the left one.
        val isMine = smartUser.userId == currentUser.userId

        val tag = when (isMine) {
            true -> "row_chat_message_right"
            else -> "row_chat_message_left"
        }

        val viewHolder : ChatMessageViewHolder

        val vh = row?.tag
        // The string tag must match as well, so a left row is never rebound as a right row, or the
        // other way round.
        if (vh is ChatMessageViewHolder && vh.tag == tag) {
            viewHolder = vh
        }
        else {
            val layoutID = if (isMine) R.layout.row_chat_message_right else R.layout.row_chat_message_left
            val inflatedView = inflater.inflate(layoutID, null)
            row = inflatedView
            viewHolder = ChatMessageViewHolder()
            viewHolder.tag = tag
            viewHolder.bubbleView = inflatedView.findViewById(R.id.bubbleView)
            viewHolder.imgAvatar = inflatedView.findViewById(R.id.imgAvatar)
            viewHolder.lblUsername = inflatedView.findViewById(R.id.lblUsername)
            viewHolder.lblPending = inflatedView.findViewById(R.id.lblPending)
            viewHolder.lblTimestamp = inflatedView.findViewById(R.id.lblTimestamp)
            viewHolder.dotView = inflatedView.findViewById(R.id.dotView)
            viewHolder.lblTranslated = inflatedView.findViewById(R.id.lblTranslated)
            viewHolder.lblForwarded = inflatedView.findViewById(R.id.lblForwarded)
            viewHolder.quoteView = inflatedView.findViewById(R.id.quoteView)
            viewHolder.lblQuoteUsername = inflatedView.findViewById(R.id.lblQuoteUsername)
            viewHolder.lblQuoteMessage = inflatedView.findViewById(R.id.lblQuoteMessage)
            viewHolder.imgQuoteMedia = inflatedView.findViewById(R.id.imgQuoteMedia)
            viewHolder.mediaView = inflatedView.findViewById(R.id.mediaView)
            viewHolder.miscMediaView = inflatedView.findViewById(R.id.miscMediaView)
            viewHolder.imgMedia = inflatedView.findViewById(R.id.imgMedia)
            viewHolder.progressView = inflatedView.findViewById(R.id.progressView)
            viewHolder.lblProgress = inflatedView.findViewById(R.id.lblProgress)
            viewHolder.lblMediaStatus = inflatedView.findViewById(R.id.lblMediaStatus)
            viewHolder.lblVideoDuration = inflatedView.findViewById(R.id.lblVideoDuration)
            viewHolder.lblMiscMediaDescription = inflatedView.findViewById(R.id.lblMiscMediaDescription)
            viewHolder.lblMessage = inflatedView.findViewById(R.id.lblMessage)
            viewHolder.audioView = inflatedView.findViewById(R.id.audioView)
            viewHolder.btnPlay = inflatedView.findViewById(R.id.btnPlay)
            viewHolder.sldAudio = inflatedView.findViewById(R.id.sldAudio)
            viewHolder.lblAudioCurrentTime = inflatedView.findViewById(R.id.lblAudioCurrentTime)
            viewHolder.lblAudioDuration = inflatedView.findViewById(R.id.lblAudioDuration)
            val fontFace = Typeface.createFromAsset(context.assets, "font/font_awesome_solid.otf")
            viewHolder.lblPending?.typeface = fontFace
            viewHolder.lblMediaStatus.typeface = fontFace
            viewHolder.lblTranslated.typeface = fontFace
            viewHolder.lblForwarded.typeface = fontFace
            viewHolder.btnPlay.typeface = fontFace
            row.tag = viewHolder
        }

        // Own messages show only the pending-upload marker. Name and avatar are set only on other
        // people's messages.
        if (isMine) {
            val isUploadPending = chatMessage.isUploadPending
            viewHolder.lblPending?.visibility = when (isUploadPending) {
                true -> View.VISIBLE
                else -> View.GONE
            }
        }
        else {
            viewHolder.lblUsername?.text = smartUser.fullName
            // In direct chats the name is removed and the avatar is made INVISIBLE, so the avatar
            // still keeps its space in the row.
            viewHolder.lblUsername?.visibility = when (isDirect) {
                true -> View.GONE
                else -> View.VISIBLE
            }
            viewHolder.imgAvatar?.visibility = when (isDirect) {
                true -> View.INVISIBLE
                else -> View.VISIBLE
            }
            if ( ! isDirect) {
                Picasso.get()
                    .load(smartUser.avatarThumbnailUrl)
                    .placeholder(R.drawable.avatar_placeholder)
                    .into(viewHolder.imgAvatar)
            }
        }

        // The dot starts hidden on every bind. Only the glowing message's row makes it blink, for
        // 3000 ms. Clearing glowingMessageId right after means later binds of the same row do not
        // blink again.
        viewHolder.dotView.visibility = View.INVISIBLE
        if (glowingMessageId != null && glowingMessageId == chatMessage.messageId) {
            AltoUtil.blink(viewHolder.dotView, 3000L)
            glowingMessageId = null
        }

        viewHolder.lblTranslated.visibility = when (chatMessage.showTranslatedMessage) {
            true -> View.VISIBLE
            else -> View.GONE
        }

        viewHolder.lblForwarded.visibility = when (chatMessage.forwardedMessageId) {
            null -> View.GONE
            else -> View.VISIBLE
        }

        // Formatted with the device's default locale.
        viewHolder.lblTimestamp.text = dateFormatter.format(chatMessage.timestamp)

        // Quote view

        val quotedMessage = chatMessage.quotedMessage
        // Quote block: the sender name and text of the quoted message, plus its thumbnail only
        // when that media has one.
        if (quotedMessage != null) {
            viewHolder.lblQuoteUsername.text = quotedMessage.smartUser!!.fullName
            viewHolder.lblQuoteMessage.text = quotedMessage.message
            val media = quotedMessage.media
            if (media != null) {
                if (media.isThumbnilized) {
                    Picasso.get()
                        .load(media.mediaThumbnailUrl)
                        .placeholder(R.drawable.picture_placeholder)
                        .into(viewHolder.imgQuoteMedia)
                    viewHolder.imgQuoteMedia.visibility = View.VISIBLE
                } else {
                    viewHolder.imgQuoteMedia.visibility = View.GONE
                }
            } else {
                viewHolder.imgQuoteMedia.visibility = View.GONE
            }
            // Audio quotes show a fixed prefix and the duration instead of the message text. With
            // no media, the duration part is an empty string.
            if (quotedMessage.messageType == ChatMessage.MessageType.Audio) {
                viewHolder.lblQuoteMessage.text = "\uD83D\uDD0A " + (media?.formattedDuration ?: "")
            }
            viewHolder.quoteView.visibility = View.VISIBLE
        }
        else {
            viewHolder.quoteView.visibility = View.GONE
        }

        // Media View

        val media = chatMessage.media
        // Every media message shows the progress strip with a status icon, a size-based color and
        // the formatted size. The transfer lookup further down may replace the size text with a
        // percentage.
        if (media != null) {
            viewHolder.progressView.visibility = View.VISIBLE
            viewHolder.lblProgress.visibility = View.VISIBLE
            val mediaStatus = chatMessage.messageStatus
            val statusFA = mediaStatus?.fontAwesomeIcon(context)
            viewHolder.lblMediaStatus.text = statusFA
            viewHolder.progressView.setBackgroundColor(media.getSizeColor(context) )
            viewHolder.lblProgress.text = media.formattedSize
            if (media.mediaType == Media.MediaType.Video) {
                viewHolder.lblVideoDuration.text = media.formattedDuration
                viewHolder.lblVideoDuration.visibility = View.VISIBLE
            } else {
                viewHolder.lblVideoDuration.visibility = View.GONE
            }
            // Exactly one of the audio, thumbnail and misc panes is made visible. Audio is checked
            // first, then thumbnailed media, then everything else.
            if (media.mediaType == Media.MediaType.Audio) {
                viewHolder.mediaView.visibility = View.GONE
                viewHolder.miscMediaView.visibility =  View.GONE
                viewHolder.audioView.visibility = View.VISIBLE
                // A row reused from another message starts its slider at the beginning.
                if (viewHolder.sldAudio.tag != chatMessage.messageId) {
                    viewHolder.sldAudio.progress = 0
                    viewHolder.sldAudio.tag = chatMessage.messageId
                }
                // Fills duration, current time, slider and play button from the shared
                // AudioPlayer.
                updateAudioPlayerStatus(row!!, chatMessage)
            }
            else if (media.isThumbnilized) {
                // Once the message is Ok, or while its own upload is pending, the media is loaded
                // from the local file: the full file for images and the thumbnail file for other
                // types. In every other case the remote thumbnail is shown blurred.
                if (chatMessage.messageStatus == ChatMessage.MessageStatus.Ok || chatMessage.isUploadPending) {
                    if (media.mediaType == Media.MediaType.Image) {
                        val uri = Uri.fromFile(File(media.mediaFilePath()))
                        Picasso.get()
                            .load(uri)
                            .placeholder(R.drawable.picture_placeholder)
                            .into(viewHolder.imgMedia)
                    } else {
                        val uri = Uri.fromFile(File(media.mediaThumbnailFilePath()))
                        Picasso.get()
                            .load(uri)
                            .placeholder(R.drawable.picture_placeholder)
                            .into(viewHolder.imgMedia)
                    }
                } else {
                    Picasso.get()
                        .load(media.mediaThumbnailUrl)
                        .transform(BlurTransformation(this.context, 2, 1))
                        .placeholder(R.drawable.picture_placeholder)
                        .into(viewHolder.imgMedia)
                }
                viewHolder.mediaView.visibility = View.VISIBLE
                viewHolder.miscMediaView.visibility =  View.GONE
                viewHolder.audioView.visibility = View.GONE
            }
            else {
                // Non-audio media without a thumbnail shows only its description text.
                viewHolder.lblMiscMediaDescription.text = media.mediaInfo
                viewHolder.mediaView.visibility = View.GONE
                viewHolder.miscMediaView.visibility =  View.VISIBLE
                viewHolder.audioView.visibility = View.GONE
            }
        }
        else {
            viewHolder.mediaView.visibility = View.GONE
            viewHolder.miscMediaView.visibility =  View.GONE
            viewHolder.audioView.visibility = View.GONE
            // INVISIBLE keeps the strip's space in the row, whereas the panes above are collapsed
            // with GONE.
            viewHolder.progressView.visibility = View.INVISIBLE
        }

        // Message

        val message = chatMessage.message
        // The translation replaces the text only when the message asks for it and a translation
        // exists. Null or empty message text hides the label.
        if (message != null) {
            if (message.isNotEmpty()) {
                val translatedMessage = chatMessage.translatedMessage
                val messageText = when (chatMessage.showTranslatedMessage && translatedMessage != null) {
                    true -> translatedMessage
                    else -> message
                }
                val spanMessageText = SpannableString(messageText)
                viewHolder.lblMessage.setText(spanMessageText, TextView.BufferType.SPANNABLE )
                viewHolder.lblMessage.visibility = View.VISIBLE
            }
            else {
                viewHolder.lblMessage.visibility = View.GONE
            }
        }
        else {
            viewHolder.lblMessage.visibility = View.GONE
        }

        // Listeners

        viewHolder.mediaView.setOnClickListener {
            this.listener.onTapMedia(pos, row!!, chatMessage)
        }

        viewHolder.mediaView.setOnLongClickListener {
            this.listener.onLongPress(pos, row!!, chatItem)
            true
        }

        viewHolder.miscMediaView.setOnClickListener {
            this.listener.onTapMedia(pos, row!!, chatMessage)
        }

        viewHolder.miscMediaView.setOnLongClickListener {
            this.listener.onLongPress(pos, row!!, chatItem)
            true
        }

        viewHolder.quoteView.setOnClickListener {
            this.listener.onTapQuote(pos, row!!, chatMessage)
        }

        viewHolder.btnPlay.setOnClickListener {
            this.listener.onTapPlayAudio(pos, row!!, chatMessage)
        }

        // Only user drags are reported. Progress set in code, such as the reset above or
        // updateAudioPlayerStatus, never calls onSldAudio.
        viewHolder.sldAudio.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStartTrackingTouch(seekBar: SeekBar?) { }
            override fun onStopTrackingTouch(seekBar: SeekBar?) { }
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    listener.onSldAudio(pos, row!!, chatMessage, progress)
                }
            }
        })

        // A long press on the row itself also reports the item, in addition to the long presses on
        // the media panes.
        row!!.setOnLongClickListener {
            this.listener.onLongPress(pos, row!!, chatItem)
            true
        }

        // An active download takes precedence. The upload table is checked only when there is no
        // download for this message id.
        var transferAction: WebServiceAction? = DownloadManager.sharedInstance.downloadActions[chatMessage.messageId]
        if (transferAction == null) {
            val uploadAction = UploadManager.sharedInstance.uploadActions[chatMessage.messageId]
            if (uploadAction != null) {
                transferAction = uploadAction
            }
        }
        if (transferAction != null) {
            // Progress is a fraction scaled to percent and capped at 100, so 0.456 shows "46 %"
            // and 1.02 shows "100 %".
            viewHolder.lblProgress.text = String.format(
                Locale.ITALIAN,
                "%.0f %%",
                (transferAction.progress * 100.0).coerceAtMost(100.0)
            )
        }

        // Sizing runs last, after the visible panes have been chosen.
        this.sizeBubbleToFit(row, chatMessage, isMine)

        return row
    }

    class DeletedChatMessageViewHolder {
        var tag: String? = null
        var imgAvatar: ImageView? = null
        lateinit var lblTimestamp: TextView
    }

    private fun getDeletedChatMessageCell(pos: Int, aRow: View?, chatItem: ChatItem): View {
        var row = aRow

        val chatMessage = chatItem.chatMessage!!
        val smartUser = chatMessage.smartUser!!
        val isMine = smartUser.userId == currentUser.userId

        val tag = when (isMine) {
            true -> "row_deleted_chat_message_right"
            else -> "row_deleted_chat_message_left"
        }

        val viewHolder : DeletedChatMessageViewHolder

        val vh = row?.tag
        // Same reuse rule as live messages. The holder type and its own tag strings keep deleted
        // and live rows from sharing a view.
        if (vh is DeletedChatMessageViewHolder && vh.tag == tag) {
            viewHolder = vh
        } else {
            val layoutID = if (isMine) R.layout.row_deleted_chat_message_right else R.layout.row_deleted_chat_message_left
            val inflatedView = inflater.inflate(layoutID, null)
            row = inflatedView
            viewHolder = DeletedChatMessageViewHolder()
            viewHolder.tag = tag
            viewHolder.imgAvatar = inflatedView.findViewById(R.id.imgAvatar)
            viewHolder.lblTimestamp = inflatedView.findViewById(R.id.lblTimestamp)
            row.tag = viewHolder
        }

        // Only other people's deleted messages get an avatar, following the same direct-chat rule
        // as live rows.
        if (!isMine) {
            viewHolder.imgAvatar?.visibility = when (isDirect) {
                true -> View.INVISIBLE
                else -> View.VISIBLE
            }
            if (! isDirect) {
                Picasso.get()
                    .load(smartUser.avatarThumbnailUrl)
                    .placeholder(R.drawable.avatar_placeholder)
                    .into(viewHolder.imgAvatar)
            }
        }

        viewHolder.lblTimestamp.text = dateFormatter.format(chatMessage.timestamp)

        return row as View
    }

    /**
     * Marks a message and asks the list to rebind its rows. If that message's row is not bound,
     * the id stays set until it is.
     */
    fun setGlowingMessageId(messageId: String) {
        this.glowingMessageId = messageId
        notifyDataSetChanged()
    }

    /**
     * Sets pane widths and the text width cap from listViewWidth. The row's tag must be a
     * ChatMessageViewHolder.
     */
    private fun sizeBubbleToFit(row: View, chatMessage: ChatMessage, isMine: Boolean) {
        val holder = row.tag as ChatMessageViewHolder
        val media = chatMessage.media
        val msgMargin = AppDelegate.getInstance().dpToPixelK * TXT_MARGIN_LEFT_AND_RIGHT
        if (media != null) {
            val w = this.listViewWidth * MEDIA_VIEW_WIDTH_PERC
            if (media.isThumbnilized) {
                val ratio: Float
                when (media.mediaRatio > 0.0f) {
                    true -> ratio = media.mediaRatio
                    else -> ratio = 1.0f
                }
                // Height follows the aspect ratio (width over height) and is capped at half the
                // list width. With listViewWidth 1000, w is 600: ratio 1.5 gives 400, and ratio
                // 0.5 gives 1200, capped to 500. A non-positive ratio counts as square.
                val maxHeight = w / ratio
                val h = min(maxHeight, this.listViewWidth * MEDIA_VIEW_HEIGHT_MAX_PERC)
                val layoutParams = holder.mediaView.layoutParams
                layoutParams.width = w.toInt()
                layoutParams.height = h.toInt()
                holder.mediaView.layoutParams = layoutParams
            }
            else {
                if (media.mediaType == Media.MediaType.Audio) {
                    val layoutParams = holder.audioView.layoutParams
                    layoutParams.width = w.toInt()
                    holder.audioView.layoutParams = layoutParams
                }
                else {
                    val layoutParams = holder.miscMediaView.layoutParams
                    layoutParams.width = w.toInt()
                    holder.miscMediaView.layoutParams = layoutParams
                }
            }
            // Text inside a media bubble is capped at the pane width minus the margin. One of the
            // two branches below then sets the cap again, and that later value is the one kept.
            holder.lblMessage.maxWidth = w.toInt() - msgMargin.toInt()
        }
        if (chatMessage.quotedMessage != null) {
            val layoutParams = holder.quoteView.layoutParams
            // The layoutParams object is changed in place. The quote width minus the margin also
            // becomes the message text cap.
            layoutParams.width = (this.listViewWidth * QUOTE_VIEW_WIDTH_PERC).toInt()
            holder.lblMessage.maxWidth = layoutParams.width - msgMargin.toInt()
        }
        else {
            // Without a quote, the cap is the message fraction of the list width, replacing any
            // media-based cap set above.
            holder.lblMessage.measure(0, 0)
            holder.lblMessage.maxWidth = (this.listViewWidth * MESSAGE_VIEW_WIDTH_MAX_PERC).toInt()
        }
    }

    /**
     * Refreshes one bound live message row during a transfer, without a full rebind. It updates
     * the pending marker, the status icon, the local image once it is ready, and the progress
     * text.
     */
    fun updateRow(row: View, action: WebServiceAction?, chatMessage: ChatMessage) {
        val holder = row.tag as ChatMessageViewHolder
        val isUploadPending = chatMessage.isUploadPending
        holder.lblPending?.visibility  = when (isUploadPending) {
            true -> View.VISIBLE
            else -> View.GONE
        }
        val mediaStatus = chatMessage.messageStatus
        val statusFA = mediaStatus?.fontAwesomeIcon(context)
        holder.lblMediaStatus.text = statusFA
        val  media = chatMessage.media
        if (media != null && media.isThumbnilized) {
            if (chatMessage.messageStatus == ChatMessage.MessageStatus.Ok || chatMessage.isUploadPending) {
                if (media.mediaType == Media.MediaType.Image) {
                    val uri = Uri.fromFile(File(media.mediaFilePath()))
                    // The current drawable serves as placeholder and fading is turned off, so the
                    // picture does not flash while it is replaced.
                    Picasso.get()
                        .load(uri)
                        .placeholder(holder.imgMedia.drawable)
                        .noFade()
                        .into(holder.imgMedia)
                }
                else {
                    val uri = Uri.fromFile(File(media.mediaThumbnailFilePath()))
                    Picasso.get()
                        .load(uri)
                        .placeholder(holder.imgMedia.drawable)
                        .noFade()
                        .into(holder.imgMedia)
                }
            }
        }
        // With no action the size text comes back, and it becomes null when there is no media.
        if (action != null) {
            holder.lblProgress.text = String.format(
                Locale.ITALIAN,
                "%.0f %%",
                (action.progress * 100.0).coerceAtMost(100.0)
            )
        }
        else {
            holder.lblProgress.text = media?.formattedSize
        }
    }

    /**
     * Only the message whose id is stored under chatMessageId in the player's auxInfo counts as
     * active. All other rows take their time from their own slider position.
     */
    fun updateAudioPlayerStatus(row: View, chatMessage: ChatMessage) {
        val holder = row.tag as ChatMessageViewHolder
        val media = chatMessage.media ?: return
        holder.lblAudioDuration.text = media.formattedDuration
        val isActive = AudioPlayer.sharedInstance.auxInfo["chatMessageId"] == chatMessage.messageId
        val activePlayer = when (isActive) {
            true ->  AudioPlayer.sharedInstance
            else -> null
        }
        val playerPlaying: Boolean
        val currentTime: Int
        if (activePlayer != null) {
            currentTime = activePlayer.getCurrentTime()
            playerPlaying = activePlayer.isPlaying()
            // The slider is in percent: at a current time of 30 out of a duration of 120, it shows
            // 25.
            val sliderValue = (currentTime.toFloat() / media.mediaDuration.toFloat()) * 100
            holder.sldAudio.progress = sliderValue.toInt()
        }
        else {
            playerPlaying = false
            // Inactive row: the time is read back from the slider, so 50 percent of 120 gives 60.
            currentTime = ((media.mediaDuration * holder.sldAudio.progress.toDouble() / 100.0).toInt())
        }
        holder.lblAudioCurrentTime.text = AltoUtil.formattedElapsedTime(currentTime.toLong())
        // Shows the pause icon on green while this message plays. Otherwise it shows the play
        // icon, gray if the audio was already played and cyan if not.
        if (activePlayer != null && playerPlaying) {
            holder.btnPlay.backgroundTintList = ContextCompat.getColorStateList(context, R.color.green)
            holder.btnPlay.text = context.getString(R.string.fa_pause_solid)
        }
        else {
            val audioPlayed = chatMessage.audioPlayed
            val colorId = if (audioPlayed) R.color.gray else R.color.cyan
            holder.btnPlay.backgroundTintList = ContextCompat.getColorStateList(context, colorId)
            holder.btnPlay.text = context.getString(R.string.fa_play_solid)
        }
    }

}
