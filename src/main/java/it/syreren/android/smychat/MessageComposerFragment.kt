/*
 * Shows a preview of one picked media file in a WebView, with an editable caption, before it goes
 * into a chat. The media, caption and chat group are assigned from outside, or restored from the
 * saved bundle in setupFragment. loadData then fills the labels, caption and preview from them.
 * The send button only posts a DidPickMediaEvent on the default EventBus, and the toolbar action
 * hands the same file to an external viewer.
 */
package it.syreren.android.smychat

import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.privezo.alto.AltoFragment

import it.syreren.android.smychat.media.PickedMedia
import it.syreren.android.smychat.syreren.ChatGroup
import it.syreren.android.smychat.syreren.Media

import java.io.File

import org.greenrobot.eventbus.EventBus

class MessageComposerFragment : AltoFragment() {

    private lateinit var rootView : View
    private lateinit var txtMessage : EditText
    private lateinit var btnSendMessage : Button
    private lateinit var lblFileName : TextView
    private lateinit var lblFileSize : TextView
    private lateinit var lblPreviewNotAvailable: TextView
    private lateinit var webView : WebView
    /**
     * These lateinit values must be assigned before setupFragment and before any state save,
     * because loadData and onSaveInstanceState read them and throw if they are unset.
     */
    lateinit var currentChatGroup : ChatGroup
    lateinit var currentText : String
    lateinit var currentMedia : PickedMedia

    /**
     * The send button always passes a non-null caption, which is empty when nothing was typed.
     */
    class DidPickMediaEvent (var media : PickedMedia, var text : String?)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        rootView = inflater.inflate(R.layout.fragment_message_composer, null)
        lblFileName = rootView.findViewById(R.id.lblFileName)
        lblFileSize = rootView.findViewById(R.id.lblFileSize)
        lblPreviewNotAvailable = rootView.findViewById(R.id.lblPreviewNotAvailable)
        webView = rootView.findViewById<WebView>(R.id.webView)
        webView.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.white))
        // A scale of 30 means 30 percent, so with the wide viewport a large image starts zoomed
        // out.
        webView.setInitialScale(30)
        val webSettings = webView.settings
        webSettings.useWideViewPort = true
        webSettings.builtInZoomControls = true
        webSettings.allowFileAccess = true
        webSettings.allowContentAccess = true
        webSettings.mediaPlaybackRequiresUserGesture = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // The fallback label stays visible until the WebView reports a finished load, and
                // nothing shows it again afterwards.
                lblPreviewNotAvailable.visibility = View.GONE
            }
        }

        txtMessage = rootView.findViewById(R.id.txtMessage)
        btnSendMessage = rootView.findViewById(R.id.btnSendMessage)
        btnSendMessage.setOnClickListener {
            // The caption is read from the text field at click time, not from currentText.
            EventBus.getDefault().post(DidPickMediaEvent(currentMedia, txtMessage.text.toString()))
        }

        return rootView
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Clearing first removes menu items added by the activity or other fragments, so only this
        // fragment's items remain.
        menu.clear()
        inflater.inflate(R.menu.message_composer_fragment_right_menu, menu)
        val icon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_file)
        icon?.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        menu.findItem(R.id.action_open_media).icon = icon
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_open_media -> {
                openMedia()
            }
        }
        // Every item, including the handled one, falls through to the base class, which decides
        // the returned value.
        return super.onOptionsItemSelected(item)
    }

    override fun setupFragment(savedInstanceState: Bundle?) {

        if (savedInstanceState != null) {
            // get() plus a cast throws if a key is missing or holds another type;
            // onSaveInstanceState writes all three keys.
            currentChatGroup  = savedInstanceState.get("currentChatGroup") as ChatGroup
            currentText  = savedInstanceState.get("currentText") as String
            currentMedia  = savedInstanceState.get("currentMedia") as PickedMedia
        }
        loadData()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable("currentChatGroup", currentChatGroup)
        outState.putSerializable("currentText", currentText)
        outState.putSerializable("currentMedia", currentMedia)
    }

    private fun loadData() {
        // Only Misc files show their name. Images and videos hide it, and any other type leaves
        // the label as the layout set it.
        when(currentMedia.mediaType) {
            Media.MediaType.Image -> {
                lblFileName.visibility = View.GONE
            }
            Media.MediaType.Video -> {
                lblFileName.visibility = View.GONE
            }
            Media.MediaType.Misc -> {
                lblFileName.visibility = View.VISIBLE
                lblFileName.text = currentMedia.mediaFileName
            }
            else -> {}
        }
        lblFileSize.text = currentMedia.formattedSize
        txtMessage.setText(currentText)
        val file = File(currentMedia.mediaFilePath)
        val auth = resources.getString(R.string.file_provider_auth)
        // getUriForFile throws IllegalArgumentException if the path is not under a root configured
        // for this authority.
        val uri = FileProvider.getUriForFile(requireContext(), auth, file)
        webView.loadUrl(uri!!.toString())
    }

    private fun openMedia() {
        val intent = Intent(Intent.ACTION_VIEW)
        val auth = resources.getString(R.string.file_provider_auth)
        val uri = FileProvider.getUriForFile(requireContext(), auth, File(currentMedia.mediaFilePath))
        intent.data = uri
        // The read grant lets the chosen viewer app open the content URI without needing storage
        // access of its own.
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        startActivity(Intent.createChooser(intent, getString(R.string.fa_id_badge)))
    }

    override fun shouldBack(): Boolean {
        return true
    }


}
