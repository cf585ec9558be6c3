/*
 * Sends chat messages, uploading any attached media first. A text message goes straight to the
 * realtime manager. A media message runs a chain of web requests: a media-info query, an optional
 * thumbnail upload, then the media upload resumed at the size the server reports, and finally a
 * realtime send. uploadActions is the shared state: it holds the one in-flight WebServiceAction
 * per messageId, marks the message as busy, and is counted to limit how many uploads start. Each
 * step saves the message status through DataManager and notifies observers, and a 10-second timer
 * re-runs checkPendingChatMessages while connected.
 */
package it.syreren.android.smychat.media

import com.privezo.alto.AltoReturnCode
import com.privezo.alto.AltoUtil
import it.syreren.android.smychat.dataManager.DataManager
import it.syreren.android.smychat.realtime.RealtimeManager
import it.syreren.android.smychat.syreren.ChatMessage
import it.syreren.android.smychat.webServiceManager.WebServiceAction
import it.syreren.android.smychat.webServiceManager.WebServiceManager
import java.io.File
import org.json.JSONObject

class UploadManager {

    // Static methods and objects
    companion object {
        /**
         * Creating an instance starts its check timer in init, so this shared instance runs that
         * loop from its first access on.
         */
        val sharedInstance: UploadManager = UploadManager()
    }

    // properties
    var observer: ((WebServiceAction?, ChatMessage) -> Unit)? = null
    /**
     * Compared with uploadActions.size in checkPendingChatMessages to decide whether more media
     * chains may start.
     */
    private val CHAT_MESSAGE_UPLOAD_MAX_CONCURRENCY: Long = 3
    /**
     * Period in milliseconds, used both for the recurring check and for the retry delay after a
     * failed media upload.
     */
    private val UPLOAD_MANAGER_CHECK_MS: Long = 10000
    /**
     * Per-message callbacks keyed by messageId. The action argument is non-null while a step is
     * running or reporting progress, and null when a step ends or fails.
     */
    var observers: HashMap<String, ((WebServiceAction?, ChatMessage) -> Unit)?> = hashMapOf()
    /**
     * Each callback removes its entry before starting the next step, and that step puts its own
     * action back, so a chain keeps one entry per message.
     */
    var uploadActions: HashMap<String, WebServiceAction> = hashMapOf()
    private var webServiceManager: WebServiceManager
    private var realtimeManager: RealtimeManager
    /**
     * These handlers are passed to WebServiceManager and recover the message from
     * action.auxObject, which is set right after each request is created.
     */
    private var didGetChatMessageMediaInfo: (WebServiceAction, Any?) -> Unit
    private var didFailGetChatMessageMediaInfo: (WebServiceAction?, AltoReturnCode) -> Unit
    private var didUploadChatMessageMediaThumbnail: (WebServiceAction, Any?) -> Unit
    private var didFailUploadChatMessageMediaThumbnail: (WebServiceAction?, AltoReturnCode) -> Unit
    private var didUploadChatMessageMedia: (WebServiceAction, Any?) -> Unit
    private var didFailUploadChatMessageMedia: (WebServiceAction?, AltoReturnCode) -> Unit
    private var didProgressUploadChatMessageMedia: (WebServiceAction) -> Unit

