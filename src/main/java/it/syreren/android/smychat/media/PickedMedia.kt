package it.syreren.android.smychat.media

import com.privezo.alto.AltoUtil
import it.syreren.android.smychat.syreren.Media
import java.io.Serializable

/**
 * A file picked or recorded by the user, in a local copy, until it is sent as a message's Media.
 * Serializable so that MessageComposerFragment can keep it in its saved state.
 */
class PickedMedia : Serializable {
    var mediaType: Media.MediaType? = null
    var mediaFilePath: String? = null
    var mediaThumbnailFilePath: String? = null
    var mediaFileName: String? = null       // without the extension
    var mediaFileSize: Long = 0
    var mediaDuration: Long = 0             // ms.
    var mediaExtension: String? = null
    var mediaWidth: Int = 0                 // 0 when unknown
    var mediaHeight: Int = 0

    val formattedSize: String
        get() = AltoUtil.getFormattedSize(mediaFileSize)
}
