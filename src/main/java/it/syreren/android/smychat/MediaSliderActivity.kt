/*
 * Shows a chat group's messages with browsable media as swipeable full-screen pages, with a row of
 * dots under them that marks the current page. onCreate reads the group and a message id from the
 * intent. setupView then wires a ViewPager to an inner FragmentStatePagerAdapter, and loadData
 * fills the shared currentChatMessages list that the adapter, the dots and the page listener all
 * read. On each page change the index is stored, the dots are redrawn and two EventBus events are
 * posted for the pages. currentIndex is saved in the instance state, so a recreated activity
 * returns to the same page.
 */
package it.syreren.android.smychat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.privezo.alto.AltoAppCompactActivity
import it.syreren.android.smychat.dataManager.DataManager
import it.syreren.android.smychat.syreren.ChatGroup
import it.syreren.android.smychat.syreren.ChatMessage
import org.greenrobot.eventbus.EventBus

class MediaSliderActivity : AltoAppCompactActivity() {
    lateinit var currentChatGroup: ChatGroup
    lateinit var currentMessageId: String
    lateinit var viewPager: ViewPager
    private lateinit var pageAdapter: ScreenSlidePagerAdapter
    private var currentChatMessages: List<ChatMessage> = ArrayList()
    private var currentIndex: Int = 0

    lateinit var activityIndicator: ProgressBar
    lateinit var imgDots: ImageView


    override fun onCreate(savedInstanceState: Bundle?) {
        // On this early-return path no layout is set and none of the lateinit fields below are
        // assigned.
        if (this.checkIfAndroidKilledMyApp()) {
            // The app was killed by the system: start without the saved state
            super.onCreate(null)
            AppDelegate.getInstance().init(applicationContext)
            return
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_media_slider)
        currentChatGroup = intent.getSerializableExtra("currentChatGroup") as ChatGroup
        currentMessageId = intent.getStringExtra("currentMessageId") ?: ""

        this.backWithoutAsk = true
        setupView(savedInstanceState)
    }

    override fun onCreateView(name: String, context: Context, attrs: AttributeSet): View? {
        return super.onCreateView(name, context, attrs)
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    private fun setupView(savedInstanceState: Bundle?) {
        viewPager = findViewById(R.id.viewPager)
        imgDots = findViewById(R.id.imgDots)
        activityIndicator = findViewById(R.id.activityIndicator)

        // Attach the pager adapter to the ViewPager.
        val fragmentManager = supportFragmentManager
        pageAdapter = ScreenSlidePagerAdapter(fragmentManager)
        viewPager.adapter = pageAdapter
        // Here the message list is still empty and currentIndex is at its initial or unrestored
        // value; loadData sets the pager position again once the messages are loaded.
        viewPager.setCurrentItem(currentIndex)
        viewPager.addOnPageChangeListener((object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                currentIndex = position
                refreshDots()
                // The disappear event is posted before the appear event, which carries the new
                // page's media file name, or an empty string when the message has no media.
                EventBus.getDefault().post(MediaSliderPageFragment.OnPageDidDisappearEvent())
                val currentMedia = currentChatMessages[position].media
                EventBus.getDefault().post(MediaSliderPageFragment.OnPageAppearEvent(currentMedia?.mediaFileName ?: ""))
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        }))

        // The index must be restored before loadData, because loadData(false) keeps whatever
        // currentIndex holds.
        if (savedInstanceState != null) {
            currentIndex = savedInstanceState.getInt("currentIndex")
        }

        // The message id from the intent is used only on a fresh start, not after recreation.
        loadData(savedInstanceState == null)
        refreshDots()

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("currentIndex", currentIndex)
    }

    private fun loadData(openCurrentMessage: Boolean) {
        currentChatMessages = DataManager.getChatMessagesWithBrowsableMedias(currentChatGroup.groupId)
        // A fresh start opens the intent's message, or the first page when no message matches
        // currentMessageId; a recreated slider keeps its restored index.
        if (openCurrentMessage) {
            // indexOfFirst gives -1 when nothing matches, and coerceAtLeast turns that into page
            // 0. Example: for ids a, b, c and currentMessageId b, the result is 1.
            currentIndex = currentChatMessages.indexOfFirst { it.messageId == currentMessageId }.coerceAtLeast(0)
        }
        viewPager.setCurrentItem(currentIndex)
        refreshDots()
        // This tells the pager that getCount has changed from the empty list it saw when the
        // adapter was attached.
        pageAdapter.notifyDataSetChanged()
    }

    private fun refreshDots() {
        imgDots.setImageBitmap(getDotsBitmap(currentIndex, currentChatMessages.size))
    }

    /**
     * Returns null for zero pages, which clears the dots image. The bitmap is pagesCount dots
     * wide, all sized from the unselected drawable. Example: with a 24 px dot and 5 pages it is
     * 120 by 24 px, and dot 2 spans x 48 to 72.
     */
    private fun getDotsBitmap(currentPage: Int, pagesCount: Int): Bitmap? {
        if (pagesCount == 0) return null

        val selectedDot = resources.getDrawable(R.drawable.ic_dot_selected_24dp)
        val unselectedDot = resources.getDrawable(R.drawable.ic_dot_unselected_24dp)

        val width = unselectedDot.intrinsicWidth
        val height = unselectedDot.intrinsicHeight

        val bitmap = Bitmap.createBitmap(width * pagesCount, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        for (index in 0 until pagesCount) {
            val dot = if (currentPage == index) selectedDot else unselectedDot
            dot.setBounds(index * width, 0, width * index + width, height)
            dot.draw(canvas)
        }

        return bitmap
    }

    /**
     * A simple pager adapter that represents MediaSliderPageFragment objects, in
     * sequence.
     */
    private inner class ScreenSlidePagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        /**
         * Each call builds a new fragment that gets its message as a serializable argument.
         * position indexes the shared list, so it must stay below getCount.
         */
        override fun getItem(position: Int): Fragment {
            val currentChatMessage = currentChatMessages[position]
            val fragment = MediaSliderPageFragment()
            val args = Bundle()
            args.putSerializable("currentChatMessage", currentChatMessage)
            fragment.arguments = args
            return fragment
        }

        override fun getCount(): Int {
            return currentChatMessages.size
        }
    }

    override fun onBackPressed() {
        viewPager.adapter = null
        super.onBackPressed()
    }
}//class
