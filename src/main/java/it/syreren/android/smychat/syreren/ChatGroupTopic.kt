/*
 * Represents a topic attached to a chat group, holding the group id, topic text and a type stored
 * as an int behind a nullable enum property. TopicType maps ints to cases and each case to an icon
 * string resource. The companion init builds a topic from a JSON dictionary only when all three
 * fields are present and the type int is known.
 */
package it.syreren.android.smychat.syreren

import android.content.Context
import it.syreren.android.smychat.R
import java.io.Serializable
import org.json.JSONObject

class ChatGroupTopic: Serializable {

    lateinit var groupId: String
    lateinit var topic: String
    var topicTypeInt: Int = TopicType.Misc.value

    var topicType: TopicType?
        get() = TopicType.init(topicTypeInt)
        set(value) {
            // Clearing the type with null stores the Misc code.
            topicTypeInt = value?.value ?: TopicType.Misc.value
        }

    enum class TopicType(val value: Int) {
        Misc(0),
        Machine(1),
        Ticket(2);

        /**
         * The when has no else branch, so adding a case requires adding its icon resource here.
         */
        fun fontAwesomeIcon(context: Context) = when (this) {
            Misc -> context.getString(R.string.fa_tag_solid)
            Machine -> context.getString(R.string.fa_cog_solid)
            Ticket -> context.getString(R.string.fa_ticket_alt_solid)
        }

        companion object {
            /**
             * Linear search over the cases; a null or unmatched value returns null.
             */
            fun init(value: Int?): TopicType? {
                for (item in values()) {
                    if (value != null && item.value == value) {
                        return item
                    }
                }
                return null
            }
        }
    }

    companion object {
        fun init(dataDictionary: JSONObject): ChatGroupTopic? {

            val groupId = dataDictionary.opt("groupId") as? String
            val topicTypeInt = dataDictionary.opt("topicType") as? Int
            // An unknown type int yields null here, so the dictionary is rejected rather than
            // defaulted to Misc.
            val topicType = topicTypeInt?.let { TopicType.init(it) }
            val topic = dataDictionary.opt("topic") as? String

            return if (groupId != null && topicType != null && topic != null) {
                ChatGroupTopic().apply {
                    this.groupId = groupId
                    this.topicType = topicType
                    this.topic = topic
                }
            } else {
                null
            }
        }
    }
}
