/*
 * Plays short, fixed raw-resource sounds for chat events and switches the loudspeaker through the
 * system AudioManager. Each play method builds its own player with MediaPlayer.create, which is
 * already prepared, then starts it and lets it release itself on completion. mediaPlayer keeps
 * only the most recent of these players.
 */
package it.syreren.android.smychat.soundManager

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import it.syreren.android.smychat.R

class SoundManager {

    private var mediaPlayer: MediaPlayer? = null
    private var isLoudSpeaker: Boolean = false

    fun playMessagePush(context: Context?) {
        // Each call replaces mediaPlayer with a new player for one sound, which releases itself
        // when the sound ends. MediaPlayer.create returns null when the resource cannot load, and
        // the !! then throws.
        mediaPlayer = MediaPlayer.create(context, R.raw.notification)
        mediaPlayer!!.setOnCompletionListener { it.release() }
        mediaPlayer!!.start()
    }

    fun playMessageOut(context: Context?) {
        // The same pattern as playMessagePush, with another sound. A call while a sound plays
        // leaves the earlier player running until it ends and releases itself.
        mediaPlayer = MediaPlayer.create(context, R.raw.message_out)
        mediaPlayer!!.setOnCompletionListener { it.release() }
        mediaPlayer!!.start()
    }

    fun playMessageIn(context: Context?) {
        mediaPlayer = MediaPlayer.create(context, R.raw.message_in)
        mediaPlayer!!.setOnCompletionListener { it.release() }
        mediaPlayer!!.start()
    }

    fun playMediaDownloaded(context: Context?) {
        mediaPlayer = MediaPlayer.create(context, R.raw.media)
        mediaPlayer!!.setOnCompletionListener { it.release() }
        mediaPlayer!!.start()
    }

    fun playStartRecording(context: Context?) {
        mediaPlayer = MediaPlayer.create(context, R.raw.start_recording)
        mediaPlayer!!.setOnCompletionListener { it.release() }
        mediaPlayer!!.start()
    }

    fun playStopRecording(context: Context?) {
        mediaPlayer = MediaPlayer.create(context, R.raw.stop_recording)
        mediaPlayer!!.setOnCompletionListener { it.release() }
        mediaPlayer!!.start()
    }

    fun enableLoudspeaker(context: Context, enable: Boolean) {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioManager.let {
            // Turning the loudspeaker on also sets MODE_IN_COMMUNICATION (a VoIP call). Turning it
            // off returns to MODE_NORMAL.
            it.mode = if (enable) AudioManager.MODE_IN_COMMUNICATION else AudioManager.MODE_NORMAL
            it.isSpeakerphoneOn = enable
        }
    }

    fun isLoudspeakerEnabled(context: Context): Boolean {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // This reads the live system setting, so it also shows changes made outside this class.
        return audioManager.isSpeakerphoneOn
    }

    companion object {
        val sharedInstance = SoundManager()
        /**
         * Without JvmName this function would clash on the JVM with the getter generated for
         * sharedInstance. Java code calls it as sharedInstance().
         */
        @JvmName("sharedInstance") fun getSharedInstance() = sharedInstance
    }
}
