/*
 * Represents one row of a chat list: a message, a day header, a divider or a topic, marked by
 * itemType and set by the matching constructor. getItemDescription gives header text for date and
 * divider rows. getDate gives the time of message and topic rows; other rows get null from both.
 */
package it.syreren.android.smychat.syreren

import java.text.SimpleDateFormat
import java.util.Date

class ChatItem {

    enum class ItemType(val value: Int) {
        Message(0),
        Date(1),
        Divider(2),
        Topic(3);

        companion object {
            fun init(value: Int?): ItemType? {
                for (item in values()) {
                    if (value != null && item.value == value) {
                        return item
                    }
                }
                return null
            }
        }
    }

    var itemType: ItemType? = null
    var timestamp: Date? = null
    var itemTitle: String? = null
    var isHidden: Boolean = false
    var chatMessage: ChatMessage? = null
    var chatGroupTopic: ChatGroupTopic? = null

    fun getItemDescription(): String? {

        return when (this.itemType) {
            // Date rows must have a timestamp or this throws. Formatting uses the default locale,
            // giving for example "Tue, 5 Mar" in English.
            ItemType.Date -> SimpleDateFormat("E, d MMM").format(timestamp!!)
            ItemType.Divider -> itemTitle
            else -> null
        }
    }

    fun getDate(): Date? {

        return when (this.itemType) {
            // Message rows must carry chatMessage, which the ChatMessage constructor sets.
            ItemType.Message -> chatMessage!!.timestamp
            // The topic constructor does not set timestamp, so this stays null unless assigned
            // separately.
            ItemType.Topic -> timestamp
            else -> null
        }
    }

    companion object {

        /**
         * The title starts null, so getItemDescription returns null until itemTitle is set.
         */
        fun newDivider(): ChatItem {
            return ChatItem().apply {
                this.itemType = ItemType.Divider
                this.itemTitle = null
            }
        }
    }

    /**
     * Leaves itemType null, so both getters return null.
     */
    constructor()

    constructor(chatMessage: ChatMessage) {
        itemType = ItemType.Message
        this.chatMessage = chatMessage
    }

    constructor(dayDate: Date) {
        itemType = ItemType.Date
        timestamp = dayDate
    }

    /**
     * The topic may be null; only the row type is guaranteed.
     */
    constructor(chatGroupTopic: ChatGroupTopic?) {
        itemType = ItemType.Topic
        this.chatGroupTopic = chatGroupTopic
    }
}
