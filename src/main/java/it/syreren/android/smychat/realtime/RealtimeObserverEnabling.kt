/*
 * Names an event type and optional group to observe. serverAck starts false, and initWith leaves
 * it false.
 */
package it.syreren.android.smychat.realtime

class RealtimeObserverEnabling {
    lateinit var eventType: RealtimeManager.RealtimeEventType
    var groupId: String? = null
    var serverAck: Boolean = false

    companion object {

        fun initWith(type: RealtimeManager.RealtimeEventType, groupId: String?): RealtimeObserverEnabling {
            val newObserverEnabling = RealtimeObserverEnabling()
            newObserverEnabling.eventType = type
            newObserverEnabling.groupId = groupId
            return newObserverEnabling
        }
    }
}
