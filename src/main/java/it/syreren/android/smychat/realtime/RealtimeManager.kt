/*
 * Carries the signed-in user's real-time traffic over the shared WebSocket. Outgoing requests are
 * built as RealtimeMessage objects, given an id and sent. Incoming messages enter through
 * handleRealtimeMessage and are sent on by type. A reply is matched to its request's callback in
 * callbacksMap through refMessageId. Unrequested events go to observers registered per sender id
 * and event type. Server subscriptions made with observeEvent and stopObservingEvent are tracked
 * in two lists and resent by a repeating timer while isConnected is true, and the ClientId handler
 * sets that flag after sign-in.
 */
package it.syreren.android.smychat.realtime

import android.content.Context
import com.privezo.alto.AltoUtil
import it.syreren.android.smychat.R
import it.syreren.android.smychat.media.UploadManager
import it.syreren.android.smychat.rtcManager.RtcManager
import it.syreren.android.smychat.rtcManager.RtcSignalingMessage
import it.syreren.android.smychat.syreren.ChatGroupLiveInfo
import it.syreren.android.smychat.syreren.ChatMessage
import it.syreren.android.smychat.syreren.GroupMember
import it.syreren.android.smychat.syreren.User
import it.syreren.android.smychat.syreren.VideoCall
import it.syreren.android.smychat.webServiceManager.WebServiceManager
import it.syreren.android.smychat.webSocketManager.WebSocketManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * The companion object creates one instance eagerly. Creating it starts the pending-observer
 * timer, which reschedules itself and has no stop path in this class.
 */
class RealtimeManager {
    /**
     * Only handleClientId sets this to true, and only when the reply holds a user. It is cleared
     * by a ClientId reply without a user or by invalidateSignInCallback, but not by
     * invalidateCallbacks. checkPendingObservers does nothing while it is false.
     */
    var isConnected = false

    /**
     * Holds one block at a time. A second signInWithToken before the reply replaces the first
     * block, which is then never called.
     */
    private var signInWithTokenCompletionBlock : ((User?) -> Unit)? = null
    private val socketManager = WebSocketManager.getSharedInstance()
    /**
     * Keyed by sender id, then by event type, so each sender has at most one observer per type and
     * adding again replaces it. Different senders can each observe the same type.
     */
    private val realtimeObservers = ConcurrentHashMap<String, HashMap<RealtimeEventType, RealtimeObserver>>()
    /**
     * Subscriptions the server has been asked to start. Within this class serverAck is set only by
     * handleOnliners and handleTypersUpdate, so entries of any other type are resent on every
     * timer tick while connected.
     */
    private val realtimeObserversEnablings = ArrayList<RealtimeObserverEnabling>()
    /**
     * Stop requests still awaiting a matching StopObservingEvent reply. They have no ack flag:
     * each one is resent on every tick until handleStopObservingEvent removes it.
     */
    private val realtimeObserversDisablings = ArrayList<RealtimeObserverDisabling>()
    /**
     * Maps the id assigned by sendRealtimeMessage to an untyped callback. Each reply handler casts
     * the callback back with as?, so a mismatched type is skipped silently and the entry is still
     * removed.
     */
    private val callbacksMap = HashMap<Int?, Any?>()

    /**
     * The set object itself, not a copy, goes into each OnlinersUpdate event. A later single add
     * or remove therefore changes the set that observers already hold, until a full list replaces
     * it.
     */
    var onlinersIds =  mutableSetOf<String>()

    /**
     * The numbers are the wire codes sent as eventType in ObserveEvent and StopObservingEvent, and
     * read back in handleStopObservingEvent.
     */
    enum class RealtimeEventType(val value: Int) {
        UserConnected(0),
        UserRejected(1),
        NewChatMessage(10),
        ChatMessageUpdate(11),
        NewVideoCall(20),
        VideoCallUpdate(21),
        TypersUpdate(100),
        OnlinersUpdate(101),
        OnlinerRemoved(102);

