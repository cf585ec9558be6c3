/*
 * Models one chat message as a Realm object that also converts to and from JSON. The type, topic
 * type and status are stored as raw Int columns, and the messageType, topicType and messageStatus
 * properties map them to enums on each read and write. Incoming JSON goes through the companion
 * init, which returns null unless six required fields are present. Outgoing JSON comes from
 * toDictionary, which sends a smaller set of keys. getUnmanaged returns a detached copy, and the
 * status helpers sort statuses into upload and download groups.
 */
package it.syreren.android.smychat.syreren

import android.content.Context

import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey

import it.syreren.android.smychat.R
import it.syreren.android.smychat.realtime.RealtimeManager

import java.io.Serializable
import java.util.Date
import java.util.HashMap

import org.json.JSONException
import org.json.JSONObject

open class ChatMessage:RealmObject(), Serializable {

    //Data Objects
    @PrimaryKey
    lateinit var messageId:String
    lateinit var groupId:String
    lateinit var userId:String
    /**
     * Holds the MessageType code; defaults to 0 (Text) until a type is set.
     */
    var messageTypeInt:Int = MessageType.Text.value
    lateinit var timestamp:Date
    var message:String? = null
    var translatedMessage:String? = null
    var showTranslatedMessage:Boolean = false
    var topicTypeInt:Int? = null
    var topic:String? = null
    var quotedMessageId:String? = null
    var forwardedMessageId:String? = null
    var isDeleted:Boolean = false
    var smartUser:SmartUser? = null
    var quotedMessage:QuotedChatMessage? = null
    var auxDataJson:String? = null
    var media:Media? = null
    var lastUpdate:Date? = null
    /**
     * Holds the MessageStatus code; a code no enum entry matches makes messageStatus read as null.
     */
    var messageStatusInt:Int = MessageStatus.Ok.value
    var audioPlayed:Boolean = false

    //Local Objects
    @Ignore
    var isLoadedFromOffline:Boolean = true

    //Data Methods

    var messageType:MessageType?
        get() {
           // Returns null when the stored Int matches no MessageType entry.
           return MessageType.init(messageTypeInt)
        }
        set(value) {
            // Assigning null stores Text's code, so messageType = null leaves messageTypeInt at 0.
            this.messageTypeInt = (value ?: MessageType.Text).value
        }


    var topicType:ChatGroupTopic.TopicType?
        get() {
            return ChatGroupTopic.TopicType.init(topicTypeInt)
        }
        set(value) {
            // Unlike the other two setters, null is kept here, which clears the topic type.
            this.topicTypeInt = value?.value
        }

    var messageStatus:MessageStatus?
        get() {
            return MessageStatus.init(messageStatusInt)
        }
        set(value) {
            this.messageStatusInt = (value?: MessageStatus.Ok).value
        }

    /**
     * Builds the outgoing payload. smartUser, quotedMessage, isDeleted, auxDataJson, lastUpdate
     * and the translation fields are not sent, and the timestamp goes out as a string made by
     * RealtimeManager.dateToString.
     */
    fun toDictionary(): JSONObject {
        val dataDictionary:MutableMap<String,Any?> = HashMap()
        dataDictionary["messageId"] = messageId
        dataDictionary["groupId"] = groupId
        dataDictionary["userId"] = userId
        // The !! throws when messageTypeInt matches no MessageType entry.
        dataDictionary["messageType"] = this.messageType!!.value
        dataDictionary["timestamp"] = RealtimeManager.dateToString(this.timestamp)
        dataDictionary["message"] = this.message
        dataDictionary["quotedMessageId"] = this.quotedMessageId
        dataDictionary["forwardedMessageId"] = this.forwardedMessageId
        dataDictionary["topic"] = this.topic
        dataDictionary["topicType"] = this.topicType?.value
        dataDictionary["media"] = this.media?.toDictionary()
        return JSONObject(dataDictionary)
    }

    /**
     * True for statuses 1, 2 and 3. Ok, Error and the two download states give false.
     */
    val isUploadPending:Boolean
        get() {
            return this.messageStatus == MessageStatus.UploadPending
                    || this.messageStatus == MessageStatus.MediaUploadPending
                    || this.messageStatus == MessageStatus.MediaUploadCancelled

        }

    /**
     * True only for statuses 4 and 5, which keeps it separate from isUploadPending.
     */
    val isDownloadPending:Boolean
        get() {
            return this.messageStatus == MessageStatus.MediaDownloadPending
                    || this.messageStatus == MessageStatus.MediaDownloadCancelled
        }

    /**
     * Builds a new ChatGroupTopic on every read and stores none. Both topicType and topic must be
     * non-null; if either is missing the result is null.
     */
    val chatGroupTopic:ChatGroupTopic? get() {
        if (this.topicType != null && this.topic != null) {
            val topic = ChatGroupTopic()
            topic.groupId = this.groupId
            topic.topicType = this.topicType!!
            topic.topic = this.topic!!
                return topic
        }
        return null
    }

    /**
     * For an Image with message "hi" and showUserName false, this returns "📷 hi". Audio shows only
     * its icon and ignores any text. A null messageType leaves just the optional name prefix.
     */
    fun getShortDescription(context: Context, showUserName:Boolean): String {
        var description = ""
        if(showUserName) {
            description = "${this.smartUser?.fullName}: "
        }
        when(this.messageType) {
            MessageType.Text -> {
                description += this.message ?: ""
            }
            MessageType.Image -> {
                description += "📷 ${this.message ?: ""}"
            }
            MessageType.Video -> {
                description += "🎥 ${this.message ?: ""}"
            }
            MessageType.Audio -> {
                description += "🔊"
            }
            MessageType.Misc -> {
                description += "📄 ${this.message ?: ""}"
            }
            else -> { }
        }
        return description
    }

