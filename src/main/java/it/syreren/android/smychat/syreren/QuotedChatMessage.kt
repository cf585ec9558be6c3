/*
 * A Realm-stored, serializable record of a message: its ids, author, text, translation, media,
 * flags and update time. Message type, topic type and status are stored as Int columns, and
 * nullable wrapper properties convert them to and from their enum types. An instance is built
 * either from a JSON dictionary, which yields null when a required field is absent, or by copying
 * the fields of a ChatMessage. getUnmanaged turns a Realm-bound instance into a detached copy that
 * can be used after its Realm instance is closed.
 */
package it.syreren.android.smychat.syreren

import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import it.syreren.android.smychat.realtime.RealtimeManager

import java.io.Serializable
import java.util.Date

import org.json.JSONObject

open class QuotedChatMessage: RealmObject(), Serializable {
    /**
     * The lateinit ids and timestamp must be assigned before they are read; both factory methods
     * set them first.
     */
    @PrimaryKey lateinit var messageId: String
    lateinit var userId: String
    lateinit var groupId: String
    lateinit var timestamp: Date
    var topic: String? = null
    var smartUser: SmartUser? = null
    var message: String? = null
    var translatedMessage: String? = null
    var showTranslatedMessage = false
    var lastUpdate: Date? = null
    var isDeleted = false
    var auxDataJson: String? = null
    var media: Media? = null
    var messageTypeInt: Int = ChatMessage.MessageType.Text.value
    var topicTypeInt: Int = ChatGroupTopic.TopicType.Misc.value
    var messageStatusInt: Int = ChatMessage.MessageStatus.Ok.value

    var messageType: ChatMessage.MessageType?
        get() = ChatMessage.MessageType.init(messageTypeInt)
        set(newValue) {
            // A null assignment stores Text rather than leaving the column unset, so the Int
            // column always holds a value.
            messageTypeInt = newValue?.value ?: ChatMessage.MessageType.Text.value
        }

    var topicType: ChatGroupTopic.TopicType?
        get() = ChatGroupTopic.TopicType.init(topicTypeInt)
        set(newValue) {
            topicTypeInt = newValue?.value ?: ChatGroupTopic.TopicType.Misc.value
        }

    var messageStatus: ChatMessage.MessageStatus?
        get() = ChatMessage.MessageStatus.init(messageStatusInt)
        set(newValue) {
            messageStatusInt = newValue?.value ?: ChatMessage.MessageStatus.Ok.value
        }

    companion object {
        /** initializer */
        fun init(dataDictionary: JSONObject): QuotedChatMessage? {
            // opt followed by as? gives null both for a missing key and for a value of the wrong
            // type.
            val messageId = dataDictionary.opt("messageId") as? String
            val groupId = dataDictionary.opt("groupId") as? String
            val userId = dataDictionary.opt("userId") as? String
            // A type sent as the string "2" fails the Int cast, so the whole message is rejected
            // at the check below.
            val messageType = ChatMessage.MessageType.init(dataDictionary.opt("messageType") as? Int)
            val timestamp = (dataDictionary.opt("timestamp") as? String)?.let { RealtimeManager.stringToDate(it) }
            val smartUser = (dataDictionary.opt("smartUser") as? JSONObject)?.let { SmartUser.init(it) }

            // These six values are required, and any null one aborts parsing, so the lateinit
            // fields are never left unassigned.
            if((messageId == null) || (groupId == null) || (userId == null) || (messageType == null) || (timestamp == null) || (smartUser == null)) {
                return null
            }

            val messageInstance = QuotedChatMessage()
            messageInstance.messageId = messageId
            messageInstance.groupId = groupId
            messageInstance.userId = userId
            messageInstance.messageType = messageType
            messageInstance.timestamp = timestamp

            messageInstance.message = dataDictionary.opt("message") as? String
            // When this yields null, the topicType setter stores Misc.
            messageInstance.topicType = ChatGroupTopic.TopicType.init(dataDictionary.opt("topicType") as? Int)
            messageInstance.topic = dataDictionary.opt("topic") as? String
            // If the key is missing or is not a Boolean, the flag is false.
            messageInstance.isDeleted = dataDictionary.opt("isDeleted") as? Boolean ?: false
            messageInstance.auxDataJson = dataDictionary.opt("auxData") as? String
            messageInstance.lastUpdate = (dataDictionary.opt("lastUpdate") as? String)?.let { RealtimeManager.stringToDate(it) }
            // Media is tied to this message's groupId and messageId.
            messageInstance.media = (dataDictionary.opt("media") as? JSONObject)?.let{ Media.init(groupId, messageId, it) }
            messageInstance.smartUser = smartUser

            return messageInstance
        }

        /** initializer */
        fun init(chatMessage: ChatMessage): QuotedChatMessage {
            val messageInstance = QuotedChatMessage()
            messageInstance.messageId = chatMessage.messageId
            messageInstance.groupId = chatMessage.groupId
            messageInstance.userId = chatMessage.userId
            // The raw Int is copied without going through the enum setter, so the stored value
            // stays exactly as it was.
            messageInstance.messageTypeInt = chatMessage.messageTypeInt
            messageInstance.timestamp = chatMessage.timestamp
            messageInstance.message = chatMessage.message
            messageInstance.translatedMessage = chatMessage.translatedMessage
            messageInstance.showTranslatedMessage = chatMessage.showTranslatedMessage
            messageInstance.topic = chatMessage.topic
            messageInstance.isDeleted = chatMessage.isDeleted
            messageInstance.smartUser = chatMessage.smartUser
            messageInstance.auxDataJson = chatMessage.auxDataJson
            // The same Media and SmartUser objects are assigned here, not copies of them.
            messageInstance.media = chatMessage.media
            messageInstance.lastUpdate = chatMessage.lastUpdate
            messageInstance.messageStatusInt = chatMessage.messageStatusInt

            return messageInstance
        }

    }

    fun getUnmanaged(): QuotedChatMessage {
        // use closes the default Realm instance once the copy is returned.
        Realm.getDefaultInstance().use { realm ->
            val quotedMessage = realm.copyFromRealm(this)
            // The nested objects are replaced with their own detached copies.
            quotedMessage.media = this.media?.getUnmanaged()
            quotedMessage.smartUser = this.smartUser?.getUnmanaged()
            return quotedMessage
        }
    }
}
