package it.syreren.android.smychat.soundManager

import android.content.Context
import android.media.MediaPlayer
import android.media.MediaRecorder
import com.privezo.alto.AltoUtil
import it.syreren.android.smychat.AppDelegate
import java.io.File
import java.util.Date
import java.util.UUID

class AudioRecorder {

    /**
     * 5 * 60 * 1000 = 300000 ms, a five-minute cap passed to setMaxDuration.
     */
    private val AUDIO_MAX_DURATION_MS = 5 * 60 * 1000
    private lateinit var filePath: String
    private var recorder: MediaRecorder? = null
    private var isRecording = false
    private var isCancelled = false
    private var recordStartTime: Date? = null
    private var audioRecorderCompletionBlock: ((filePath: String, elapsedTime: Long)->Unit)? = null
    private var audioRecorderProgressBlock: (()->Unit)? = null

    // Re-schedules itself every 50 ms while recording
    private fun startRefreshTimer() {
        AltoUtil.delayRunnable(Runnable {
            audioRecorderProgressBlock?.invoke()
            if (isRecording) {
                startRefreshTimer()
            }
        }, 50)
    }
    fun record(context: Context, delay: Long,
               completionBlock: ((filePath: String, elapsedTime: Long) -> Unit)?,
               progressBlock: (() -> Unit)?
    ): Boolean {
        var err = false
        isCancelled = false
        audioRecorderCompletionBlock = completionBlock
        audioRecorderProgressBlock = progressBlock

        val id = UUID.randomUUID().toString()
        val path = AppDelegate.getInstance().filesCacheDir
        AltoUtil.createFolder(path)

        filePath = path + File.separator + id + ".m4a"
        recorder = MediaRecorder()
        recorder?.let {
            // MediaRecorder needs this order: audio source, then output format, then encoder and
            // its settings, then prepare.
            it.setAudioSource(MediaRecorder.AudioSource.MIC)
            it.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)

            it.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            it.setAudioSamplingRate(12000)
            it.setAudioChannels(1)

            it.setOutputFile(filePath)
            it.setMaxDuration(AUDIO_MAX_DURATION_MS)

            // Hitting the cap ends recording through stop, so the completion block still gets the
            // file and its duration.
            it.setOnInfoListener { _, what, _ ->
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED){
                    stop(context)
                }
            }
            try {
                it.prepare()
            }
            catch (e: Exception) {
                err = true
                it.release()
                recorder = null
            }
            // The timer and start run only after prepare succeeded. Otherwise the recorder is
            // released, record returns false and nothing records.
            if (!err) {
                startRefreshTimer()
                // The start time is taken just before start, and getCurrentTime measures from it.
                recordStartTime = Date()
                it.start()
                isRecording = true
            }
        }

        return !err
    }

    fun stop(context: Context) {

        // Any exception here is swallowed, and the completion block is then not called. The
        // recorder is still released, so recording ends.
        try {
            recorder?.stop()
            recorder?.release()
            recorder = null
            isRecording = false

            // Duration is read back from the recorded file
            val mp = MediaPlayer()
            mp.setDataSource(filePath)
            mp.prepare()
            val elapsedTime = mp.duration.toLong()
            mp.release()
            audioRecorderCompletionBlock?.invoke(filePath, elapsedTime)
        }
        catch (e: Exception) {
            recorder?.release()
            recorder = null
            isRecording = false
        }
    }

    fun cancel() {
        // Unlike stop, no completion block is called and the recorded file is not removed. A stop
        // right after start throws (no data yet), which cancel ignores.
        isCancelled = true
        try {
            recorder?.stop()
        }
        catch (e: Exception) {
        }
        recorder?.release()
        recorder = null
        isRecording = false
        recordStartTime = null
    }

    fun isRecording(): Boolean {
        return isRecording
    }

    fun getCurrentTime(): Long {
        // This is wall-clock milliseconds since recording began. It is 0 before any recording and
        // after cancel.
        recordStartTime?.let {
            return Date().time - it.time
        }
        return 0
    }

    companion object {
        val sharedInstance = AudioRecorder()
    }
}