    /**
     * copyFromRealm works on a managed object and gives a detached copy. The linked media,
     * smartUser and quotedMessage are then replaced by their own getUnmanaged results. The Realm
     * instance is closed when the use block ends.
     */
    open fun getUnmanaged(): ChatMessage {
        Realm.getDefaultInstance().use { realm: Realm ->
            val newChatMessage = realm.copyFromRealm(this)
            newChatMessage.media = this.media?.getUnmanaged()
            newChatMessage.smartUser = this.smartUser?.getUnmanaged()
            newChatMessage.quotedMessage = this.quotedMessage?.getUnmanaged()
            return newChatMessage
        }
    }

    companion object {
        @Throws(JSONException::class)
        fun init(dataDictionary:JSONObject): ChatMessage? {
            val messageId = dataDictionary.opt("messageId") as? String
            val groupId = dataDictionary.opt("groupId") as? String
            val userId = dataDictionary.opt("userId") as? String
            // Uses get rather than opt, so a missing messageType key throws JSONException instead
            // of returning null. A value that is not an Int, or a code such as 7, gives null and
            // the whole result is null.
            val messageType = MessageType.init(dataDictionary.get("messageType") as? Int)
            val timestampStr = dataDictionary.opt("timestamp") as? String
            val timestamp = if (timestampStr != null) RealtimeManager.stringToDate(timestampStr) else null
            val smartUserJsonObject = dataDictionary.opt("smartUser") as? JSONObject
            val smartUser = if (smartUserJsonObject != null) SmartUser.init(smartUserJsonObject) else null
            // smartUser is required only after SmartUser.init has returned a non-null value for
            // the nested object.
            if (messageId != null && groupId != null && userId != null && messageType != null && timestamp != null && smartUser != null) {
                val chatMessage = ChatMessage()
                chatMessage.messageId = messageId
                chatMessage.groupId = groupId
                chatMessage.userId = userId
                chatMessage.messageType = messageType
                chatMessage.timestamp = timestamp
                chatMessage.message = dataDictionary.opt("message") as? String
                chatMessage.topicType = ChatGroupTopic.TopicType.init(dataDictionary.opt("topicType") as? Int)
                chatMessage.topic = dataDictionary.opt("topic") as? String
                chatMessage.quotedMessageId = dataDictionary.opt("quotedMessageId") as? String
                chatMessage.forwardedMessageId = dataDictionary.opt("forwardedMessageId") as? String
                // A missing key, or a value that is not a Boolean, counts as not deleted.
                chatMessage.isDeleted = dataDictionary.opt("isDeleted") as? Boolean ?: false
                // The JSON key is auxData. It is kept only when it is a string; a nested object
                // becomes null.
                chatMessage.auxDataJson = dataDictionary.opt("auxData") as? String
                val lastUpdateStr = dataDictionary.opt("lastUpdate") as? String
                chatMessage.lastUpdate = lastUpdateStr?.let { RealtimeManager.stringToDate(it) }
                val mediaJsonObject = dataDictionary.opt("media") as? JSONObject
                // Media.init receives the group and message ids along with its own JSON.
                chatMessage.media = if (mediaJsonObject != null) Media.init(groupId, messageId, mediaJsonObject) else null
                val quotedMessageJsonObject = dataDictionary.opt("quotedMessage") as? JSONObject
                val quotedMessage = if (quotedMessageJsonObject != null) QuotedChatMessage.init(quotedMessageJsonObject) else null
                chatMessage.quotedMessage = quotedMessage
                chatMessage.smartUser = smartUser
                // The ignored field is not persisted. Copies read back from Realm therefore show
                // its default true, while freshly parsed objects are marked false.
                chatMessage.isLoadedFromOffline = false
                return chatMessage
            }
            return null
        }
    }

    enum class MessageType(val value: Int) {
        Text(0),
        Image(1),
        Video(2),
        Misc(3),
        Audio(4);

        companion object {
            fun init(value: Int?): MessageType? {
                // A null value matches nothing, so init(null) returns null, as does any unknown
                // code.
                return MessageType.values().find { value != null && it.value == value }
            }
        }
    }

    enum class MessageStatus(val value: Int) {
        Ok(0),
        UploadPending(1),
        MediaUploadPending(2),
        MediaUploadCancelled(3),
        MediaDownloadPending(4),
        MediaDownloadCancelled(5),
        Error(6);

        /**
         * UploadPending has no case and falls through to null. Both cancelled states share the
         * pause icon.
         */
        fun fontAwesomeIcon(context:Context):String? {
            when(this) {
                Ok -> {
                    return context.getString(R.string.fa_check_solid)
                }
                Error -> {
                    return context.getString(R.string.fa_skull_solid)
                }
                MediaUploadPending -> {
                    return context.getString(R.string.fa_cloud_upload_alt_solid)
                }
                MediaUploadCancelled -> {
                    return context.getString(R.string.fa_pause_circle_solid)
                }
                MediaDownloadPending -> {
                    return context.getString(R.string.fa_cloud_download_alt_solid)
                }
                MediaDownloadCancelled -> {
                    return context.getString(R.string.fa_pause_circle_solid)
                }
                else -> {
                    return null
                }
            }
        }

        companion object {
            /**
             * Works like MessageType.init: null or an unknown code gives null.
             */
            fun init(value: Int?): MessageStatus? = MessageStatus.values().find { value != null && it.value == value }
        }
    }
}
