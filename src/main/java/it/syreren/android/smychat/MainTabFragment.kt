package it.syreren.android.smychat

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter

import com.privezo.alto.AltoFragment

import it.syreren.android.smychat.databinding.CustomMainTabBarItemBinding
import it.syreren.android.smychat.databinding.FragmentMainTabBinding

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Root screen: one tab per root fragment (groups, directs, profile). Each page sets the action bar
 * title in its onAppear, which is called for the page shown.
 */
class MainTabFragment : AltoFragment() {

    /**
     * Shows or hides the dot of the tab at index (0 groups, 1 directs).
     */
    class BadgeEvent(var index: Int, var hasBadge: Boolean)

    private var b: FragmentMainTabBinding? = null
    private var pagerAdapter: MainTabPagerAdapter? = null

    private val tabIcons = intArrayOf(R.drawable.ic_users, R.drawable.ic_comments, R.drawable.ic_user_cog)
    private val tabTitles = intArrayOf(R.string.groups, R.string.directs, R.string.my_profile)
    private val tabItems = ArrayList<CustomMainTabBarItemBinding>()
    private val badges = BooleanArray(tabTitles.size)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        isRootFragment = true

        // Registered for the whole life of the fragment, so a badge posted before the tabs are
        // shown is kept
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()

        EventBus.getDefault().unregister(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        b = FragmentMainTabBinding.inflate(inflater)
        b!!.activityIndicator.visibility = View.GONE

        pagerAdapter = MainTabPagerAdapter()
        // Every page is kept alive, so the lists keep hearing new messages and posting badges
        b!!.viewpager.offscreenPageLimit = tabTitles.size - 1
        b!!.viewpager.adapter = pagerAdapter
        b!!.tabs.setupWithViewPager(b!!.viewpager)

        tabItems.clear()
        for (i in tabTitles.indices) {
            val tabItem = CustomMainTabBarItemBinding.inflate(inflater)
            tabItem.imgIcon.setImageResource(tabIcons[i])
            tabItem.lblTitle.text = getString(tabTitles[i])
            b!!.tabs.getTabAt(i)?.customView = tabItem.root
            tabItems.add(tabItem)
        }
        refreshBadges()

        return b!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()

        tabItems.clear()
        b = null
    }

    override fun onAppear() {
        super.onAppear()

        pagerAdapter?.currentPage?.onAppear()
    }

    private fun refreshBadges() {
        tabItems.forEachIndexed { index, tabItem ->
            tabItem.dotView.visibility = if (badges[index]) View.VISIBLE else View.INVISIBLE
        }
    }

    //**********************************************
    //region BadgeEvent
    //**********************************************

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: BadgeEvent) {
        badges[event.index] = event.hasBadge
        refreshBadges()
    }

    //endregion

    /**
     * The pages of the tabs. The page shown gets onAppear once it is attached, when it first shows
     * and at each tab change.
     */
    private inner class MainTabPagerAdapter : FragmentStatePagerAdapter(childFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        var currentPage: AltoFragment? = null
            private set
        private var appearedPage: AltoFragment? = null

        override fun getCount(): Int {
            return tabTitles.size
        }

        override fun getItem(position: Int): Fragment {
            return when (position) {
                0 -> GroupsFragment()
                1 -> DirectsFragment()
                else -> ProfileFragment()
            }
        }

        override fun setPrimaryItem(container: ViewGroup, position: Int, `object`: Any) {
            super.setPrimaryItem(container, position, `object`)

            currentPage = `object` as? AltoFragment
        }

        override fun finishUpdate(container: ViewGroup) {
            super.finishUpdate(container)

            val page = currentPage
            if (page != null && page !== appearedPage && page.isAdded) {
                appearedPage = page
                page.onAppear()
            }
        }
    }
}
