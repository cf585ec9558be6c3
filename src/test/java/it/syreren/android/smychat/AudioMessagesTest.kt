/*
 * Robolectric tests of voice messages in a group chat, driven through AppHost as the signed-in
 * user while a Peer connects as a second user over the realtime socket. The tests tap the record,
 * cancel and play buttons and move the audio slider, then check three things: the frames the peer
 * receives, the files and records on the stub server, and the states of ShadowMediaPlayer
 * instances. Two of the tests register a create listener that collects every player the app makes.
 * They also set a media info provider so that each source reports 4000 ms, and the expected
 * durations follow from that length.
 */
package it.syreren.android.smychat

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import it.syreren.android.smychat.dataManager.DataManager
import it.syreren.android.smychat.soundManager.AudioRecorder
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class AudioMessagesTest {
    /**
     * 3000 bytes of the repeating pattern 0, 1, …, 126. The uploaded file is compared with this
     * array both by size and byte for byte.
     */
    private val voice = ByteArray(3000) { (it % 127).toByte() }
    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    @Test
    fun recordedAudioReachesTheOtherUser() {
        AppHost().use { host ->
            val players = ArrayList<ShadowMediaPlayer>()
            // Every player the app creates, including the ones for the start and stop sounds, is
            // collected, so the last check can require that all of them were released.
            ShadowMediaPlayer.setCreateListener { _, player -> players.add(player) }
            // This replaces the 300 ms length set in AppHost's init, so the recording reads as
            // 4000 ms: mediaDuration 4.0 and the label "0:04".
            ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(4000, 0) }
            // A short sound may already have finished when this is checked, so PLAYBACK_COMPLETED
            // counts as well as STARTED.
            val played = { sound: Int -> players.any { it.sourceResId == sound && it.state in listOf(ShadowMediaPlayer.State.STARTED, ShadowMediaPlayer.State.PLAYBACK_COMPLETED) } }
            val chat = host.openChat("MROSSI", "MARIO1", "Produzione")
            val laura = Peer(host, "LBIANCHI", "LAURA1")
            val view = chat.requireView()
            val record = view.findViewById<Button>(R.id.btnRecord)
            // The server's message count for g2 before recording, used to prove that cancelling
            // sends nothing.
            val before = host.server.getMessages("g2").size

            // The first tap asks for the microphone; recording shows the time and the meter
            record.performClick()
            val request = shadowOf(chat.requireActivity()).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
            shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
            // Granting the permission does not answer the pending request by itself, so the result
            // is handed to the activity as the system would hand it, and recording starts.
            chat.requireActivity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
            // 1100 ms passes a whole second, so the elapsed-time label reads "0:01".
            host.advance(1100)
            assertTrue(played(R.raw.start_recording))
            assertEquals(host.app.getString(R.string.fa_stop_solid), record.text)
            assertEquals("0:01", text(view, R.id.lblRecordingTime))
            assertTrue(view.findViewById<View>(R.id.progressRecorderMeter).isShown)

            // Cancel drops the recording
            view.findViewById<View>(R.id.btnCancelRecord).performClick()
            host.advance(500)
            assertEquals(host.app.getString(R.string.fa_microphone_solid), record.text)
            assertFalse(view.findViewById<View>(R.id.lblRecordingTime).isShown)
            assertEquals(before, host.server.getMessages("g2").size)

            // Stop sends it; the device's microphone has written it where the recorder was told to
            record.performClick()
            host.advance(500)
            // The singleton's private recorder field is read by reflection, so renaming that field
            // breaks this test.
            val recorder = AudioRecorder::class.java.getDeclaredField("recorder").apply { isAccessible = true }.get(AudioRecorder.sharedInstance) as MediaRecorder
            // Writing the voice bytes at the recorder's output path plays the microphone's part,
            // so the upload has a known size and content.
            File(shadowOf(recorder).outputPath).writeBytes(voice)
            record.performClick()
            assertTrue(played(R.raw.stop_recording))
            // Waits on the peer's socket for the first chat message with messageType 4, the same
            // type the other tests send audio with.
            val message = laura.await(10) { it.getJSONObject("AuxData").getJSONObject("chatMessage").getInt("messageType") == 4 }
                .getJSONObject("AuxData").getJSONObject("chatMessage").getJSONObject("media")
            assertEquals(3, message.getInt("mediaType"))
            assertEquals(voice.size, message.getInt("mediaFileSize"))
            assertEquals(4.0, message.getDouble("mediaDuration"), 0.0)
            // The stored file is downloaded from mediaUrl, which shows that the server holds
            // exactly the recorded bytes.
            assertArrayEquals(voice, URL(message.getString("mediaUrl")).readBytes())
            host.waitUntil("the ack") { text(chat.lastRow(), R.id.lblMediaStatus) == host.app.getString(R.string.fa_check_solid) }
            assertEquals("0:04", text(chat.lastRow(), R.id.lblAudioDuration))
            // Its sounds, once played, and the player that read its length are freed
            host.advance(4_000)
            assertTrue(players.all { it.state == ShadowMediaPlayer.State.END })
            laura.close()
        }
    }

    @Test
    fun audioFromAnotherUserPlaysWithItsSliderAndIsMarkedPlayed() {
        AppHost().use { host ->
            val players = ArrayList<ShadowMediaPlayer>()
            ShadowMediaPlayer.setCreateListener { _, player -> players.add(player) }
            ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(4000, 0) }
            val chat = host.openChat("MROSSI", "MARIO1", "Produzione")
            val laura = Peer(host, "LBIANCHI", "LAURA1")
            // mediaDuration 4.5 is shown as "0:04" because only whole seconds are displayed. The
            // returned id is used to look up the stored message afterwards.
            val id = laura.sendMedia("g2", 4, JSONObject().put("mediaType", 3).put("mediaFileName", "nota").put("mediaExtension", "m4a").put("mediaDuration", 4.5), voice)
            host.waitUntil("the audio message") { chat.lastRow().findViewById<View>(R.id.audioView)?.isShown == true }
            val row = chat.lastRow()
            val play = row.findViewById<Button>(R.id.btnPlay)
            val slider = row.findViewById<SeekBar>(R.id.sldAudio)
            val color = { colorId: Int -> ContextCompat.getColorStateList(host.app, colorId) }
            assertEquals("0:04", text(row, R.id.lblAudioDuration))
            // The cyan tint marks audio that has not been played yet.
            assertEquals(color(R.color.cyan), play.backgroundTintList)

            // Play downloads it, then plays it with the slider and the current time
            play.performClick()
            host.waitUntil("playing") { play.text == host.app.getString(R.string.fa_pause_solid) }
            host.waitUntil("a second played") { text(row, R.id.lblAudioCurrentTime) == "0:01" }
            // The slider runs from 0 to 100 across the length: 1000 of 4000 ms is 25. The range
            // leaves slack for timing.
            assertTrue(slider.progress in 20..40)
            // The played flag is set only once playback reaches the end, not when it starts.
            assertFalse(DataManager.getChatMessage(id)!!.audioPlayed)

            // Dragging the slider seeks
            slider.progress = 75
            // Setting progress alone does not report a user drag, so the listener is called with
            // fromUser true, as a drag would do. 75 of 4000 ms is 3000 ms, which reads "0:03".
            shadowOf(slider).onSeekBarChangeListener.onProgressChanged(slider, 75, true)
            host.waitUntil("the seek") { text(row, R.id.lblAudioCurrentTime) == "0:03" }
            // Playback keeps running after the seek, so the progress can only be at or past 75.
            assertTrue(slider.progress >= 75)

            // Played to its end, it is marked played
            host.waitUntil("the end") { play.text == host.app.getString(R.string.fa_play_solid) }
            assertTrue(DataManager.getChatMessage(id)!!.audioPlayed)
            assertEquals(color(R.color.gray), play.backgroundTintList)

            // Leaving the app stops the audio and frees its player
            host.home()
            // The audio's player is the latest one with no raw resource (sourceResId 0), which
            // tells it apart from the sound effects.
            assertEquals(ShadowMediaPlayer.State.END, players.last { it.sourceResId == 0 }.state)
            laura.close()
        }
    }

    @Test
    fun aRowShowingAnotherAudioStartsItsSliderAtTheBeginning() {
        AppHost().use { host ->
            val chat = host.openChat("MROSSI", "MARIO1", "Produzione")
            Peer(host, "LBIANCHI", "LAURA1").use { laura ->
                val note = { name: String -> laura.sendMedia("g2", 4, JSONObject().put("mediaType", 3).put("mediaFileName", name).put("mediaExtension", "m4a").put("mediaDuration", 8.0), voice) }
                note("prima")
                host.waitUntil("the audio message") { chat.lastRow().findViewById<View>(R.id.audioView)?.isShown == true }
                val row = chat.lastRow()
                val slider = row.findViewById<SeekBar>(R.id.sldAudio)
                slider.progress = 50
                shadowOf(slider).onSeekBarChangeListener.onProgressChanged(slider, 50, true)
                // Half of the 8-second duration carried by the message gives "0:04".
                assertEquals("0:04", text(row, R.id.lblAudioCurrentTime))

                // The list hands the row to the next audio message, as when scrolling
                val count = chat.list.adapter.count
                note("seconda")
                host.waitUntil("the second audio message") { chat.list.adapter.count == count + 1 }
                // Passing the old row as convertView makes the adapter reuse it for the newer
                // message, as a scrolling list does.
                chat.list.adapter.getView(chat.list.adapter.count - 1, row, chat.list)
                // The slider's earlier position of 50 must not carry over to the message the row
                // now shows.
                assertEquals(0, slider.progress)
                assertEquals("0:00", text(row, R.id.lblAudioCurrentTime))
            }
        }
    }
}