        companion object {
            /**
             * Linear scan over all constants. For example, 101 gives OnlinersUpdate, while 3 or
             * null gives null.
             */
            fun initWith(value:Int?): RealtimeEventType? {
                for (v in values()) {
                    if (value == v.value) return v
                }
                return null
            }
        }
    }

    /**
     * Values match the errorCode that handleNewVideoCall reads from a failed NewVideoCall reply.
     */
    enum class NewVideoCallError(val value: Int) {
        Generic(0),
        UserNotOnline(1),
        UserBusy(2);

        fun errorDescription(context: Context): String {
            return when (this) {
                Generic -> context.getString(R.string.error_new_video_call_generic)
                UserNotOnline -> context.getString(R.string.error_new_video_call_user_not_online)
                UserBusy -> context.getString(R.string.error_new_video_call_user_busy)
            }
        }

        companion object {
            /**
             * An unknown code gives null. handleNewVideoCall then answers nothing and leaves the
             * callback in callbacksMap.
             */
            fun init(value: Int?) : NewVideoCallError? {
                for (v in values()) {
                    if (v.value == value) return v
                }
                return null
            }
        }
    }

    init {
        startCheckPendingObserversTimer()
    }

    /**
     * The next run is scheduled only after this one's check has finished, so each gap of 10000 is
     * counted from the end of the previous run.
     */
    private fun startCheckPendingObserversTimer() {
        AltoUtil.delayRunnable({
            checkPendingObservers()
            startCheckPendingObserversTimer()
        }, 10000)
    }

    private fun checkPendingObservers() {
        // Requests made before sign-in stay in the lists and go out on the first tick after
        // handleClientId sets isConnected.
        if (!isConnected) return

        // Resent with no callback. The server's reply reaches the type handlers, which set
        // serverAck.
        realtimeObserversEnablings.filter { !it.serverAck }.forEach {
            val auxData = hashMapOf<String, Any?>("groupId" to it.groupId, "eventType" to it.eventType.value)
            sendRealtimeMessage(RealtimeMessage.init(RealtimeMessage.MessageType.ObserveEvent, auxData),null)
        }

        // Every pending stop is resent because disablings carry no acknowledgement flag.
        realtimeObserversDisablings.forEach {
            val auxData = hashMapOf<String, Any?>("groupId" to it.groupId, "eventType" to it.eventType.value)
            sendRealtimeMessage(RealtimeMessage.init(RealtimeMessage.MessageType.StopObservingEvent, auxData),null)
        }
    }

    fun addObserver(senderId: String, eventType: RealtimeEventType, block: ((RealtimeObserver.ObserverError?, HashMap<String, Any?>?) -> Unit)) {
        val observer = RealtimeObserver.initWith(eventType, block)
        val observersList = realtimeObservers[senderId] ?: HashMap()
        observersList[eventType] = observer
        realtimeObservers[senderId] = observersList
    }

    fun removeObserver(senderId: String, eventType: RealtimeEventType) {
        // Only removes the local block; the server subscription stays until stopObservingEvent is
        // called. An empty inner map is left for the sender.
        realtimeObservers[senderId]?.remove(eventType)
    }

    fun removeAllObservers(senderId: String) {
        realtimeObservers.remove(senderId)
    }

    /**
     * Blocks run synchronously on the calling thread, and every matching observer receives the
     * same eventDictionary instance.
     */
    fun updateObservers(eventType: RealtimeEventType, error: RealtimeObserver.ObserverError?, eventDictionary: HashMap<String, Any?>?) {
        // Call the block for each observer with a matching event type
        realtimeObservers.values.forEach {
            val observer = it[eventType]
            if (observer != null) {
                observer.eventBlock(error, eventDictionary)
            }
        }
    }

    /**
     * Every observer of every type gets the error and a null dictionary. Observers stay registered
     * afterwards.
     */
    fun invalidateObservers(error: RealtimeObserver.ObserverError) {
        // Invalidate all observers
        realtimeObservers.values.forEach {
            it.values.forEach { observer ->
                observer.eventBlock(error, null)
            }
        }
    }

