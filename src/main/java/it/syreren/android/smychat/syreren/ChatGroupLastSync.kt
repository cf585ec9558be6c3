package it.syreren.android.smychat.syreren

import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import java.util.Date

/**
 * One row per group, unique by groupId. Realm needs the no-argument constructor.
 */
open class ChatGroupLastSync() : RealmObject() {
    // region properties
    @PrimaryKey
    lateinit var groupId: String
    /**
     * Nullable, so a group can be stored without a sync time.
     */
    var lastSync: Date? = null
    // endregion

    // region Constructor
    constructor(groupId : String, lastSync: Date?) : this() {
        this.groupId = groupId
        this.lastSync = lastSync
    }
    // endregion

    // region Utility methods
    val unmanaged: ChatGroupLastSync
        get() = Realm.getDefaultInstance().use { realm ->
            realm.copyFromRealm(this)
        }
    // endregion
}
