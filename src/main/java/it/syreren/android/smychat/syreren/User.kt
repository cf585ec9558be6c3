/*
 * Defines a user record stored with Realm and built from a JSON dictionary, with the console role
 * kept as an Int column behind an enum-typed property. The companion init requires userId,
 * username and fullName as strings and returns null without them. Every other field falls back to
 * null, or to false for the two flags. smartUser copies a few fields into a SmartUser, and
 * unmanaged opens the default Realm to produce a detached copy.
 */
package it.syreren.android.smychat.syreren

import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import it.syreren.android.smychat.realtime.RealtimeManager

import java.io.Serializable
import java.util.Date

import org.json.JSONObject

open class User: RealmObject(), Serializable {
    @PrimaryKey
    lateinit var userId: String
    lateinit var username: String
    lateinit var fullName: String
    var companyName: String? = null
    var companyCode: String? = null
    var phone: String? = null
    var mobile: String? = null
    var email: String? = null
    var repartoName: String? = null;
    var repartoCode: String? = null;
    var isInterno: Boolean = false;
    var isEnabled: Boolean = false;
    /**
     * Backing column for consoleRole; the enum is not stored itself, so the property below
     * converts to and from this number.
     */
    var consoleRoleInt: Int = ConsoleRole.Disabled.value;
    /**
     * The getter yields null when the stored number matches no role, e.g. 5. The setter turns null
     * into Disabled (0), so writes through it always store a known code.
     */
    var consoleRole: ConsoleRole?
        get() = ConsoleRole.init(consoleRoleInt);
        set(value) {
            consoleRoleInt = (value ?: ConsoleRole.Disabled).value
        }
    var avatarUrl: String? = null
    var avatarThumbnailUrl: String? = null
    var lastAccess: Date? = null
    var accessToken: String? = null

    enum class ConsoleRole(val value: Int) {
        Disabled(0),
        Admin(1),
        SuperAdmin(2);

        companion object {
            /**
             * Linear search over the three roles; a null or unmatched value returns null instead
             * of throwing.
             */
            fun init(value: Int?): ConsoleRole? {
                for (status in ConsoleRole.values()) {
                    if (value != null && status.value == value) {
                        return status
                    }
                }
                return null
            }
        }
    }

    /**
     * Only id, names, company name and thumbnail URL are copied; contact, role and token fields
     * are not set here.
     */
    fun smartUser(): SmartUser {
        val user = SmartUser()
        user.userId = userId
        user.username = username
        user.fullName = fullName
        user.companyName = companyName
        user.avatarThumbnailUrl = avatarThumbnailUrl
        return user
    }

    // Detached copy of this object, usable outside the Realm instance
    val unmanaged: User
        get() = Realm.getDefaultInstance().use {
            it.copyFromRealm(this)
        }

    companion object {
        fun init(dataDictionary: JSONObject): User? {
            // opt gives null for absent keys and `as? String` rejects non-string values such as
            // numbers, so a missing or mistyped required field makes the whole parse return null.
            val userId = dataDictionary.opt("userId") as? String ?: return null
            val username = dataDictionary.opt("username") as? String ?: return null
            val fullName = dataDictionary.opt("fullName") as? String ?: return null
            val user = User()
            user.userId = userId
            user.username = username
            user.fullName = fullName
            user.companyName = dataDictionary.opt("companyName") as? String
            user.companyCode = dataDictionary.opt("companyCode") as? String
            user.phone = dataDictionary.opt("phone") as? String
            user.mobile = dataDictionary.opt("mobile") as? String
            user.email = dataDictionary.opt("email") as? String
            user.repartoName = dataDictionary.opt("repartoName") as? String
            user.repartoCode = dataDictionary.opt("repartoCode") as? String
            // A missing or non-boolean value, e.g. the string "true", leaves the flag false.
            user.isInterno = dataDictionary.opt("isInterno") as? Boolean ?: false
            user.isEnabled = dataDictionary.opt("isEnabled") as? Boolean ?: false
            // Only Int values can match; a Double such as 1.0 or an unknown code gives null, which
            // becomes Disabled.
            val consoleRole = ConsoleRole.init(dataDictionary.opt("consoleRole") as? Int)
            user.consoleRole = consoleRole ?: ConsoleRole.Disabled
            user.avatarUrl = dataDictionary.opt("avatarUrl") as? String
            user.avatarThumbnailUrl = dataDictionary.opt("avatarThumbnailUrl") as? String
            val lastAccess = dataDictionary.opt("lastAccess") as? String
            // lastAccess stays null when the key is absent or not a string.
            if (lastAccess != null) {
                user.lastAccess = RealtimeManager.stringToDate(lastAccess)
            }
            user.accessToken = dataDictionary.opt("accessToken") as? String
            return user
        }
    }
}