    /**
     * Like invalidateCallbacks, but also marks the manager disconnected, which stops the timer
     * from resending subscriptions. A pending sign-in block receives null.
     */
    fun invalidateSignInCallback() {
        isConnected = false

        signInWithTokenCompletionBlock?.invoke(null)
        signInWithTokenCompletionBlock = null
    }

    fun invalidateCallbacks() {
        // Notify the pending sign-in callback
        signInWithTokenCompletionBlock?.invoke(null)
        signInWithTokenCompletionBlock = null
    }

    /**
     * The block is stored before connect, so a ClientId reply arriving quickly still finds it.
     */
    fun signInWithToken(token: String, completionBlock: (User?) -> Unit) {
        signInWithTokenCompletionBlock = completionBlock
        WebSocketManager.getSharedInstance().connect(token, false)
    }

    /**
     * If both ids are given, only startMessageId is sent. For example, start "a" and end "b" sends
     * groupId, maxResults and startMessageId "a". maxResults is sent even when null.
     */
    fun getChatMessages(groupId: String, startMessageId: String?, endMessageId:String?, maxResults: Long?, completionBlock: (ArrayList<ChatMessage>?) -> Unit) {
        val messageData = hashMapOf<String, Any?>("groupId" to groupId, "maxResults" to maxResults)

        if (startMessageId != null) messageData["startMessageId"] = startMessageId
        else if (endMessageId != null) messageData["endMessageId"] = endMessageId

        val realtimeMessage = RealtimeMessage.init(RealtimeMessage.MessageType.GetChatMessages, messageData)

        // sendRealtimeMessage stores the callback before sending. On failure the caller is
        // answered with null here and the entry is dropped, so a later reply cannot call it a
        // second time.
        if (sendRealtimeMessage(realtimeMessage, completionBlock) == false) {
            completionBlock(null)
            callbacksMap.remove(realtimeMessage.messageId)
        }
    }

    fun sendChatMessage(chatMessage: ChatMessage, completionBlock: (String, Date, String?, String?) -> Unit) {
        val chatMessageJson = chatMessage.toDictionary()

        val realtimeMessage = RealtimeMessage.init(RealtimeMessage.MessageType.SendChatMessage, chatMessageJson)

        // completionBlock runs only when a SendChatMessage reply arrives with a message id, a
        // parseable server timestamp and a refMessageId; see handleSendChatMessage.
        sendRealtimeMessage(realtimeMessage, completionBlock)
    }

    fun deleteChatMessage(chatMessageId: String, completionBlock: ((String, Date) -> Unit)?) {
        val messageData = hashMapOf<String, Any?>("messageId" to chatMessageId)

        val realtimeMessage = RealtimeMessage.init(RealtimeMessage.MessageType.DeleteChatMessage, messageData)

        sendRealtimeMessage(realtimeMessage, completionBlock)


    }

    fun updateGroupMemberLiveInfo(groupMember: GroupMember) {
        // ackMessageCount and lastReadMessageId are sent even when null. The timestamp is added
        // only when set, using the six-digit fractional format of dateToString.
        val messageData = hashMapOf<String, Any?>("groupId" to groupMember.groupId, "ackMessageCount" to groupMember.ackMessageCount, "lastReadMessageId" to groupMember.lastReadMessageId)

        if (groupMember.lastReadMessageTimestamp != null) messageData["lastReadMessageTimestamp"] = dateToString(groupMember.lastReadMessageTimestamp!!)

        val gmlInfoMessage = RealtimeMessage.init(RealtimeMessage.MessageType.UpdateGroupMemberLiveInfo, messageData)

        sendRealtimeMessage(gmlInfoMessage, null)
    }

    // MARK: - Chat typers
    fun updateTyper(groupId: String, isTyping: Boolean) {
        // Sent without a callback; any reply of an unhandled type is dropped in
        // handleRealtimeMessage.
        val auxData = hashMapOf<String, Any?>("groupId" to groupId, "isTyping" to isTyping)
        val typerMessage = RealtimeMessage.init(RealtimeMessage.MessageType.UpdateTyper, auxData)
        sendRealtimeMessage(typerMessage, null)
    }

