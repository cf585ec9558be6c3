/*
 * Describes a video call between two users, parsed from a JSON dictionary; unlike User it does not
 * extend RealmObject. The companion init requires the call and user ids, the caller client id, a
 * known status code, caller and target objects accepted by SmartUser.init, and a creation
 * timestamp, returning null if any is missing. The target client id and the start and end
 * timestamps are optional. CallStatus maps integer codes to the call's states.
 */
package it.syreren.android.smychat.syreren

import it.syreren.android.smychat.realtime.RealtimeManager

import java.io.Serializable
import java.util.Date

import org.json.JSONObject

open class VideoCall: Serializable {

    /**
     * These lateinit fields throw if read before assignment; init sets all of them before
     * returning an instance.
     */
    lateinit var callId: String;

    lateinit var callerUserId: String;

    lateinit var targetUserId: String;

    lateinit var callerClientId: String;

    /**
     * Optional, unlike callerClientId; left null when the dictionary holds no string for it.
     */
    var targetClientId: String? = null;

    lateinit var status: CallStatus;

    lateinit var caller: SmartUser;

    lateinit var target: SmartUser;

    lateinit var creationTimestamp: Date;

    var startTimestamp: Date? = null;

    var endTimestamp: Date? = null;

    enum class CallStatus(val value: Int) {
        Offer(0),
        Accepted(1),
        Running(2),
        Closed(3);

        companion object {
            /**
             * Returns null for null or unknown codes, e.g. 4, which makes init reject the call.
             */
            fun init(value: Int?): CallStatus? {
                for (status in CallStatus.values()) {
                    if (value != null && status.value == value) {
                        return status
                    }
                }
                return null
            }
        }
    }

    companion object {
        fun init(dataDictionary: JSONObject): VideoCall? {
            val callId = dataDictionary.opt("callId") as? String ?: return null
            val callerUserId = dataDictionary.opt("callerUserId") as? String ?: return null
            val targetUserId = dataDictionary.opt("targetUserId") as? String ?: return null
            val callerClientId = dataDictionary.opt("callerClientId") as? String ?: return null
            // A missing, non-Int or unknown status code aborts parsing.
            val status = CallStatus.init(dataDictionary.opt("status") as? Int) ?: return null
            // A value that is not a JSONObject, or one SmartUser.init rejects, makes the call
            // parse return null.
            val caller =
                (dataDictionary.opt("caller") as? JSONObject)?.let { SmartUser.init(it) } ?: return null
            val target =
                (dataDictionary.opt("target") as? JSONObject)?.let { SmartUser.init(it) } ?: return null
            // Parsing stops if the key is missing or does not hold a string.
            val creationTimestamp =
                (dataDictionary.opt("creationTimestamp") as? String)?.let {
                    RealtimeManager.stringToDate(
                        it
                    )
                }
                    ?: return null

            // Created only after every required value has passed its check.
            val videoCall = VideoCall()
            videoCall.callId = callId
            videoCall.callerUserId = callerUserId
            videoCall.targetUserId = targetUserId
            videoCall.callerClientId = callerClientId
            videoCall.targetClientId = dataDictionary.opt("targetClientId") as? String
            videoCall.status = status
            videoCall.caller = caller
            videoCall.target = target
            videoCall.creationTimestamp = creationTimestamp
            // Start and end timestamps stay null when absent or not strings.
            val startTimestampString = dataDictionary.opt("startTimestamp") as? String
            if (startTimestampString != null) {
                videoCall.startTimestamp = RealtimeManager.stringToDate(startTimestampString)
            }
            val endTimestampString = dataDictionary.opt("endTimestamp") as? String
            if (endTimestampString != null) {
                videoCall.endTimestamp = RealtimeManager.stringToDate(endTimestampString)
            }
            return videoCall
        }
    }
}
