package it.syreren.android.smychat.syreren

import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import it.syreren.android.smychat.realtime.RealtimeManager

import java.io.Serializable
import java.util.Date

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Realm-persisted group, unique by groupId.
 */
open class ChatGroup : RealmObject, Serializable {
    // region properties
    @PrimaryKey
    lateinit var groupId: String
    lateinit var groupName: String
    var groupDescription: String? = null
    var imageUrl: String? = null
    var isHistorical: Boolean = false
    var isEnabled: Boolean = false
    lateinit var creationDate: Date
    var tagsJson: String? = null
    var groupMember: GroupMember? = null
    var liveInfo: ChatGroupLiveInfo? = null

    var tags: List<String>?
        get() = if (this.tagsJson == null) {
            null
        } else {
            this.tagsJson?.split(",")?.dropLast(1)
        }
        set(value) {
            if (value == null) {
                this.tagsJson = null
            } else {
                // Tags are stored joined with a trailing comma. For example, ["a","b"] is stored
                // as "a,b,".
                val tagsJson = StringBuilder()

                value.forEach { tag ->
                    tagsJson.append(tag)
                    tagsJson.append(",")
                }

                this.tagsJson = tagsJson.toString()
            }
        }
    // endregion

    // region Computed properties
    val unreadMessageCount: Int
        get() {
            if (liveInfo != null) {
                // Clamped at zero. For example, 5 messages with 7 acknowledged gives 0. init
                // always assigns groupMember.
                return maxOf(0, liveInfo!!.messageCount - groupMember!!.ackMessageCount)
            }

            return 0
        }
    /**
     * A non-null value marks the group as direct. init sets it only from directUser.
     */
    var directUserId: String? = null

    val isDirect: Boolean
        get() = directUserId != null
    // endregion

    // region Dummy constructor
    constructor() {}
    // endregion

    // region Initializers
    companion object {
        @Throws(JSONException::class)
        fun init(dataDictionary: JSONObject): ChatGroup? {
            // groupId, a parsable creationDate and groupMember are required. If any is missing, no
            // group is built.
            val groupId = dataDictionary.opt("groupId") as? String ?: return null
            val creationDate = (dataDictionary.opt("creationDate") as? String)?.let { RealtimeManager.stringToDate(it) } ?: return null
            val groupMember = (dataDictionary.opt("groupMember") as? JSONObject)?.let { GroupMember.init(it) } ?: return null

            val group = ChatGroup()
            group.groupId = groupId
            // groupName is lateinit, so a missing name falls back to an empty string.
            group.groupName = dataDictionary.opt("groupName") as? String ?: String()
            group.groupDescription = dataDictionary.opt("groupDescription") as? String
            group.imageUrl = dataDictionary.opt("imageUrl") as? String
            group.isHistorical = dataDictionary.opt("isHistorical") as? Boolean ?: false
            group.isEnabled = dataDictionary.opt("isEnabled") as? Boolean ?: false
            val tags = dataDictionary.opt("tags") as? JSONArray
            // An absent or empty array leaves tags null. Non-string entries are skipped.
            if (tags != null && tags.length() > 0) {
                val lista: ArrayList<String> = ArrayList()
                for (i in 0 until tags.length()) {
                    (tags.get(i) as? String)?.let {
                        lista.add(it)
                    }
                }
                group.tags = lista
            }
            group.creationDate = creationDate
            group.liveInfo = (dataDictionary.opt("liveInfo") as? JSONObject)?.let { ChatGroupLiveInfo.init(it) }

            // direct
            ((dataDictionary.opt("directUser") as? JSONObject)?.let { User.init(it) })?.also {
                // The direct user's name, company and avatar replace the group's own values.
                group.groupName = it.fullName
                group.groupDescription = it.companyName
                group.imageUrl = it.avatarUrl
                group.directUserId = it.userId
            }

            group.groupMember = groupMember
            return group
        }
    }
    // endregion

    // region Utility methods
    val unmanaged: ChatGroup
        get() = Realm.getDefaultInstance().use { realm ->
            realm.copyFromRealm(this)
        }
    // endregion
}