    // MARK: - Chat observers
    fun observeEvent(groupId: String?, eventType: RealtimeEventType) {

        // Entries are deduplicated by the pair (eventType, groupId), and a null groupId is a key
        // like any other. The entry is recorded before sending, so a failed send is retried by the
        // timer.
        if (!realtimeObserversEnablings.any { it.eventType == eventType && it.groupId == groupId }) {
            realtimeObserversEnablings.add(RealtimeObserverEnabling.initWith(eventType, groupId))
        }

        // Drops a pending stop for the same pair, so the timer does not keep cancelling this
        // subscription.
        realtimeObserversDisablings.removeAll { it.eventType == eventType && it.groupId == groupId }

        val auxData = hashMapOf<String, Any?>("groupId" to groupId, "eventType" to eventType.value)

        val observerMessage = RealtimeMessage.init(RealtimeMessage.MessageType.ObserveEvent, auxData)

        sendRealtimeMessage(observerMessage, null)
    }

    fun stopObservingEvent(groupId: String?, eventType: RealtimeEventType) {

        if (!realtimeObserversDisablings.any{ it.eventType == eventType && it.groupId == groupId }) {
            // Mirrors observeEvent. Recording the stop before sending lets the timer retry it
            // until the server confirms.
            realtimeObserversDisablings.add(RealtimeObserverDisabling.initWith(eventType, groupId)!!)
        }

        // Removing the enabling keeps the timer from re-subscribing the pair.
        realtimeObserversEnablings.removeAll { it.eventType == eventType && it.groupId == groupId }

        val auxData = hashMapOf<String, Any?>("groupId" to groupId, "eventType" to eventType.value)

        val observerMessage = RealtimeMessage.init(RealtimeMessage.MessageType.StopObservingEvent, auxData)

        sendRealtimeMessage(observerMessage, null)
    }

    fun checkVideoCallOffer() {
        val realtimeMessage = RealtimeMessage.init(RealtimeMessage.MessageType.CheckVideoCallOffer, null)

        sendRealtimeMessage(realtimeMessage, null)
    }

    /**
     * handleNewVideoCall answers this block with (call, null) for an Offer, (null, error) for a
     * known errorCode, and (null, null) for a reply with no payload. A failed send is answered
     * here with (null, null).
     */
    fun newVideoCall(targetUserId: String, completionBlock: (VideoCall?, NewVideoCallError?) -> Unit) {
        val auxData = hashMapOf<String, Any?>("targetUserId" to targetUserId)

        val realtimeMessage = RealtimeMessage.init(RealtimeMessage.MessageType.NewVideoCall, auxData)

        if (sendRealtimeMessage(realtimeMessage, completionBlock) == false) {
            completionBlock(null, null)
            callbacksMap.remove(realtimeMessage.messageId)
        }
    }

    /**
     * The reply arrives as VideoCallUpdate, and handleVideoCallUpdate passes the parsed call both
     * to this block and to all VideoCallUpdate observers.
     */
    fun updateVideoCall(callId: String, status: VideoCall.CallStatus, completionBlock: ((VideoCall?) -> Unit)?) {
        val messageData = hashMapOf<String, Any?>("callId" to callId, "status" to status.value)

        val updateVideoCallMessage = RealtimeMessage.init(RealtimeMessage.MessageType.VideoCallUpdate, messageData)

        if (sendRealtimeMessage(updateVideoCallMessage, completionBlock) == false) {
            completionBlock?.invoke(null)
            callbacksMap.remove(updateVideoCallMessage.messageId)
        }
    }

    fun videoCallHeartbeat(callId: String) {
        val messageData = hashMapOf<String, Any?>("callId" to callId)
        val heartbeatMessage = RealtimeMessage.init(RealtimeMessage.MessageType.VideoCallHeartbeat, messageData)
        sendRealtimeMessage(heartbeatMessage, null)
    }

