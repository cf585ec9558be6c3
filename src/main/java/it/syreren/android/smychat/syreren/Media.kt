/*
 * Media is a Realm-stored, serializable record of one chat message's attached file. The
 * companion's init builds it from a JSON dictionary, and toDictionary writes the same keys back,
 * with duration sent as seconds in JSON but held as milliseconds here. Local file and thumbnail
 * paths come from groupId, messageId and the extension, so both lateinit ids must be set before
 * any path or dictionary is asked for. getUnmanaged gives a copy detached from the default Realm.
 */
package it.syreren.android.smychat.syreren

import android.content.Context
import androidx.core.content.ContextCompat
import com.privezo.alto.AltoUtil
import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey
import it.syreren.android.smychat.R
import it.syreren.android.smychat.media.MediaHelper
import java.io.File
import java.io.Serializable
import org.json.JSONObject

open class Media: RealmObject(), Serializable {

    companion object {
        /**
         * 10 × 1,048,576 bytes, i.e. 10 MiB; getSizeColor shows red only for sizes strictly above
         * it.
         */
        val MEDIA_WARNING_SIZE_THRESHOLD: Long = 1048576L * 10
        val MEDIA_THUMBNAIL_SUFFIX = "_tn"

        fun init(groupId: String, messageId: String, dataDictionary: JSONObject): Media? {
            val mediaUrl = dataDictionary.opt("mediaUrl") as? String
            // Only an Int passes this cast, so a size that JSON parsing gives as a Long or Double
            // becomes null and the whole dictionary is rejected.
            val mediaFileSize = dataDictionary.opt("mediaFileSize") as? Int
            val mediaType = MediaType.init(dataDictionary.opt("mediaType") as? Int)

            if (mediaUrl != null &&
                    mediaFileSize != null &&
                    mediaType != null) {
                val media = Media()
                media.groupId = groupId
                media.messageId = messageId
                media.mediaUrl = mediaUrl
                media.mediaThumbnailUrl = dataDictionary.opt("mediaThumbnailUrl") as? String
                media.mediaFileSize = mediaFileSize
                // Any number is read, so a whole-number ratio or duration parsed as Int counts
                // too; a missing one falls back to the default.
                media.mediaRatio = ((dataDictionary.opt("mediaRatio") as? Number)?.toDouble() ?: 1.0).toFloat()
                // Seconds become milliseconds with the remainder truncated: 2.5 gives 2500, 0.0004
                // gives 0.
                media.mediaDuration = (((dataDictionary.opt("mediaDuration") as? Number)?.toDouble() ?: 0.0) * 1000).toLong()
                media.mediaType = mediaType
                media.mediaFileName = dataDictionary.opt("mediaFileName") as? String
                media.mediaExtension = dataDictionary.opt("mediaExtension") as? String
                return media
            }

            return null
        }
    }

    @PrimaryKey
    lateinit var messageId: String  // Il messageId = ID del file
    lateinit var groupId: String
    var mediaUrl: String? = null
    var mediaThumbnailUrl: String? = null
    var mediaFileSize: Int = 0
    var mediaRatio: Float = 1.0f
    var mediaDuration: Long = 0           // ms.

    /**
     * The type is persisted as its Int code; setting null stores Misc, while an unknown stored
     * code reads back as null.
     */
    var mediaTypeInt: Int = MediaType.Misc.value
    var mediaType
            get() = MediaType.init(mediaTypeInt)
            set(value) {mediaTypeInt = (value ?: MediaType.Misc).value}

    var mediaFileName: String? = null
    var mediaExtension: String? = null

    /**
     * Ignored fields are not persisted, so they live only on this in-memory object and are null on
     * anything read from Realm.
     */
    @Ignore
    var tmpMediaFilePath: String? = null

    @Ignore
    var tmpMediaThumbnailFilePath: String? = null

    val formattedSize: String
        get() = AltoUtil.getFormattedSize(mediaFileSize.toLong())

    val formattedDuration: String
        get() {
            // Minutes are not wrapped into hours: 3,725,000 ms gives "62:05".
            val minutes = (mediaDuration / 1000) / 60
            val seconds = String.format("%02d", (mediaDuration / 1000) % 60)
            return "$minutes:$seconds"
        }

    val mediaInfo: String
        get() = when (mediaFileName) {
            null -> formattedSize
            else -> "$mediaFileName - $formattedSize"
        }

    enum class MediaType (val value: Int) {
        Image(0), Video(1), Misc(2), Audio(3);

        companion object {
            fun init(value: Int?): MediaType? {
                // A null or unrecognised code gives null, which makes the companion init return
                // null.
                return values().firstOrNull {it.value == value}
            }
        }
    }

    fun mediaFilePath(): String {
        // messageId "abc" with extension "mp4" gives <folder>/abc.mp4; with no extension it is
        // just <folder>/abc.
        var filename = messageId

        if (mediaExtension != null) {
            filename += "." + mediaExtension!!
        }

        return MediaHelper.getChatMessagesMediaFolderPath(groupId) +
                File.separator + filename
    }

    fun mediaThumbnailFilePath(): String {
        // The thumbnail name ignores the media extension, so "abc" always maps to
        // <folder>/abc_tn.jpeg.
        return MediaHelper.getChatMessagesMediaFolderPath(groupId) +
                File.separator + messageId + MEDIA_THUMBNAIL_SUFFIX + ".jpeg"
    }

    fun toDictionary(): JSONObject {
        // Duration is divided by 1000.0, so 2500 ms is written as 2.5, the form init reads;
        // mediaType!! throws if the stored code is unknown.
        return JSONObject(hashMapOf<String, Any?>(
                "groupId" to groupId,
                "messageId" to messageId,
                "mediaUrl" to mediaUrl,
                "mediaThumbnailUrl" to mediaThumbnailUrl,
                "mediaFileSize" to mediaFileSize,
                "mediaRatio" to mediaRatio,
                "mediaDuration" to mediaDuration / 1000.0,
                "mediaType" to mediaType!!.value,
                "mediaFileName" to mediaFileName,
                "mediaExtension" to mediaExtension
        ))
    }

    fun getSizeColor(context: Context): Int {
        return ContextCompat.getColor(context,
                if (mediaFileSize > MEDIA_WARNING_SIZE_THRESHOLD) R.color.red else R.color.cyan)
    }

    val isThumbnilized: Boolean get() {
        return this.mediaType == MediaType.Image || this.mediaType == MediaType.Video
    }

    fun getUnmanaged(): Media {
        // use closes the Realm instance as the copy is returned, so the result can be kept and
        // changed outside a transaction.
        Realm.getDefaultInstance().use { realm ->
            return realm.copyFromRealm(this)
        }
    }
}
