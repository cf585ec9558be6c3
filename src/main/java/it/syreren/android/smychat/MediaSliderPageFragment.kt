/*
 * Shows the media of one chat message as a slider page and lets the user open or share that file.
 * The message is read from the fragment arguments in onCreate, and the views are bound in
 * onCreateView. setupFragment then calls refreshData, which shows either the image or the video
 * layout. Between onStart and onStop the page listens on the default EventBus: a matching appear
 * event attaches a video controller, and a disappear event pauses the video. The menu actions wrap
 * the media file in a FileProvider URI and pass it to a system chooser.
 */
package it.syreren.android.smychat

import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.MediaController
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.privezo.alto.AltoFragment
import com.privezo.alto.AltoVideoView
import com.privezo.alto.TouchImageView
import com.squareup.picasso.Picasso

import it.syreren.android.smychat.media.FileUtils
import it.syreren.android.smychat.syreren.ChatMessage
import it.syreren.android.smychat.syreren.Media

import java.io.File

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MediaSliderPageFragment : AltoFragment() {
    private lateinit var rootView: View
    private lateinit var activityIndicator: ProgressBar
    private lateinit var imgMedia: TouchImageView
    private lateinit var videoView: AltoVideoView
    private lateinit var lblVideoDuration: TextView
    /**
     * Assigned only for video pages, either in the size-change callback or on a matching appear
     * event; reading it before either has run throws UninitializedPropertyAccessException.
     */
    private lateinit var mediaController: MediaController
    /**
     * The fragment must be created with a ChatMessage under the key "currentChatMessage"; if it is
     * missing, the non-null cast in onCreate throws.
     */
    private lateinit var currentChatMessage: ChatMessage

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        currentChatMessage = arguments?.getSerializable("currentChatMessage") as ChatMessage
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.fragment_media_slider_page, null)
        activityIndicator = rootView.findViewById(R.id.activityIndicator)
        imgMedia = rootView.findViewById(R.id.imgMedia)
        videoView = rootView.findViewById(R.id.videoView)
        lblVideoDuration = rootView.findViewById(R.id.lblVideoDuration)
        return rootView
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Clearing first drops any items already in the menu, so only this page's open and save
        // actions appear.
        menu.clear()
        inflater.inflate(R.menu.media_slider_page_fragment_right_menu, menu)

        val openMediaMenuIcon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_file)
        // SRC_IN paints the icon's opaque pixels white and keeps its transparent outline.
        openMediaMenuIcon?.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        menu.findItem(R.id.action_open_media).icon = openMediaMenuIcon

        val saveMediaMenuIcon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_save)
        saveMediaMenuIcon?.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        menu.findItem(R.id.action_save_media).icon = saveMediaMenuIcon
    }

    /**
     * Both actions do nothing when the message has no media. The return value always comes from
     * the superclass, so this method never reports the item as handled itself.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_open_media -> {
                val media = currentChatMessage.media
                if (media != null)
                    openMedia(media)
            }
            R.id.action_save_media -> {
                val media = currentChatMessage.media
                if (media != null)
                    saveMedia(media)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun setupFragment(savedInstanceState: Bundle?) {
        refreshData()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    /**
     * Events are delivered only between onStart and onStop, so a stopped page ignores appear and
     * disappear events.
     */
    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    private fun refreshData() {
        // A message without media leaves the inflated views untouched, including the progress
        // indicator.
        val media = currentChatMessage.media ?: return

        activityIndicator.visibility = View.GONE

        if (media.mediaType == Media.MediaType.Image) {
            imgMedia.visibility = View.VISIBLE
            videoView.visibility = View.GONE
            lblVideoDuration.visibility = View.GONE

            // The image is loaded from a file URI built from the media path, and the placeholder
            // shows until Picasso finishes decoding.
            val imgUri = Uri.fromFile(File(media.mediaFilePath()))
            Picasso.get().load(imgUri)
                    .placeholder(R.drawable.picture_placeholder)
                    .into(imgMedia)
        } else if (media.mediaType == Media.MediaType.Video) {
            imgMedia.visibility = View.GONE
            videoView.visibility = View.VISIBLE
            lblVideoDuration.visibility = View.VISIBLE
            lblVideoDuration.text = media.formattedDuration

            val videoUri = Uri.parse(media.mediaFilePath())
            videoView.setVideoURI(videoUri)
            // The controller is created only after the player is prepared and reports a video
            // size. Each later size change builds and anchors a new controller.
            videoView.setOnPreparedListener { mediaPlayer ->
                mediaPlayer.setOnVideoSizeChangedListener { mp, width, height ->
                    mediaController = MediaController(context)
                    videoView.setMediaController(mediaController)
                    mediaController.setAnchorView(videoView)
                    mediaController.visibility = View.VISIBLE
                }
            }
            // Playback is positioned 100 ms into the video before the user presses play.
            videoView.seekTo(100)
            // The duration label is hidden while the video plays and shown again on pause, so it
            // never overlaps the running video.
            videoView.setListener(object : AltoVideoView.AltoVideoViewListener {
                override fun onPlay() {
                    lblVideoDuration.visibility = View.GONE
                }

                override fun onPause() {
                    lblVideoDuration.visibility = View.VISIBLE
                }
            })
        }
    }

    /**
     * Every started page receives this event; only a video page whose file name matches the event
     * attaches a controller. Image pages ignore it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: OnPageAppearEvent) {
        if (currentChatMessage.media?.mediaType == Media.MediaType.Video) {
            if (currentChatMessage.media?.mediaFileName == event.mediaFileName) {
                mediaController = MediaController(context)
                videoView.setMediaController(mediaController)
                mediaController.setAnchorView(videoView)
                mediaController.visibility = View.VISIBLE
            }
        }
    }

    /**
     * The event carries no file name, so every started video page pauses and detaches its
     * controller, not just the page that is leaving.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: OnPageDidDisappearEvent) {
        if (currentChatMessage.media?.mediaType == Media.MediaType.Video) {
            videoView.pause()
            videoView.setMediaController(null)
        }
    }

    class OnPageAppearEvent(var mediaFileName: String)
    class OnPageDidDisappearEvent

    private fun openMedia(media: Media) {
        val intent = Intent(Intent.ACTION_VIEW)
        // The URI uses the authority from the file_provider_auth string. The read grant lets the
        // chosen app open the file. The !! operators throw if the fragment is detached.
        val mediaUri = FileProvider.getUriForFile(activity!!, context!!.getString(R.string.file_provider_auth), File(media.mediaFilePath()))
        intent.data = mediaUri
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        startActivity(Intent.createChooser(intent, getString(R.string.fa_id_badge)))
    }

    private fun saveMedia(media: Media) {
        val shareIntent = Intent(Intent.ACTION_SEND)
        val mediaUri = FileProvider.getUriForFile(activity!!, context!!.getString(R.string.file_provider_auth), File(media.mediaFilePath()))
        shareIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        // The MIME type is derived from the content URI so the chooser can list only apps that
        // accept that kind of file.
        shareIntent.type = FileUtils.getMimeType(applicationContext!!, mediaUri)
        shareIntent.putExtra(Intent.EXTRA_STREAM, mediaUri)
        startActivity(Intent.createChooser(shareIntent, getString(R.string.fa_id_badge)))
    }

    override fun shouldBack(): Boolean {
        return true
    }
}
