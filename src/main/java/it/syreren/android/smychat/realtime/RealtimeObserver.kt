/*
 * Pairs a realtime event type with the callback to run for it. initWith sets both lateinit fields,
 * which throw if read before they are assigned.
 */
package it.syreren.android.smychat.realtime

import java.util.HashMap

/**
 * The block receives an optional error code and optional data map.
 */
typealias RealtimeObserverBlock = (error: RealtimeObserver.ObserverError?, data: HashMap<String, Any?>?) -> Unit

class RealtimeObserver {
    lateinit var eventType: RealtimeManager.RealtimeEventType
    lateinit var eventBlock: RealtimeObserverBlock

    enum class ObserverError(val value: Int) {
        Generic(0),
        /**
         * The numeric values give the two errors a stable integer form.
         */
        OutOfSync(1)
    }

    companion object {

        fun initWith(type: RealtimeManager.RealtimeEventType, block: RealtimeObserverBlock): RealtimeObserver {
            val newObserver = RealtimeObserver()
            newObserver.eventType = type
            newObserver.eventBlock = block
            return newObserver
        }
    }
}
