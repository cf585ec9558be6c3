/*
 * Names an event type, plus an optional group, whose observation is to stop. initWith is declared
 * nullable but always returns an object.
 */
package it.syreren.android.smychat.realtime

class RealtimeObserverDisabling {
    lateinit var eventType: RealtimeManager.RealtimeEventType
    var groupId: String? = null

    companion object {

        fun initWith(type: RealtimeManager.RealtimeEventType, groupId: String?): RealtimeObserverDisabling? {
            val newObserverDisabling = RealtimeObserverDisabling()
            newObserverDisabling.eventType = type
            newObserverDisabling.groupId = groupId
            return newObserverDisabling
        }
    }
}