    /**
     * Any type not listed, including replies to ObserveEvent or VideoCallHeartbeat, is dropped.
     */
    fun handleRealtimeMessage(realtimeMessage: RealtimeMessage) {
        when(realtimeMessage.messageType) {
            RealtimeMessage.MessageType.ClientId -> handleClientId(realtimeMessage)
            RealtimeMessage.MessageType.Onliners -> handleOnliners(realtimeMessage)
            RealtimeMessage.MessageType.NewChatMessage -> handleNewChatMessage(realtimeMessage)
            RealtimeMessage.MessageType.ChatMessageUpdate -> handleChatMessageUpdate(realtimeMessage)
            RealtimeMessage.MessageType.GetChatMessages -> handleGetChatMessages(realtimeMessage)
            RealtimeMessage.MessageType.SendChatMessage -> handleSendChatMessage(realtimeMessage)
            RealtimeMessage.MessageType.DeleteChatMessage -> handleDeleteChatMessage(realtimeMessage)
            RealtimeMessage.MessageType.TypersUpdate -> handleTypersUpdate(realtimeMessage)
            RealtimeMessage.MessageType.StopObservingEvent -> handleStopObservingEvent(realtimeMessage)
            RealtimeMessage.MessageType.NewVideoCall -> handleNewVideoCall(realtimeMessage)
            RealtimeMessage.MessageType.VideoCallUpdate -> handleVideoCallUpdate(realtimeMessage)
            RealtimeMessage.MessageType.VideoCallRtcSignaling -> handleVideoCallRtcSignaling(realtimeMessage)
            else -> {}
        }
    }

    private fun handleClientId(realtimeMessage: RealtimeMessage) {
        val auxData = realtimeMessage.auxData as? JSONObject

        var user : User? = null

        if (auxData != null) {
            // A missing clientUuid resets the socket manager's value to null.
            socketManager.clientUuid = auxData.opt("clientUuid") as? String

            val userDictionary = auxData.opt("user") as? JSONObject
            if (userDictionary != null) user = User.init(userDictionary)
        }

        // A pending sign-in block receives the user or null and is consumed. Without a pending
        // block, a reply with no user raises UserRejected. A reply that has a user falls through
        // to the connect steps below in both cases.
        if (signInWithTokenCompletionBlock != null) {
            signInWithTokenCompletionBlock?.invoke(user)
            signInWithTokenCompletionBlock = null
        }
        else if (user ==null) {
            updateObservers(RealtimeEventType.UserRejected, null, null)
        }

        // Sets the current user and isConnected before telling observers, so UserConnected
        // handlers see the new state. Pending chat uploads are checked last.
        if (user != null) {
            WebServiceManager.getSharedInstance().setCurrentUser(user)
            isConnected = true
            updateObservers(RealtimeEventType.UserConnected, null, null)
            UploadManager.sharedInstance.checkPendingChatMessages()
        }
        else {
            isConnected = false
        }
    }

    private fun handleOnliners(realtimeMessage: RealtimeMessage) {
        // The three payload forms are checked in order, and a full onliners list takes precedence
        // over newOnliner and formerOnliner.
        val auxData = realtimeMessage.auxData as? JSONObject ?: return

        val onliners = auxData.opt("onliners") as? JSONArray
        val newOnliner = auxData.opt("newOnliner") as? String
        val formerOnliner = auxData.opt("formerOnliner") as? String


        if (onliners != null) {
            // Replaces the set rather than clearing it, so a set handed out with an earlier event
            // keeps its old contents.
            onlinersIds = mutableSetOf()

            for (i in 0 until onliners.length()) {
                val onliner = onliners.getString(i)
                onlinersIds.add(onliner)
            }
        }
        else if (newOnliner != null) {
            onlinersIds.add(newOnliner);
        }
        else if (formerOnliner != null) {
            onlinersIds.remove(formerOnliner);

            // Observers get OnlinerRemoved before the OnlinersUpdate below.
            updateObservers(RealtimeEventType.OnlinerRemoved, null, hashMapOf("userId" to formerOnliner))
        }

        // Fires even when none of the three keys is present, with the current set unchanged.
        updateObservers(RealtimeEventType.OnlinersUpdate, null, hashMapOf("onlinersIds" to onlinersIds))


        // Update the observer state
        if (realtimeMessage.refMessageId != null) {
            // A reply to ObserveEvent carries a refMessageId. The first OnlinersUpdate enabling is
            // marked acknowledged whatever its groupId, which stops the timer from resending it.
            realtimeObserversEnablings.find { it.eventType == RealtimeEventType.OnlinersUpdate }?.serverAck = true
            return
        }
    }

