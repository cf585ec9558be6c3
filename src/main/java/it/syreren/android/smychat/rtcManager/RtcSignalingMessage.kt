package it.syreren.android.smychat.rtcManager

import org.json.JSONObject

/**
 * Signaling envelope. messageType and callId are required and must be set before toDictionary is
 * called. rtcDataDictionary may be null.
 */
class RtcSignalingMessage {

    enum class MessageType(val value: Int) {
        Offer(0),
        Answer(1),
        Sdp(2),
        IceCandidate(3),
        Bye(4);

        companion object {
            /**
             * Returns null when value is null or matches no entry, so callers must handle an
             * unknown type.
             */
            fun initWith(value: Int?) : MessageType? {
                for (mt in MessageType.values()) {
                    if(value != null && mt.value == value) {
                        return mt
                    }
                }
                return null
            }
        }
    }

    /**
     * Reading either lateinit field before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var messageType: MessageType
    lateinit var callId: String
    var rtcDataDictionary: JSONObject? = null

    companion object {
        fun init(messageType: MessageType, callId: String, rtcDataDictionary: JSONObject): RtcSignalingMessage {
            val message = RtcSignalingMessage()
            message.messageType = messageType
            message.callId = callId
            message.rtcDataDictionary = rtcDataDictionary
            return message
        }

        fun init(dataDictionary: JSONObject): RtcSignalingMessage? {
            // A value not stored as Int, such as 1.0, casts to null, and the message is rejected.
            val messageType = MessageType.initWith(dataDictionary.opt("messageType") as? Int)
            val callId = dataDictionary.opt("callId") as? String
            if(messageType != null && callId!= null) {
                val message = RtcSignalingMessage()
                message.messageType = messageType
                message.callId = callId
                message.rtcDataDictionary = dataDictionary.opt("rtcDataDictionary") as? JSONObject
                return message
            }
            return null
        }
    }
    
    fun toDictionary(): JSONObject {
        val params = HashMap<String, Any?>()
        params["messageType"] = messageType.value
        params["callId"] = callId
        params["rtcDataDictionary"] = rtcDataDictionary
        return JSONObject(params)
    }

}
