package it.syreren.android.smychat.media

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import java.util.Locale

class FileUtils {
    companion object {
        /**
         * The content resolver's type for a content Uri, otherwise the type of the file extension.
         * Null when neither is known.
         */
        fun getMimeType(context: Context, uri: Uri): String? {
            if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
                return context.contentResolver.getType(uri)
            }
            val extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString())
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.lowercase(Locale.ROOT))
        }
    }
}