    private fun handleNewChatMessage(realtimeMessage: RealtimeMessage) {
        val auxData = realtimeMessage.auxData as? JSONObject ?: return

        // JSONObject.get throws when the key is absent, unlike opt, so a payload missing either
        // key throws instead of being skipped.
        val chatMessageDictionary = auxData.get("chatMessage") as? JSONObject
        val chatMessage = if (chatMessageDictionary != null) ChatMessage.init(chatMessageDictionary) else null

        val chatGroupLiveInfo = auxData.get("chatGroupLiveInfo") as? JSONObject
        val chatGroupLiveInfoObj = if (chatGroupLiveInfo != null) ChatGroupLiveInfo.init(chatGroupLiveInfo) else null

        // The event is raised only when both the message and the group live info parse.
        if (chatMessage != null && chatGroupLiveInfoObj != null) {
            val eventDictionary = hashMapOf<String, Any?>("chatMessage" to chatMessage, "chatGroupLiveInfo" to chatGroupLiveInfoObj)

            updateObservers(RealtimeEventType.NewChatMessage, null, eventDictionary)
        }
    }

    /**
     * Same parsing and requirements as handleNewChatMessage, but the event type is
     * ChatMessageUpdate.
     */
    private fun handleChatMessageUpdate(realtimeMessage: RealtimeMessage) {
        val auxData = realtimeMessage.auxData as? JSONObject ?: return

        val chatMessageDictionary = auxData.get("chatMessage") as? JSONObject
        val chatMessage = if (chatMessageDictionary != null) ChatMessage.init(chatMessageDictionary) else null

        val chatGroupLiveInfo = auxData.get("chatGroupLiveInfo") as? JSONObject
        val chatGroupLiveInfoObj = if (chatGroupLiveInfo != null) ChatGroupLiveInfo.init(chatGroupLiveInfo) else null

        if (chatMessage != null && chatGroupLiveInfoObj != null) {
            val eventDictionary = hashMapOf<String, Any?>("chatMessage" to chatMessage, "chatGroupLiveInfo" to chatGroupLiveInfoObj)

            updateObservers(RealtimeEventType.ChatMessageUpdate, null, eventDictionary)
        }
    }

    private fun handleGetChatMessages(realtimeMessage: RealtimeMessage) {
        // A non-array payload leaves the list null, and the callback still receives that null.
        // Array items that are not objects or do not parse are skipped, so the list can be shorter
        // than the array.
        val auxData = realtimeMessage.auxData as? JSONArray

        var chatMessages: ArrayList<ChatMessage>? = null

        if (auxData != null) {
            chatMessages = ArrayList()

            for (i in 0 until auxData.length()) {
                val chatMessageDictionary = auxData[i] as? JSONObject
                if (chatMessageDictionary != null) {
                    val chatMessage = ChatMessage.init(chatMessageDictionary)
                    if (chatMessage != null) chatMessages.add(chatMessage)
                }
            }
        }

        val refMessageId = realtimeMessage.refMessageId

        if (refMessageId != null) {
            (callbacksMap[refMessageId] as? (ArrayList<ChatMessage>?) -> Unit)?.invoke(chatMessages)
            callbacksMap.remove(refMessageId)
        }
    }

    /**
     * If any of messageId, a parseable lastUpdate or refMessageId is missing, the callback is
     * neither called nor removed.
     */
    private fun handleDeleteChatMessage(realtimeMessage: RealtimeMessage) {
        val auxData = realtimeMessage.auxData as? JSONObject
        val messageId = auxData?.opt("messageId") as? String
        val strDate = auxData?.opt("lastUpdate") as? String
        val lastUpdate = if (strDate != null) RealtimeManager.stringToDate(strDate) else null
        val refMessageId = realtimeMessage.refMessageId

        if (messageId != null && lastUpdate != null && refMessageId != null) {
            (callbacksMap[refMessageId] as? ((String, Date) -> Unit))?.invoke(messageId, lastUpdate)
            callbacksMap.remove(refMessageId)
        }
    }

