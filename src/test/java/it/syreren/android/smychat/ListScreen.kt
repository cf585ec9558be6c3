package it.syreren.android.smychat

import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayout
import it.syreren.android.smychat.realtime.RealtimeMessage
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.util.UUID

// The main tabs and the chat and contact lists as a user sees and taps them.

/** The main tabs' page of type [T] (GroupsFragment, DirectsFragment, ProfileFragment). */
inline fun <reified T : Fragment> MainActivity.page(): T =
    (supportFragmentManager.findFragmentByTag("mainTabFragment") as MainTabFragment).childFragmentManager.fragments.filterIsInstance<T>().single()

/** The fragment on top of the main container (the main tabs, or a screen pushed over them). */
val MainActivity.shown: Fragment get() = supportFragmentManager.fragments.last()

val MainActivity.barTitle: String get() = supportActionBar!!.title.toString()

fun MainActivity.clickMenu(id: Int) = shadowOf(this).clickMenuItem(id)

fun MainActivity.tapTab(index: Int) = findViewById<TabLayout>(R.id.tabs).getTabAt(index)!!.view.performClick()

fun MainActivity.hasDot(index: Int) =
    findViewById<TabLayout>(R.id.tabs).getTabAt(index)!!.customView!!.findViewById<View>(R.id.dotView).visibility == View.VISIBLE

val Fragment.list: ListView get() = requireView().findViewById(R.id.listView)

/** Each row's name, unread count and last message as shown ("|"-joined; hidden or empty ones left out). */
fun ListView.rows(): List<String> = (0 until childCount).map { i ->
    listOf(R.id.lblGroupName, R.id.lblName, R.id.lblNewMessageCounter, R.id.lblLastMessage)
        .mapNotNull { getChildAt(i).findViewById<TextView>(it)?.takeIf { v -> v.visibility == View.VISIBLE }?.text?.toString() }
        .filter { it.isNotEmpty() }.joinToString("|")
}

/** The position of the shown row whose name is [name], or -1. */
fun ListView.indexOf(name: String) = rows().indexOfFirst { it == name || it.startsWith("$name|") }

/** Taps the row whose name is [name]. */
fun ListView.tap(name: String) {
    val i = indexOf(name)
    performItemClick(getChildAt(i), i, 0)
}

/** The peer writes [text] in the chat [groupId], as the app sends a message. */
fun Peer.sendText(groupId: String, text: String) = send(RealtimeMessage.MessageType.SendChatMessage.value,
    JSONObject().put("messageId", UUID.randomUUID().toString()).put("groupId", groupId).put("message", text))
