/*
 * A Realm-stored, serializable user record with three required fields (userId, username and
 * fullName) and two optional ones. It is parsed from JSON by init, which rejects records that lack
 * a required field, and getUnmanaged detaches an instance from Realm.
 */
package it.syreren.android.smychat.syreren

import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import java.io.Serializable

import org.json.JSONObject

open class SmartUser: RealmObject(), Serializable {
    @PrimaryKey lateinit var userId: String
    lateinit var username: String
    lateinit var fullName: String
    var companyName: String? = null
    var avatarThumbnailUrl: String? = null

    companion object {
        /** Creates a user from the given JSON, or null if userId, username or fullName is missing */
        fun init(dataDictionary: JSONObject): SmartUser? {
            val userId = dataDictionary.opt("userId") as? String
            val username = dataDictionary.opt("username") as? String
            val fullName = dataDictionary.opt("fullName") as? String
            // Rejecting here ensures the three lateinit fields are always set on any returned
            // instance.
            if((userId == null) || (username == null) || (fullName == null)) {
                return null
            }

            return SmartUser().apply {
                this.userId = userId
                this.username = username
                this.fullName = fullName
                // Optional fields are null when they are absent or are not strings.
                this.companyName = dataDictionary.opt("companyName") as? String
                this.avatarThumbnailUrl = dataDictionary.opt("avatarThumbnailUrl") as? String
            }
        }
    }

    fun getUnmanaged(): SmartUser {
        // copyFromRealm returns a detached copy, and use then closes the Realm instance.
        Realm.getDefaultInstance().use { realm ->
            return realm.copyFromRealm(this)
        }
    }
}
