/*
 * Stores a Realm record, keyed by group id, that summarises a chat group's latest activity:
 * message count and the last message's id, time, sender, text, media duration, deleted flag and
 * type. The companion init builds a record from a JSON dictionary and returns null when the group
 * id is missing. The message type is stored as an int and read through a nullable enum property.
 * getShortDescription turns the stored fields into a one-line preview, and getUnmanaged copies the
 * object out of the default Realm.
 */
package it.syreren.android.smychat.syreren

import android.content.Context
import com.privezo.alto.AltoUtil
import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import it.syreren.android.smychat.R
import it.syreren.android.smychat.realtime.RealtimeManager
import java.io.Serializable
import java.util.Date
import org.json.JSONObject

open class ChatGroupLiveInfo: RealmObject(), Serializable {

    @PrimaryKey
    lateinit var groupId: String
    var messageCount: Int = 0
    var lastMessageId: String? = null
    var lastMessageTimestamp: Date? = null
    var lastMessageUserId: String? = null
    var lastMessage: String? = null
    var lastMessageMediaDuration: Long = 0
    var lastMessageIsDeleted: Boolean = false
    /**
     * Raw int behind lastMessageType; a value matching no enum case reads back as null through the
     * getter.
     */
    var lastMessageTypeInt: Int = ChatMessage.MessageType.Text.value

    var lastMessageType: ChatMessage.MessageType?
        get() = ChatMessage.MessageType.init(lastMessageTypeInt)
        set(value) {
            // Clearing the type with null stores the Text code rather than an invalid int.
            lastMessageTypeInt = value?.value ?: ChatMessage.MessageType.Text.value
        }

    fun getUnmanaged(): ChatGroupLiveInfo {
        // The copy is detached, so it stays readable after use closes this Realm instance.
        Realm.getDefaultInstance().use {realm ->
            return realm.copyFromRealm(this)
        }
    }

    fun getShortDescription(context: Context): String? {

        // Checked before the type, so a deleted message never shows its text or media icon.
        if (lastMessageIsDeleted)
            return context.getString(R.string.deleted_chat_message)

        val text = this.lastMessage ?: ""

        // An int matching no type makes lastMessageType null and falls to the else branch,
        // returning null.
        return when (this.lastMessageType) {
            ChatMessage.MessageType.Text -> text
            ChatMessage.MessageType.Image -> "\uD83D\uDCF7 $text"
            ChatMessage.MessageType.Video -> "\uD83C\uDFA5 $text"
            // Audio previews show the stored media duration instead of the text.
            ChatMessage.MessageType.Audio -> "\uD83D\uDD0A " + AltoUtil.formattedElapsedTime(lastMessageMediaDuration)
            ChatMessage.MessageType.Misc -> "\uD83D\uDCC4 $text"
            else -> null
        }
    }

    companion object {
        fun init(dataDictionary: JSONObject): ChatGroupLiveInfo? {

            // A missing or non-string groupId rejects the whole dictionary.
            val groupId = dataDictionary.opt("groupId") as? String ?: return null

            return ChatGroupLiveInfo().apply {

                this.groupId = groupId
                this.messageCount = dataDictionary.opt("messageCount") as? Int ?: 0
                this.lastMessageId = dataDictionary.opt("lastMessageId") as? String

                this.lastMessageTimestamp = (dataDictionary.opt("lastMessageTimestamp") as? String)
                    ?.let { RealtimeManager.stringToDate(it) }

                this.lastMessageUserId = dataDictionary.opt("lastMessageUserId") as? String
                this.lastMessage = dataDictionary.opt("lastMessage") as? String

                // A Double is scaled by 1000, so 2.5 becomes 2500; a missing value gives 0.
                this.lastMessageMediaDuration = (dataDictionary.opt("lastMessageMediaDuration") as? Double ?: 0.0)
                    .times(1000)
                    .toLong()

                // A missing or unknown type gives null, which the setter stores as Text.
                this.lastMessageType = ChatMessage.MessageType.init(dataDictionary.opt("lastMessageType") as? Int)
                this.lastMessageIsDeleted = (dataDictionary.opt("lastMessageIsDeleted") as? Boolean) ?: false
            }
        }
    }
}
