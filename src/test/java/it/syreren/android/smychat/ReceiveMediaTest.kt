/*
 * Checks how the app receives media another user sends. The row shows a thumbnail and a size, a
 * tap downloads the file with progress, and the stored bytes, the slider and the save and open
 * intents must match what was sent. Helpers read the last chat row: status is the media status
 * label's text, width the pixel width of the bitmap an ImageView shows (0 if none), sizeColor the
 * color behind the progress view. progressOf must be attached before the action it watches, since
 * it only records later changes. jpeg builds blank JPEGs with desktop ImageIO so that images can
 * be told apart by width.
 */
package it.syreren.android.smychat

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import it.syreren.android.smychat.dataManager.DataManager
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ReceiveMediaTest {
    private fun status(chat: ChatFragment) = chat.lastRow().findViewById<TextView>(R.id.lblMediaStatus).text.toString()
    /**
     * A drawable that isn't a bitmap counts as width 0, so waits on a width go on until the real
     * bitmap is set.
     */
    private fun width(image: ImageView?) = ((image?.drawable as? BitmapDrawable)?.bitmap?.width ?: 0)
    private fun sizeColor(chat: ChatFragment) = (chat.lastRow().findViewById<View>(R.id.progressView).background as ColorDrawable).color

    /** Every text the row's progress label shows from now on. */
    private fun progressOf(chat: ChatFragment) = ArrayList<String>().also { shown ->
        chat.lastRow().findViewById<TextView>(R.id.lblProgress).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Every change is kept in order, so the list holds each label shown, not only the
            // last.
            override fun afterTextChanged(s: Editable) { shown.add(s.toString()) }
        })
    }

    private fun jpeg(w: Int, h: Int) = ByteArrayOutputStream().also {
        // TYPE_INT_RGB has no alpha channel, which JPEG can't store; the pixels stay at their
        // initial zero, black.
        javax.imageio.ImageIO.write(java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", it)
    }.toByteArray()

    private fun media(type: Int, name: String, extension: String) =
        JSONObject().put("mediaType", type).put("mediaFileName", name).put("mediaExtension", extension)

    @Test
    fun imageFromAnotherUserDownloadsOpensInTheSliderAndIsSaved() {
        AppHost().use { host ->
            val chat = host.openChat("MROSSI", "MARIO1", "Produzione")
            val laura = Peer(host, "LBIANCHI", "LAURA1")
            val check = host.app.getString(R.string.fa_check_solid)
            val images = listOf(jpeg(320, 240), jpeg(640, 480))
            // The two images are 320 and 640 wide, so each download is recognized by width 320 *
            // (i + 1).
            images.forEachIndexed { i, image ->
                val id = laura.sendMedia("g2", 1, media(0, "pressa", "jpg").put("mediaRatio", 1.3333), image, jpeg(48, 36))
                // The thumbnail shows, then a tap downloads the image with progress
                host.waitUntil("the thumbnail") { width(chat.lastRow().findViewById(R.id.imgMedia)) == 48 }
                assertEquals(host.app.getString(R.string.fa_cloud_download_alt_solid), status(chat))
                // A small file's size sits on cyan here, against red for the 11 Mb file in the
                // other test.
                assertEquals(ContextCompat.getColor(host.app, R.color.cyan), sizeColor(chat))
                val progress = progressOf(chat)
                chat.lastRow().findViewById<View>(R.id.mediaView).performClick()
                // Waits for both the check icon and the full-size bitmap in the row.
                host.waitUntil("the download") { status(chat) == check && width(chat.lastRow().findViewById(R.id.imgMedia)) == 320 * (i + 1) }
                // The recorded labels are printed on failure; 100 % must be among them.
                assertTrue(progress.toString(), "100 %" in progress)
                // The stored file, at the path DataManager records for the message id, must equal
                // the sent bytes.
                assertArrayEquals(image, File(DataManager.getChatMessage(id)!!.media!!.mediaFilePath()).readBytes())
            }

            // The second opens in the slider over both; paging back shows the first
            chat.lastRow().findViewById<View>(R.id.mediaView).performClick()
            host.waitUntil("the slider") { host.top is MediaSliderActivity }
            val slider = host.top as MediaSliderActivity
            val pager = slider.findViewById<ViewPager>(R.id.viewPager)
            // The slider pages both images of the chat and starts on the tapped one, index 1.
            assertEquals(2, pager.adapter!!.count)
            assertEquals(1, pager.currentItem)
            // The current page is the fragment whose menu is visible, as ViewPager's fragment
            // adapters mark only the primary item that way.
            val page = { slider.supportFragmentManager.fragments.single { it.isMenuVisible }.view?.findViewById<ImageView>(R.id.imgMedia) }
            host.waitUntil("the image in full") { width(page()) == 640 }
            pager.currentItem = 0
            host.waitUntil("the first image") { width(page()) == 320 }

            // Open and save hand the file to the system
            shadowOf(slider).clickMenuItem(R.id.action_save_media)
            host.pump()
            shadowOf(slider).clickMenuItem(R.id.action_open_media)
            host.pump()
            // Both actions go through a chooser; the real intent is its EXTRA_INTENT, save first
            // and open second.
            val (save, open) = host.outsideIntents.takeLast(2).map { it.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!! }
            assertEquals(Intent.ACTION_SEND, save.action)
            assertEquals("image/jpeg", save.type)
            val saved = save.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
            // The shared URI must yield the first image's bytes, the page now shown.
            assertArrayEquals(images[0], host.app.contentResolver.openInputStream(saved)!!.use { it.readBytes() })
            assertEquals(Intent.ACTION_VIEW, open.action)
            // Open points at the same URI that save shares.
            assertEquals(saved, open.data)
            laura.close()
        }
    }

    @Test
    fun largeFileShowsRedCancelsForcesAndOpensWithItsType() {
        AppHost().use { host ->
            val chat = host.openChat("MROSSI", "MARIO1", "Produzione")
            val laura = Peer(host, "LBIANCHI", "LAURA1")
            // 11 × 1048576 bytes of a repeating pattern, which the row must describe as 11 Mb.
            val manual = ByteArray(11 * 1048576) { (it % 253).toByte() }
            val id = laura.sendMedia("g2", 3, media(2, "manuale", "pdf"), manual)
            host.waitUntil("the file") { chat.lastRow().findViewById<TextView>(R.id.lblMiscMediaDescription)?.text == "manuale - 11 Mb" }
            // Red behind the size marks this large file, against cyan for the image above.
            assertEquals(ContextCompat.getColor(host.app, R.color.red), sizeColor(chat))

            // A tap starts the download; the message actions cancel it
            chat.lastRow().findViewById<View>(R.id.miscMediaView).performClick()
            // The long press opens the message actions while the download runs; cancel must be
            // visible there.
            chat.lastRow().performLongClick()
            host.dialog!!.findViewById<View>(R.id.btnCancelDownload).also { assertEquals(View.VISIBLE, it.visibility) }.performClick()
            host.advance(1000)
            // After cancel, the status shows the pause icon.
            assertEquals(host.app.getString(R.string.fa_pause_circle_solid), status(chat))

            // Force download fetches it whole
            val progress = progressOf(chat)
            chat.lastRow().performLongClick()
            // Force download must be offered for the paused file.
            host.dialog!!.findViewById<View>(R.id.btnForceDownload).also { assertEquals(View.VISIBLE, it.visibility) }.performClick()
            // The label shows the share read when it is drawn, so the screen is drawn without waitUntil's pauses
            val check = host.app.getString(R.string.fa_check_solid)
            val end = System.currentTimeMillis() + 30_000
            // Gives up after 30 s; the assertion below then reports the status that is left.
            while (status(chat) != check && System.currentTimeMillis() < end) host.pump()
            assertEquals(check, status(chat))
            // At least one label strictly between 0 % and 100 % shows that progress appeared
            // midway.
            assertTrue(progress.toString(), progress.any { it.endsWith(" %") && it != "0 %" && it != "100 %" })
            assertArrayEquals(manual, File(DataManager.getChatMessage(id)!!.media!!.mediaFilePath()).readBytes())

            // A tap on a downloaded file offers to open it, with its type
            chat.lastRow().findViewById<View>(R.id.miscMediaView).performClick()
            // The dialog's open button hands the file out through a chooser.
            host.dialog!!.findViewById<View>(R.id.btnOpen).performClick()
            host.pump()
            val open = host.outsideIntents.last().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_VIEW, open.action)
            // The type is resolved through the content resolver from the intent's data, and must
            // be application/pdf.
            assertEquals("application/pdf", open.resolveType(host.app.contentResolver))
            laura.close()
        }
    }
}
