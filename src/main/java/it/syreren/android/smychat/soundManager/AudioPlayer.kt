/*
 * Plays one audio file at a time through a single MediaPlayer, shared app-wide through
 * sharedInstance. Callers call prepareToPlay first and then play, pause or stop. progressBlock
 * fires after each state change and every 50 ms during playback. completionBlock fires only when a
 * track plays to its end, since pause and stop remove the completion listener.
 */
package it.syreren.android.smychat.soundManager

import android.media.MediaPlayer
import com.privezo.alto.AltoUtil

class AudioPlayer {

    private var player: MediaPlayer? = null
    var auxInfo: HashMap<String, Any?> = HashMap<String, Any?>()
    var completionBlock: (() -> Unit)? = null
    var progressBlock: (()->Unit)? = null

    // Re-schedules itself every 50 ms while the player is playing
    private fun startRefreshTimer() {
        AltoUtil.delayRunnable(Runnable {
            progressBlock?.invoke()
            if ((player?.isPlaying ?: false)) {
                startRefreshTimer()
            }
        }, 50)
    }

    fun prepareToPlay(filePath: String): Boolean {
        // Any earlier track is stopped and released before a new player replaces it. On failure
        // this returns false, and the new unprepared player stays assigned.
        player?.stop()
        player?.release()
        try {
            player = MediaPlayer()
            player!!.setDataSource(filePath)
            player!!.prepare()
            return true
        }
        catch (e: Exception) {
            return false
        }
    }

    fun play() {
        // The first tick runs 50 ms later, after start() below, so the loop sees a playing player
        // and continues. With no player, progressBlock fires once and the loop ends.
        startRefreshTimer()
        player?.let {
            it.setOnCompletionListener {
                completionBlock?.invoke()
            }
            it.start()
        }

        progressBlock?.invoke()
    }

    fun stop() {
        player?.setOnCompletionListener(null)
        player?.stop()
        player?.release()
        player = null
        progressBlock?.invoke()
    }

    fun pause() {
        player?.setOnCompletionListener(null)
        player?.pause()
        progressBlock?.invoke()
    }

    fun isPlaying(): Boolean {
        return (player?.isPlaying ?: false)
    }

    fun getCurrentTime(): Int {
        // Position is in milliseconds, and it is 0 when no player exists, as after stop.
        return player?.currentPosition ?: 0
    }

    fun setCurrentTime(time: Int) {
        player?.seekTo(time)
    }

    companion object {
        val sharedInstance = AudioPlayer()
    }
}