    private fun handleSendChatMessage(realtimeMessage: RealtimeMessage) {
        val auxData = realtimeMessage.auxData as? JSONObject

        val messageId = auxData?.opt("messageId") as? String
        // Both the message id and the server timestamp are needed. The media URLs are optional and
        // may be passed as null.
        val strDate = auxData?.opt("serverTimestamp") as? String
        val serverTimestamp = if (strDate != null) RealtimeManager.stringToDate(strDate) else null
        val refMessageId = realtimeMessage.refMessageId

        if (messageId != null && serverTimestamp != null && refMessageId != null) {
            val mediaUrl = auxData?.opt("mediaUrl") as? String
            val mediaThumbnailUrl = auxData?.opt("mediaThumbnailUrl") as? String

            (callbacksMap[refMessageId] as? ((String, Date, String?, String?) -> Unit))?.invoke(messageId, serverTimestamp, mediaUrl, mediaThumbnailUrl)
            callbacksMap.remove(refMessageId)
        }
    }

    private fun handleTypersUpdate(realtimeMessage: RealtimeMessage) {
        val auxData = realtimeMessage.auxData as? JSONObject ?: return

        val groupId = auxData.opt("groupId") as? String
        // The typers array is passed to observers as the raw JSONArray, not converted.
        val typers = auxData.opt("typers") as? JSONArray

        if (groupId != null && typers != null) {
            val eventDictionary = hashMapOf<String, Any?>("groupId" to groupId, "typers" to typers)

            updateObservers(RealtimeEventType.TypersUpdate, null, eventDictionary)

            // Update the observer state
            if (realtimeMessage.refMessageId != null) {
                // Unlike the onliners ack, this one matches on both event type and groupId, so
                // each group's typing subscription is acknowledged separately.
                realtimeObserversEnablings.find { it.eventType == RealtimeEventType.TypersUpdate && it.groupId == groupId }?.serverAck = true
                return
            }
        }
    }

    /**
     * Only clears the matching pending stop, which ends its resending; no observer is notified. An
     * unknown or missing eventType leaves the list unchanged.
     */
    private fun handleStopObservingEvent(realtimeMessage: RealtimeMessage) {
        val auxData = realtimeMessage.auxData as? JSONObject
        val groupId = auxData?.opt("groupId") as? String
        val eventType = auxData?.opt("eventType") as? Int

        val event = RealtimeEventType.initWith(eventType)

        if (event != null) {
            realtimeObserversDisablings.removeAll { it.eventType == event && it.groupId == groupId }
        }
    }

    private fun handleNewVideoCall(realtimeMessage: RealtimeMessage) {
        val auxData = realtimeMessage.auxData as? JSONObject

        if (auxData != null) {
            val videoCall = VideoCall.init(auxData)
            // Only a call in Offer status counts as success. Any other parsed status falls to the
            // errorCode check.
            if (videoCall != null && videoCall.status == VideoCall.CallStatus.Offer) {
                val refMessageId = realtimeMessage.refMessageId

                (callbacksMap[refMessageId] as? ((VideoCall?, NewVideoCallError?) -> Unit))?.invoke(videoCall, null)
                callbacksMap.remove(refMessageId)

                // Observers are told only when the current user is the target, so an offer made by
                // this user triggers only the callback.
                if (videoCall.targetUserId == WebServiceManager.getSharedInstance().getCurrentUser()?.userId) {
                    updateObservers(RealtimeEventType.NewVideoCall, null, hashMapOf("videoCall" to videoCall))
                }
            }
            else if (auxData.has("errorCode")) {

                // An errorCode that is not an Int, or that has no NewVideoCallError match, answers
                // nothing, and the callback stays in callbacksMap.
                val errorCode = auxData.get("errorCode") as? Int

                if (errorCode != null) {
                    val newVideoCallError = NewVideoCallError.init(errorCode)

                    if (newVideoCallError != null)
                    {
                        val refMessageId = realtimeMessage.refMessageId

                        (callbacksMap[refMessageId] as? ((VideoCall?, NewVideoCallError?) -> Unit))?.invoke(null, newVideoCallError)
                        callbacksMap.remove(refMessageId)
                    }
                }
            }
        }
        else {
            // A reply without an object payload answers the caller with (null, null).
            val refMessageId = realtimeMessage.refMessageId

            (callbacksMap[refMessageId] as? ((VideoCall?, NewVideoCallError?) -> Unit))?.invoke(null, null)
            callbacksMap.remove(refMessageId)
        }
    }

