/*
 * Checks sending media from a chat. Documents is a ContentProvider registered under the authority
 * documents that serves files by the URI's last path segment from its shared files map. Each test
 * fills the map, then pickFile answers the app's GET_CONTENT chooser with a content URI into it.
 * attach taps the attachment dialog and returns the last intent the app sent out, answerPermission
 * replies to the app's last permission request as the user would, and composer waits for the
 * preview fragment. The tests follow uploads to the server through cancel and resend, a resume
 * from a prefix the server holds, a failing web service, and errors for an unreadable file and a
 * denied camera.
 */
package it.syreren.android.smychat

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.view.View
import android.widget.EditText
import android.widget.TextView
import it.syreren.android.smychat.dataManager.DataManager
import it.syreren.android.smychat.media.UploadManager
import it.syreren.android.smychat.syreren.ChatMessage
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.net.URL
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class SendMediaTest {
    /** The documents a file picker offers: name → type and bytes; a name without an entry can't be read. */
    class Documents : ContentProvider() {
        /**
         * Shared by every provider instance and every test, so entries stay until overwritten; the
         * key is the URI's last path segment.
         */
        companion object { val files = HashMap<String, Pair<String, ByteArray>>() }
        override fun onCreate() = true
        override fun getType(uri: Uri) = files[uri.lastPathSegment]?.first
        /**
         * Each query returns one row holding only the display name, the last path segment, even
         * for names not in the map; only openFile fails for those.
         */
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            // A name with no entry throws FileNotFoundException, which is how lost.pdf becomes
            // unreadable.
            val bytes = files[uri.lastPathSegment]?.second ?: throw FileNotFoundException(uri.toString())
            // The bytes go to one cache file named document, overwritten on each open, and are
            // handed out read-only.
            val file = File(context!!.cacheDir, "document").apply { writeBytes(bytes) }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        }
        /**
         * Writes aren't supported: insert returns null, and delete and update report 0 rows.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    private fun status(chat: ChatFragment) = chat.lastRow().findViewById<TextView>(R.id.lblMediaStatus).text.toString()

    /** The attachment dialog's [button]; returns the intent the app started. */
    private fun attach(host: AppHost, chat: ChatFragment, button: Int): Intent? {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // a moment after the last screen change
        chat.requireView().findViewById<View>(R.id.btnAttachment).performClick()
        host.dialog!!.findViewById<View>(button).performClick()
        host.pump()
        // Null if the app never sent anything out; if this tap sent nothing, an earlier intent is
        // returned.
        return host.outsideIntents.lastOrNull()
    }

    /** Picks a document of the picker through the chooser the app opens. */
    private fun pickFile(host: AppHost, chat: ChatFragment, name: String) {
        val chooser = attach(host, chat, R.id.btnFile)!!
        // The app wraps GET_CONTENT in a chooser, so the inner intent is the one checked.
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        // Registers the provider under the authority documents, the host of the URI below.
        Robolectric.setupContentProvider(Documents::class.java, "documents")
        // Returns the picked URI as the chooser's result, as if the user had chosen that document.
        shadowOf(chat.requireActivity()).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(Uri.parse("content://documents/$name")))
    }

    /** The preview of the picked media, once it shows. */
    private fun composer(host: AppHost, chat: ChatFragment): View {
        val fragments = chat.requireActivity().supportFragmentManager
        // The preview counts only once the fragment tagged messageComposerFragment is resumed.
        host.waitUntil("the preview") { fragments.findFragmentByTag("messageComposerFragment")?.isResumed == true }
        return fragments.findFragmentByTag("messageComposerFragment")!!.requireView()
    }

    private fun answerPermission(host: AppHost, chat: ChatFragment, permission: String, granted: Boolean) {
        val request = shadowOf(chat.requireActivity()).lastRequestedPermission
        // Exactly one permission must be requested, the expected one.
        assertEquals(listOf(permission), request.requestedPermissions.toList())
        // A grant is also set on the app so later permission checks pass; a denial only answers
        // the request.
        if (granted) shadowOf(host.app).grantPermissions(permission)
        // Calls the activity's result callback directly with the request's own code, since
        // Robolectric shows no system permission dialog.
        chat.requireActivity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED))
        host.pump()
    }

    private fun jpeg(w: Int, h: Int) = ByteArrayOutputStream().also {
        javax.imageio.ImageIO.write(java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", it)
    }.toByteArray()

    @Test
    fun pickedFileAndCameraImageReachTheOtherUser() {
        AppHost().use { host ->
            val chat = host.openChat("MROSSI", "MARIO1", "Produzione")
            val laura = Peer(host, "LBIANCHI", "LAURA1")
            // Awaits, on Laura's side, the first message whose chatMessage has the given
            // messageType, and returns that chatMessage.
            val received = { type: Int -> laura.await(10) { it.getJSONObject("AuxData").getJSONObject("chatMessage").getInt("messageType") == type }.getJSONObject("AuxData").getJSONObject("chatMessage") }

            // A file from the picker, previewed with a caption
            val pdf = ByteArray(5000) { (it % 251).toByte() }
            Documents.files["report.pdf"] = "application/pdf" to pdf
            pickFile(host, chat, "report.pdf")
            composer(host, chat).run {
                // The label drops the extension, so report.pdf shows report; it is sent as
                // mediaFileName report and mediaExtension pdf.
                assertEquals("report", findViewById<TextView>(R.id.lblFileName).text)
                assertEquals("4 Kb", findViewById<TextView>(R.id.lblFileSize).text)
                findViewById<EditText>(R.id.txtMessage).setText("Il report")
                findViewById<View>(R.id.btnSendMessage).performClick()
            }
            val file = received(ChatMessage.MessageType.Misc.value)
            assertEquals("Il report", file.getString("message"))
            val fileMedia = file.getJSONObject("media")
            assertEquals(5000, fileMedia.getInt("mediaFileSize"))
            assertEquals("report", fileMedia.getString("mediaFileName"))
            assertEquals("pdf", fileMedia.getString("mediaExtension"))
            // The uploaded file, fetched from mediaUrl, must equal the picked bytes.
            assertArrayEquals(pdf, URL(fileMedia.getString("mediaUrl")).readBytes())
            // The ack gives the media its address and the message status Ok
            host.waitUntil("the ack") { status(chat) == host.app.getString(R.string.fa_check_solid) }
            // The locally stored message must carry the same mediaUrl the other user received.
            assertEquals(fileMedia.getString("mediaUrl"), DataManager.getChatMessage(file.getString("messageId"))!!.media!!.mediaUrl)

            // A photo from the camera, behind the camera permission
            shadowOf(host.app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true)
            attach(host, chat, R.id.btnCameraImage)
            answerPermission(host, chat, Manifest.permission.CAMERA, true)
            // After the grant, the app starts the capture intent; its EXTRA_OUTPUT URI is where
            // the photo must be written.
            val camera = host.outsideIntents.last()
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
            val photo = jpeg(640, 480)
            host.app.contentResolver.openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!)!!.use { it.write(photo) }
            // RESULT_OK with no data, as camera apps return when EXTRA_OUTPUT was given; the photo
            // is already at that URI.
            shadowOf(chat.requireActivity()).receiveResult(camera, Activity.RESULT_OK, null)
            composer(host, chat).run {
                // An image preview shows no file name.
                assertEquals(View.GONE, findViewById<View>(R.id.lblFileName).visibility)
                findViewById<View>(R.id.btnSendMessage).performClick()
            }
            val image = received(ChatMessage.MessageType.Image.value).getJSONObject("media")
            assertEquals(photo.size, image.getInt("mediaFileSize"))
            assertEquals("jpg", image.getString("mediaExtension"))
            // The ratio is width over height: 640 / 480 ≈ 1.333, within 0.01.
            assertEquals(640 / 480.0, image.getDouble("mediaRatio"), 0.01)
            assertArrayEquals(photo, URL(image.getString("mediaUrl")).readBytes())
            // A thumbnail was uploaded too, at its own URL.
            assertTrue(URL(image.getString("mediaThumbnailUrl")).readBytes().isNotEmpty())
            laura.close()
        }
    }

    @Test
    fun cancelStopsTheUploadAndATapSendsItAgain() {
        AppHost().use { host ->
            val chat = host.openChat("MROSSI", "MARIO1", "Produzione")
            // 6 000 000 bytes make the upload long enough to be caught midway.
            val drawing = ByteArray(6_000_000) { (it % 241).toByte() }
            Documents.files["disegno.pdf"] = "application/pdf" to drawing
            pickFile(host, chat, "disegno.pdf")
            composer(host, chat).findViewById<View>(R.id.btnSendMessage).performClick()
            // The row shows while the upload runs: the user long-presses it then
            var tasks = 0
            // Runs main-looper tasks one at a time, at most 1000, so the row is caught while the
            // upload still runs rather than after it ends.
            while (chat.lastRow().findViewById<TextView>(R.id.lblMiscMediaDescription)?.text?.startsWith("disegno") != true) {
                assertTrue(tasks++ < 1000)
                shadowOf(Looper.getMainLooper()).runOneTask()
            }
            // A percentage in the progress label confirms the upload is under way.
            assertTrue(chat.lastRow().findViewById<TextView>(R.id.lblProgress).text.endsWith(" %"))
            // The message just created is the last one of g2.
            val id = DataManager.getLastChatMessage("g2")!!.messageId
            chat.lastRow().performLongClick()
            val cancel = host.dialog!!.findViewById<View>(R.id.btnCancelUpload)
            assertEquals(View.VISIBLE, cancel.visibility)
            cancel.performClick()
            host.advance(1500)
            // After cancel, the row shows pause, the stored status is MediaUploadCancelled, and
            // the server has no message with this id.
            assertEquals(host.app.getString(R.string.fa_pause_circle_solid), status(chat))
            assertEquals(ChatMessage.MessageStatus.MediaUploadCancelled, DataManager.getChatMessage(id)!!.messageStatus)
            assertFalse(host.server.getMessages("g2").any { it["messageId"] == id })

            // A tap on the cancelled row sends it again; the server then holds the message with
            // the whole file.
            chat.lastRow().findViewById<View>(R.id.miscMediaView).performClick()
            host.waitUntil("the message sent") { status(chat) == host.app.getString(R.string.fa_check_solid) }
            val sent = host.server.getMessages("g2").single { it["messageId"] == id }
            assertArrayEquals(drawing, URL((sent["media"] as Map<*, *>)["mediaUrl"] as String).readBytes())
        }
    }

    @Test
    fun interruptedUploadResumesFromWhatTheServerHolds() {
        AppHost().use { host ->
            val chat = host.openChat("MROSSI", "MARIO1", "Produzione")
            // A second session of the same user, used only to put part of the upload on the
            // server.
            val mario = Peer(host, "MROSSI", "MARIO1")
            val manual = ByteArray(400_000) { (it % 239).toByte() }
            Documents.files["manuale.pdf"] = "application/pdf" to manual
            // With the server down, the upload fails and the message stays MediaUploadPending with
            // the upload icon.
            host.server.stop()
            pickFile(host, chat, "manuale.pdf")
            composer(host, chat).findViewById<View>(R.id.btnSendMessage).performClick()
            val message = { DataManager.getLastChatMessage("g2")!! }
            // isUploading turning false marks the failed attempt as over.
            host.waitUntil("the upload to fail") { !UploadManager.sharedInstance.isUploading(message()) }
            assertEquals(ChatMessage.MessageStatus.MediaUploadPending, message().messageStatus)
            assertEquals(host.app.getString(R.string.fa_cloud_upload_alt_solid), status(chat))

            // The server is back, holding 200 000 bytes of the message: the app sends only what follows them
            host.server.restart()
            // 200 000 bytes of value 7, unlike the manual's pattern, so the checks can tell held
            // bytes from sent ones.
            val held = ByteArray(200_000) { 7 }
            mario.upload("/uploadChatMessageMedia", mapOf("groupId" to "g2", "messageId" to message().messageId, "fileOffset" to "0"), held)
            host.waitUntil("the message sent", 30_000) { status(chat) == host.app.getString(R.string.fa_check_solid) }
            val stored = URL(message().media!!.mediaUrl).readBytes()
            // The first 200 000 stored bytes are the held ones and the rest is the manual from
            // offset 200 000, so the app resumed at the server's size instead of starting over.
            assertArrayEquals(held, stored.copyOf(200_000))
            assertArrayEquals(manual.copyOfRange(200_000, manual.size), stored.copyOfRange(200_000, stored.size))
        }
    }

    @Test
    fun aRejectedUploadIsNotRestartedAtOnce() {
        AppHost().use { host ->
            val chat = host.openChat("MROSSI", "MARIO1", "Produzione")
            Documents.files["nota.pdf"] = "application/pdf" to ByteArray(1000) { 1 }
            // A web service that holds none of the message and rejects each upload with HTTP 500
            val uploads = AtomicInteger()
            // The handler answers the media info call with code 0 and mediaSize 0, answers every
            // other path with 500, and counts the upload attempts.
            host.webService({ ex ->
                ex.requestBody.readBytes()
                val info = """{"responseCode":0,"message":null,"exceptionMessage":null,"auxObject":{"thumbnailSize":0,"mediaSize":0}}""".toByteArray()
                if (ex.requestURI.path == "/getChatMessageMediaInfo") ex.sendResponseHeaders(200, info.size.toLong()).also { ex.responseBody.write(info) }
                else ex.sendResponseHeaders(500, -1).also { if (ex.requestURI.path == "/uploadChatMessageMedia") uploads.incrementAndGet() }
                ex.close()
            }) {
                pickFile(host, chat, "nota.pdf")
                composer(host, chat).findViewById<View>(R.id.btnSendMessage).performClick()
                // 4 s of virtual time, in which an immediate restart after each 500 would pile up
                // attempts.
                host.advance(4000)
                // One upload, and one more at most from the periodic check
                assertTrue("$uploads uploads", uploads.get() in 1..2)
            }
        }
    }

    @Test
    fun unreadableFileAndDeniedCameraShowErrors() {
        AppHost().use { host ->
            val chat = host.openChat("MROSSI", "MARIO1", "Produzione")
            // lost.pdf has no entry in the files map, so openFile throws; the app must show
            // error_retrieving_data and open no preview.
            pickFile(host, chat, "lost.pdf")
            host.advance(1000)
            assertEquals(host.app.getString(R.string.error_retrieving_data), ShadowToast.getTextOfLatestToast())
            assertNull(chat.requireActivity().supportFragmentManager.findFragmentByTag("messageComposerFragment"))

            // Both camera buttons need the camera permission; each denial must show the
            // no_camera_permission dialog, which is dismissed before the next button.
            for (button in listOf(R.id.btnCameraImage, R.id.btnCameraVideo)) {
                attach(host, chat, button)
                answerPermission(host, chat, Manifest.permission.CAMERA, false)
                assertEquals(host.app.getString(R.string.no_camera_permission), host.dialogMessage)
                host.dialog!!.dismiss()
            }
            // Neither capture intent was started after the denials.
            assertFalse(host.outsideIntents.any { it.action == MediaStore.ACTION_IMAGE_CAPTURE || it.action == MediaStore.ACTION_VIDEO_CAPTURE })
        }
    }
}
