/*
 * Models one message of the realtime channel and converts it to and from JSON bytes. toData writes
 * MessageId, MessageType as its integer value and AuxData. init(data) requires an Int MessageId
 * and a known MessageType and also reads RefMessageId. Any parse failure returns null instead of
 * throwing.
 */
package it.syreren.android.smychat.realtime

import org.json.JSONObject

class RealtimeMessage {
    var messageId: Int = 0
    var messageType: MessageType = MessageType.None
    /**
     * Set to null by parsing whenever RefMessageId is not an Int; toData never sends it.
     */
    var refMessageId: Int? = 0
    var auxData: Any? = null

    enum class MessageType(val value: Int) {
        None(0),
        ClientId(1),
        CantRecover(2),
        Broadcast(3),
        NewChatMessage(10),
        ChatMessageUpdate(11),
        Onliners(12),
        ChatGroupsUpdate(13),
        TypersUpdate(14),
        HeartBeat(1001),
        NeedRecovery(1002),
        GetChatMessages(1010),
        SendChatMessage(1011),
        DeleteChatMessage(1012),
        UpdateGroupMemberLiveInfo(1020),
        UpdateTyper(1021),
        ObserveEvent(2001),
        StopObservingEvent(2002),
        CheckVideoCallOffer(3000),
        NewVideoCall(3001),
        VideoCallUpdate(3002),
        VideoCallRtcSignaling(3003),
        VideoCallHeartbeat(3004);

        companion object {
            /**
             * Matches on the integer value, e.g. 3001 gives NewVideoCall; an unlisted value such
             * as 1003, or null, gives null.
             */
            fun initWith(value: Int?): MessageType? {
                return values().firstOrNull { it.value == value }
            }
        }
    }

    fun toData(): ByteArray? {
        val dictionary = hashMapOf<String, Any?>()
        dictionary["MessageId"] = messageId
        dictionary["MessageType"] = messageType.value
        dictionary["AuxData"] = auxData

        // Any exception while building the JSON turns into a null result.
        return try {
            val jsonData = JSONObject(dictionary).toString()
            jsonData.toByteArray()
        } catch (exc: Exception) {
            null
        }
    }

    companion object {

        /**
         * Leaves messageId at 0.
         */
        fun init(messageType: MessageType, auxData: Any?): RealtimeMessage {
            val message = RealtimeMessage()
            message.messageType = messageType
            message.auxData = auxData
            return message
        }

        fun init(data: ByteArray?): RealtimeMessage? {
            if (data == null) {
                return null
            }

            try {
                val json = JSONObject(String(data))
                // A missing key makes get throw, caught below; a non-Int value such as 5.0 fails
                // the cast. Both return null.
                val messageId = json["MessageId"] as? Int ?: return null

                val type = json["MessageType"] as? Int ?: return null
                val messageType = MessageType.initWith(type)

                if (messageType == null)
                {
                    return null
                }

                val message = RealtimeMessage()
                message.messageId = messageId
                message.messageType = messageType
                message.refMessageId = json["RefMessageId"] as? Int
                // Stored as whatever org.json parsed, e.g. a JSONObject, JSONArray or primitive.
                message.auxData = json["AuxData"]
                return message
            } catch (exc: Exception) {
                return null
            }
        }
    }
}
