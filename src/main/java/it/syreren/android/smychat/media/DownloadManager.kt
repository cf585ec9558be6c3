/*
 * Downloads the media attached to chat messages, optionally resuming a partially written file, and
 * keeps the stored message status and listeners in step. downloadChatMessageMedia starts a
 * WebServiceAction with the ChatMessage as its auxObject and records it in downloadActions under
 * the message id. The success, failure and progress callbacks read the message back from
 * auxObject. Each status change goes to DataManager and then through updateObserver to the
 * per-message listener and the single global observer. The action argument is null whenever no
 * download is running.
 */
package it.syreren.android.smychat.media

import android.content.Context
import android.net.Uri

import com.privezo.alto.AltoReturnCode
import com.privezo.alto.AltoUtil

import it.syreren.android.smychat.dataManager.DataManager
import it.syreren.android.smychat.realtime.RealtimeManager
import it.syreren.android.smychat.syreren.ChatMessage
import it.syreren.android.smychat.syreren.Media
import it.syreren.android.smychat.webServiceManager.WebServiceAction
import it.syreren.android.smychat.webServiceManager.WebServiceManager

import java.io.File
import java.lang.ref.WeakReference

class DownloadManager {
    companion object {
        val sharedInstance: DownloadManager =
            DownloadManager()
    }

    private val webServiceManager = WebServiceManager.sharedInstance
    private val realtimeManager = RealtimeManager.sharedInstance

    /**
     * Taken from the latest download call; if it has been collected, the success path skips making
     * the video thumbnail.
     */
    var context: WeakReference<Context>? = null

    /**
     * One callback per message id; adding again for the same id replaces the earlier callback.
     */
    var observers: HashMap<String, ((action: WebServiceAction?, chatMessage: ChatMessage) -> Unit)?> =
        HashMap<String, ((action: WebServiceAction?, chatMessage: ChatMessage) -> Unit)?>()
    
    /**
     * Called for every message, after any per-message callback.
     */
    var observer: ((action: WebServiceAction?, chatMessage: ChatMessage) -> Unit)? = null

    /**
     * Live downloads by message id; success, failure and cancellation each remove their entry.
     */
    var downloadActions: HashMap<String, WebServiceAction?> =
        HashMap<String, WebServiceAction?>()

    fun addObserver(messageId: String, updateBlock: ((action: WebServiceAction?, chatMessage: ChatMessage) -> Unit)?) {
        observers.put(messageId, updateBlock)
    }

    fun removeObserver(messageId: String) {
        observers.remove(messageId)
    }

    private fun updateObserver(
        chatMessage: ChatMessage, 
        action: WebServiceAction?
    ) {
        observers.get(
            chatMessage.messageId
        )?.invoke(action, chatMessage)
        
        observer?.invoke(action, chatMessage)
    }
    
    /**
     * Does nothing when no download is recorded for the message; otherwise marks it
     * MediaDownloadCancelled, persists it and notifies with a null action.
     */
    fun cancelDownload(chatMessage: ChatMessage) {
        downloadActions.get(chatMessage.messageId)?.let {
            it.cancel(true)
            downloadActions.remove(chatMessage.messageId)
            chatMessage.messageStatus = ChatMessage.MessageStatus.MediaDownloadCancelled
            DataManager.updateChatMessageStatus(chatMessage)
            updateObserver(chatMessage, null)
        }
    }

    fun downloadChatMessageMedia(context: Context, chatMessage: ChatMessage, tryResume: Boolean) {
        this.context = WeakReference<Context>(context)
        val media = chatMessage.media ?: return
        val downloadUrl = media.mediaUrl ?: return

        // Any download already running for this message is cancelled before a new one starts.
        downloadActions.get(chatMessage.messageId)?.cancel(true)

        // Resume from the bytes already on disk when the partial file is usable
        var offset = 0L
        if (tryResume) {
            File(
                media.mediaFilePath()
            ).let {
                // With 4000 bytes on disk and mediaFileSize 10000, offset becomes 4000 and only
                // the rest is requested; an empty or full-size file leaves offset at 0 and
                // downloads from the start.
                if (it.length() > 0L && it.length() < media.mediaFileSize)
                    offset = it.length()
            }
        }

        // Offset is only ever set below mediaFileSize, so this branch runs only when mediaFileSize
        // is 0; the message is then marked Ok without any request.
        if (offset == media.mediaFileSize.toLong()) {
            chatMessage.messageStatus = ChatMessage.MessageStatus.Ok
            updateObserver(chatMessage, null)
            DataManager.updateChatMessageStatus(
                chatMessage
            )
        } else {
            // If downloadFile returns null, nothing is recorded and the status is not changed.
            webServiceManager.downloadFile(
                downloadUrl,
                media.mediaFilePath(),
                offset,
                media.mediaFileSize,
                null,
                didDownloadChatMessageMedia,
                didFailDownloadChatMessageMedia,
                didProgressDownloadChatMessageMedia
            )?.let { action ->
                action.auxObject = chatMessage
                
                downloadActions.put(chatMessage.messageId, action)

                // Observers receive the live action so they can follow or cancel the download.
                chatMessage.messageStatus = 
                    ChatMessage.MessageStatus.MediaDownloadPending

                DataManager.updateChatMessageStatus(
                    chatMessage
                )
                
                updateObserver(chatMessage, action)
            }
        }
    }

    private val didDownloadChatMessageMedia:
        (action: WebServiceAction, returnObject: Any?) -> Unit = { action, returnObject ->

        (action.auxObject as ChatMessage).let { message ->
            AltoUtil.execute(
                {
                    
                    // For videos, a thumbnail taken from the downloaded file is saved as JPEG at
                    // quality 100; a null thumbnail writes no file.
                    message.media?.let { media ->
                        context?.get()?.let { context ->
                            if (
                                media.mediaType == Media.MediaType.Video
                            ) {
                                val thumbnail =
                                    MediaHelper.getVideoThumbnailFromIntent(
                                        context,
                                        Uri.parse(media.mediaFilePath()),
                                        null
                                    )

                                File(
                                    media.mediaThumbnailFilePath()
                                ).also { file ->
                                    if (thumbnail != null)
                                        MediaHelper.saveBitmapToJpeg(
                                            thumbnail,
                                            file,
                                            100
                                        )
                                }
                            }
                        }
                    }
                },
                {
                    // Runs as the second block, after the thumbnail work, which finishes the
                    // message as Ok.
                    downloadActions.remove(message.messageId)

                    message.messageStatus =
                        ChatMessage.MessageStatus.Ok

                    DataManager.updateChatMessageStatus(message)

                    updateObserver(message, null)
                }
            )
        }
    }

    private val didFailDownloadChatMessageMedia:
        (action: WebServiceAction?, error: AltoReturnCode) -> Unit = { action, error ->
            val chatMessage: ChatMessage? = action?.auxObject as? ChatMessage
            chatMessage?.let { message ->
                updateObserver(message, null)
                // The stored status is not touched here, so it stays MediaDownloadPending; only
                // listeners learn that the download ended.
                downloadActions.remove(message.messageId)
            }
    }

    /**
     * Fires on each progress step and passes the live action to listeners.
     */
    private val didProgressDownloadChatMessageMedia:
        (action: WebServiceAction) -> Unit = { action ->

        (action.auxObject as ChatMessage).let { message ->
            updateObserver(message, action)
        }
    }
}