    // constructors
    init {
        webServiceManager = WebServiceManager.sharedInstance
        realtimeManager = RealtimeManager.sharedInstance
        startCheckTimer()

        // Example: if the media is thumbnilized and thumbnailSize is 0, the thumbnail is uploaded
        // first. Otherwise, a mediaSize of 4096 resumes the upload at byte 4096. A missing or
        // non-Int mediaSize gives null and an offset of 0.
        didGetChatMessageMediaInfo = { action: WebServiceAction, returnObject: Any? ->
            val chatMessage = action.auxObject as ChatMessage
            uploadActions.remove(chatMessage.messageId)
            // check thumbnail is present
            val responseJson = returnObject as JSONObject
            val thumbnailSize = responseJson.opt("thumbnailSize") as? Int
            val mediaSize = responseJson.opt("mediaSize") as? Int
            if (chatMessage.media?.isThumbnilized == true && thumbnailSize == 0)
                uploadChatMessageMediaThumbnail(chatMessage)
            else
                uploadChatMessageMedia(chatMessage, mediaSize?.toLong() ?: 0)
        }

        // The status is left unchanged, so a message still in MediaUploadPending is picked up
        // again by a later check.
        didFailGetChatMessageMediaInfo = { action: WebServiceAction?, error: AltoReturnCode ->
            val chatMessage = action?.auxObject as? ChatMessage
            if (chatMessage != null) {
                updateObserver(chatMessage, null)
                uploadActions.remove(chatMessage.messageId)
            }
        }

        // The upload starts at offset 0 without querying the media info again.
        didUploadChatMessageMediaThumbnail = { action: WebServiceAction, returnObject: Any? ->
            val chatMessage = action.auxObject as ChatMessage
            uploadActions.remove(chatMessage.messageId)
            // go on with media upload
            uploadChatMessageMedia(chatMessage, 0)
        }

        didFailUploadChatMessageMediaThumbnail = { action: WebServiceAction?, error: AltoReturnCode ->
            val chatMessage = action?.auxObject as? ChatMessage
            if (chatMessage != null) {
                updateObserver(chatMessage, null)
                uploadActions.remove(chatMessage.messageId)
            }
        }

        // UploadPending is saved before sending, so if the realtime send does not happen now, the
        // next check sends the message as a pending text.
        didUploadChatMessageMedia = { action: WebServiceAction, returnObject: Any? ->
            val chatMessage = action.auxObject as ChatMessage
            uploadActions.remove(chatMessage.messageId)
            chatMessage.messageStatus = ChatMessage.MessageStatus.UploadPending
            DataManager.updateChatMessageStatus(chatMessage)
            updateObserver(chatMessage, null)
            // send pending message
            sendPendingChatMessage(chatMessage)
        }

        // Status stays MediaUploadPending (set when the upload started), so the next check picks
        // the message up again, one check period later rather than at once.
        didFailUploadChatMessageMedia = { action: WebServiceAction?, error: AltoReturnCode ->
            val chatMessage = action?.auxObject as? ChatMessage
            if (chatMessage != null) {
                updateObserver(chatMessage, null)
                uploadActions.remove(chatMessage.messageId)
                // go to the pending chat messages, if there's any, after the check period
                AltoUtil.delayRunnable({ checkPendingChatMessages() }, UPLOAD_MANAGER_CHECK_MS)
            }
        }

        // The entry stays in uploadActions; observers get the live action so they can read its
        // progress.
        didProgressUploadChatMessageMedia = { action: WebServiceAction ->
            val chatMessage = action.auxObject as ChatMessage
            updateObserver(chatMessage, action)
        }
    }

    // periodically retries pending chat messages while connected
    private fun startCheckTimer() {
        // Each run schedules the next one whether or not the connection is up, so the loop keeps
        // running at a fixed period.
        AltoUtil.delayRunnable ({
            if (RealtimeManager.sharedInstance.isConnected)
                checkPendingChatMessages()
            this@UploadManager.startCheckTimer()
        }, UPLOAD_MANAGER_CHECK_MS)

    }

    /**
     * A second call with the same messageId replaces the earlier block.
     */
    fun addObserver (messageId: String, updateBlock: ((WebServiceAction?, ChatMessage) -> Unit)?) {
        observers[messageId] = updateBlock
    }

    fun removeObserver (messageId: String) {
        observers.remove(messageId)
    }

    /**
     * The per-message observer is called before the global one.
     */
    private fun updateObserver(chatMessage: ChatMessage, action: WebServiceAction?) {
        observers[chatMessage.messageId]?.invoke(action, chatMessage)
        observer?.invoke(action, chatMessage)
    }

    /**
     * True from the info request until the last step's callback removes the entry.
     */
    fun isUploading(chatMessage: ChatMessage): Boolean {
        return uploadActions[chatMessage.messageId] != null
    }

    /**
     * Only a step that is in flight can be cancelled. The MediaUploadCancelled status is not among
     * those queried by checkPendingChatMessages, so the message is not retried automatically.
     */
    fun cancelUpload(chatMessage: ChatMessage) {
        val action = uploadActions[chatMessage.messageId]
        if (action != null) {
            action.cancel(true)
            uploadActions.remove(chatMessage.messageId)
            chatMessage.messageStatus = ChatMessage.MessageStatus.MediaUploadCancelled
            DataManager.updateChatMessageStatus(chatMessage)
            updateObserver(chatMessage, null)
        }
    }

    /**
     * A non-text message whose media is null is ignored.
     */
    fun sendChatMessage(chatMessage: ChatMessage) {
        if (chatMessage.messageType == ChatMessage.MessageType.Text)
            sendPendingChatMessage(chatMessage)
        else if (chatMessage.media != null)
            getChatMessageMediaInfo(chatMessage)
    }

    /**
     * Texts are sent before any media work starts, unless sendTexts is false. Media starts only
     * while uploadActions holds fewer than CHAT_MESSAGE_UPLOAD_MAX_CONCURRENCY entries.
     */
    fun checkPendingChatMessages(sendTexts: Boolean = true) {
        // Both text sends and media uploads need the realtime connection.
        if (!realtimeManager.isConnected)
            return
        // send pending chat messages (texts)
        if (sendTexts) DataManager.getChatMessages(ChatMessage.MessageStatus.UploadPending)?.forEach {
            sendPendingChatMessage(it)
        }
        // upload pending chat messages (media)
        if (uploadActions.size > CHAT_MESSAGE_UPLOAD_MAX_CONCURRENCY)
            return
        // getChatMessageMediaInfo adds an entry for each request it starts, so this inner check
        // stops new starts once the cap is reached. Example: with 1 upload in flight and 5
        // pending, two more start.
        DataManager.getChatMessages(ChatMessage.MessageStatus.MediaUploadPending)?.forEach {
            if (uploadActions.size < CHAT_MESSAGE_UPLOAD_MAX_CONCURRENCY)
                getChatMessageMediaInfo(it)
        }
    }