    /**
     * A parsed call goes to the requesting callback, if one matches, and also to every
     * VideoCallUpdate observer, so the requester also receives its own change as an event.
     */
    private fun handleVideoCallUpdate(realtimeMessage: RealtimeMessage) {
        val auxData = realtimeMessage.auxData as? JSONObject

        if (auxData != null) {
            val videoCall = VideoCall.init(auxData)

            if (videoCall != null)
            {
                val refMessageId = realtimeMessage.refMessageId

                (callbacksMap[refMessageId] as? ((VideoCall?) -> Unit))?.invoke(videoCall)
                callbacksMap.remove(refMessageId)

                val eventDictionary = hashMapOf<String, Any?>("videoCall" to videoCall)

                updateObservers(RealtimeEventType.VideoCallUpdate, null, eventDictionary)
            }
        }
    }

    private fun handleVideoCallRtcSignaling(realtimeMessage: RealtimeMessage) {
        val auxData = realtimeMessage.auxData as? JSONObject

        if (auxData != null)
        {
            val rtcSignalingMessage = RtcSignalingMessage.init(auxData)

            if (rtcSignalingMessage != null) {
                // Signaling payloads that do not parse are dropped without notice.
                RtcManager.getSharedInstance().handleReceivedMessage(rtcSignalingMessage)
            }
        }
    }

    /**
     * Stamps the message with a fresh id from the socket manager and stores the callback under
     * that id, unless it is null. Reply handlers find it through the reply's refMessageId and
     * then remove it. Callers that check the returned false remove it themselves, so a failed send
     * does not leave it behind.
     */
    fun sendRealtimeMessage(realtimeMessage: RealtimeMessage, callBack: Any?) : Boolean {

        // The id must be set before the callback is stored, because it is the key that the reply's
        // refMessageId is later matched against.
        realtimeMessage.messageId = socketManager.getNewMessageId()
        if (callBack != null) callbacksMap[realtimeMessage.messageId] = callBack

        val data = realtimeMessage.toData()

        return socketManager.sendMessage(data)
    }

    companion object {
        private val staticInstance = RealtimeManager()
        /**
         * The JvmName lets Java callers use sharedInstance() instead of getSharedInstance(), which
         * would clash with the explicit function below.
         */
        @get:JvmName("sharedInstance") val sharedInstance: RealtimeManager get() = staticInstance

        fun getSharedInstance(): RealtimeManager {
            return staticInstance
        }

        /**
         * A new formatter is built on each call because SimpleDateFormat instances must not be
         * shared across threads. The six fractional digits are microseconds, so only the first
         * three (milliseconds) are read. Any parse failure returns null, which makes the reply
         * handlers skip the callback.
         */
        fun stringToDate(dateString: String) : Date? {
            try {
                val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US)
                // take(23) keeps exactly the characters of yyyy-MM-ddTHH:mm:ss.SSS. Further
                // fraction digits and any zone suffix are dropped, and the result is read in the
                // formatter's default time zone.
                return sdf.parse(dateString.take(23))
            }
            catch (e: Exception) {
                return null
            }
        }

        /**
         * The milliseconds are sent as six fractional digits (microseconds). Returns null if
         * formatting throws, and a null value is then sent as is.
         */
        fun dateToString(date: Date) : String? {
            try {
                // The quoted '000' pads milliseconds to six digits, so 250 ms becomes .250000. The
                // formatter's default time zone is used, matching stringToDate.
                val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'000'", Locale.US)
                return sdf.format(date)
            }
            catch (ex: Exception) {
                return null
            }
        }
    }
}
