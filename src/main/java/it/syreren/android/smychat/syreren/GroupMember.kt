/*
 * Holds one user's membership in one group as a Realm object: the companion init builds it from a
 * server JSONObject, toDictionary turns it back into a JSONObject to send, and getUnmanaged copies
 * a stored record out of Realm. The role is stored as the integer roleInt and read through the
 * role property, which maps it to a Role with Role.init. Dates travel as strings through
 * RealtimeManager.stringToDate and dateToString.
 */
package it.syreren.android.smychat.syreren

import android.content.Context

import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import it.syreren.android.smychat.R
import it.syreren.android.smychat.realtime.RealtimeManager

import java.io.Serializable
import java.util.Date
import java.util.HashMap

import org.json.JSONObject

open class GroupMember: RealmObject, Serializable {

    /**
     * Built by init as groupId and userId joined by a pipe, so group "g1" and user "u7" give
     * "g1|u7" and each user appears at most once per group.
     */
    @PrimaryKey
    lateinit var pk: String

    lateinit var groupId: String

    lateinit var userId: String

    lateinit var joinDate: Date

    var lastUpdate: Date? = null

    var isMute: Boolean = false

    var smartUser: SmartUser? = null


    var ackMessageCount: Int = 0

    var lastReadMessageId: String? = null

    var lastReadMessageTimestamp: Date? = null

    var lastAccess: Date? = null


    /**
     * Raw stored role code; a value that matches no Role, such as 9, makes the role getter return
     * null.
     */
    var roleInt: Int = 0

    /**
     * This is a wrapper to database property.
     * Setting null stores the Standard role.
     */
    var role: Role?
    get() {
        // Returns null when roleInt matches no enum value, because Role.init finds no entry.
        return Role.init(roleInt)
    }
    set(value) {
        // A null assignment is stored as Standard's value 0 instead of leaving the old code.
        roleInt = (value ?: Role.Standard).value
    }

    constructor() {
        // New members default to Standard, so a record that never sets a role still maps to a
        // Role.
        roleInt = Role.Standard.value
    }


    companion object {
        /**
         * Initializes the GroupMember from a JSONObject.
         *
         * @dataDictionary: dictionary containing the GroupMember data.
         *
         * @return the initialized object in case of success, null otherwise.
         */
        fun init(dataDictionary: JSONObject): GroupMember? {

            // opt gives null for an absent key, and the safe cast turns a value of the wrong type
            // into null as well, so both are treated as missing.
            val groupId = dataDictionary.opt("groupId") as? String
            val userId = dataDictionary.opt("userId") as? String
            val joinDate =
                    (dataDictionary.opt("joinDate") as? String)?.let {
                        RealtimeManager.stringToDate(it)
                    }
            val smartUser =
                    (dataDictionary.opt("smartUser") as? JSONObject)?.let {
                        SmartUser.init(it)
                    }

            val fullName = dataDictionary.opt("fullName") as? String


            // groupId, userId, a parseable joinDate and a parseable smartUser are all required; if
            // any is missing the whole object is rejected with null.
            return if (groupId != null && userId != null && joinDate != null &&
                       smartUser != null) {

                GroupMember().apply {
                    pk = "$groupId|$userId"
                    this.groupId = groupId
                    this.userId = userId
                    this.joinDate = joinDate
                    lastUpdate =
                            (dataDictionary.opt("lastUpdate") as? String)?.let {
                                RealtimeManager.stringToDate(it)
                            }
                    // An absent or non-boolean value falls back to not muted.
                    isMute = dataDictionary.opt("isMute") as? Boolean ?: false
                    this.smartUser = smartUser
                    // If the key is absent or not an Int, Role.init gets null and returns null,
                    // and the role setter then stores Standard.
                    role = Role.init(dataDictionary.opt("role") as? Int)
                    ackMessageCount = dataDictionary.opt("ackMessageCount") as? Int ?: 0
                    lastReadMessageId = dataDictionary.opt("lastReadMessageId") as? String
                    lastReadMessageTimestamp =
                            (dataDictionary.opt("lastReadMessageTimestamp") as? String)?.let {
                                RealtimeManager.stringToDate(it)
                            }
                    lastAccess =
                            (dataDictionary.opt("lastAccess") as? String)?.let {
                                RealtimeManager.stringToDate(it)
                            }
                }
            }
            else null
        }
    }

    /**
     * Enumeration for the available roles rappresented in the two possible ways: as integer and
     * descripted as string (human form).
     */
    enum class Role(val value: Int) {
        Standard(0),
        ReadOnly(1),
        Moderator(2),
        Admin(3);

        /**
         * Return the fontawesome code representing the role.
         */
        fun fontAwesomeIcon(context: Context): String? = when (this) {
            Standard -> context.getString(R.string.fa_user)
            ReadOnly -> context.getString(R.string.fa_glasses_solid)
            Moderator -> context.getString(R.string.fa_user_shield_solid)
            Admin -> context.getString(R.string.fa_user_tie_solid)
        }

        /**
         * Return the description of the role from the string resources.
         */
        fun getDescription(context: Context): String = when (this) {
            Standard -> context.getString(R.string.role_standard)
            ReadOnly -> context.getString(R.string.role_read_only)
            Moderator -> context.getString(R.string.role_moderator)
            Admin -> context.getString(R.string.role_admin)
        }
        companion object {
            fun init(value: Int?): Role? {
                // A null value matches no entry, so the result is null, the same as an unknown
                // code.
                return Role.values().find { value != null && it.value == value }
            }
        }
    }

    /**
     * Generates the JSONObject rappresenting the GroupMember in order to send it to the server.
     *
     * @return the dictionary rappresenting the object.
     */
    fun toDictionary(): JSONObject = JSONObject(HashMap<String, Any?>().apply {
        put("groupId", groupId)
        put("userId", userId)
        // The !! expects roleInt to hold one of the four known codes.
        put("role", role!!.value)
        put("ackMessageCount", ackMessageCount)
        put("lastReadMessageId", lastReadMessageId)
        put("joinDate", RealtimeManager.dateToString(joinDate))
        // Optional dates are left out of the output when null instead of being sent as null
        // values.
        lastUpdate?.let {
            put("lastUpdate", RealtimeManager.dateToString(it))
        }
        lastReadMessageTimestamp?.let {
            put("lastReadMessageTimestamp", RealtimeManager.dateToString(it))
        }
        put("isMute", isMute)
    })

    /**
     * Gets a unmanaged copy of the original object.
     *
     * @return the unmanaged copy.
     */
    fun getUnmanaged(): GroupMember = Realm.getDefaultInstance().use {
        // use closes the default Realm instance after the copy; the copy returned by copyFromRealm
        // is detached and stays readable after that close.
        it.copyFromRealm(this)
    }
}