    fun sendPendingChatMessage(chatMessage: ChatMessage) {
        // Returns without changing anything, so a retry depends on the status already saved for
        // the message.
        if (!realtimeManager.isConnected) return
        // On ack, the server timestamp and URLs are stored and the queue is checked again to start
        // the next media upload; texts still pending were sent already and await their own ack.
        realtimeManager.sendChatMessage(chatMessage = chatMessage,
                completionBlock = { messageId, timestamp, mediaUrl, mediaThumbnailUrl ->
                    chatMessage.messageStatus = ChatMessage.MessageStatus.Ok
                    chatMessage.timestamp = timestamp
                    if (mediaUrl != null)
                        chatMessage.media?.mediaUrl = mediaUrl
                    if (mediaThumbnailUrl != null)
                        chatMessage.media?.mediaThumbnailUrl = mediaThumbnailUrl
                    DataManager.addOrUpdateChatMessage(chatMessage)
                    DataManager.updateChatMessageStatus(chatMessage)
                    updateObserver(chatMessage, null)
                    checkPendingChatMessages(false)
                })
    }

    fun getChatMessageMediaInfo(chatMessage: ChatMessage) {
        // Skips a message that already has an in-flight action, which keeps the timer and the
        // callbacks from starting a second chain for it.
        if (chatMessage.media != null && uploadActions[chatMessage.messageId] == null) {
            val action = webServiceManager.getChatMessageMediaInfo(
                groupId = chatMessage.groupId,
                messageId = chatMessage.messageId,
                callback = didGetChatMessageMediaInfo,
                errorCallback = didFailGetChatMessageMediaInfo)
            // If no action is returned, nothing is recorded and observers are not told.
            if (action != null) {
                action.auxObject = chatMessage
                uploadActions[chatMessage.messageId] = action
                updateObserver(chatMessage, action)
            }
        }
    }

    private fun uploadChatMessageMediaThumbnail(chatMessage: ChatMessage) {
        val media = chatMessage.media
        // If the thumbnail file is missing, the message is marked Error and the queue is
        // re-checked. Its uploadActions entry was already removed, so its slot can go to another
        // pending message.
        if (media != null && File(media.mediaThumbnailFilePath()).exists()) {
            val action = webServiceManager.uploadChatMessageMediaThumbnail(
                groupId = chatMessage.groupId,
                messageId = chatMessage.messageId,
                filePath = media.mediaThumbnailFilePath(),
                callback = didUploadChatMessageMediaThumbnail,
                errorCallback = didFailUploadChatMessageMediaThumbnail)
            if (action != null) {
                action.auxObject = chatMessage
                uploadActions[chatMessage.messageId] = action
            }
        } else {
            chatMessage.messageStatus = ChatMessage.MessageStatus.Error
            DataManager.updateChatMessageStatus(chatMessage)
            updateObserver(chatMessage, null)
            checkPendingChatMessages()
        }
    }

    /**
     * fileOffset comes from the server's mediaSize, or is 0 right after a thumbnail upload.
     */
    private fun uploadChatMessageMedia (chatMessage: ChatMessage, fileOffset: Long) {
        val media = chatMessage.media
        if (media != null && File(media.mediaFilePath()).exists()) {
            val action = webServiceManager.uploadChatMessageMedia(
                groupId = chatMessage.groupId,
                messageId = chatMessage.messageId,
                filePath = media.mediaFilePath(),
                fileOffset = fileOffset,
                callback = didUploadChatMessageMedia,
                errorCallback = didFailUploadChatMessageMedia,
                progressCallback = didProgressUploadChatMessageMedia)
            if (action != null) {
                action.auxObject = chatMessage
                uploadActions[chatMessage.messageId] = action
                // Saved when the upload starts, so on failure the message stays queued for the
                // retry check.
                chatMessage.messageStatus = ChatMessage.MessageStatus.MediaUploadPending
                DataManager.updateChatMessageStatus(chatMessage)
                updateObserver(chatMessage, action)
            }
        } else {
            // If the media file is missing, the message is marked Error and other pending messages
            // get a chance to start.
            chatMessage.messageStatus = ChatMessage.MessageStatus.Error
            DataManager.updateChatMessageStatus(chatMessage)
            updateObserver(chatMessage, null)
            checkPendingChatMessages()
        }
    }

}
