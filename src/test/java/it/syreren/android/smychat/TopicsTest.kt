/*
 * Tests the topic picker of a group chat. A helper opens it from the chat's topic button and reads
 * the topic rows from its list, another taps a row by its text, and a third presses a dialog
 * button. Messages are written in the chat while a second signed-in peer waits for them, so the
 * topic type and topic each message carries can be compared as one "type:topic" string. The tests
 * cover choosing a topic, asking for a new ticket on a machine, the filter cycle and search,
 * clearing the topic, server failures, and recreating the activity with a filter set.
 */
package it.syreren.android.smychat

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The topics of a group chat (TopicsFragment). */
@RunWith(RobolectricTestRunner::class)
class TopicsTest {
    /**
     * These are all topics of the test group, in the order the unfiltered list shows them; the
     * filter cycle ends back on this same list.
     */
    private val all = listOf("Generale", "Nastro N-15", "Pressa P-200", "Pressa P-200 #1")

    /** Each shown topic row's text. */
    private fun TopicsFragment.topics() = list.let { l -> (0 until l.childCount).mapNotNull { l.getChildAt(it).findViewById<TextView>(R.id.lblTopic)?.text?.toString() } }

    private fun current(chat: ChatFragment) = chat.requireView().findViewById<TextView>(R.id.lblCurrentTopic).text.toString()

    /** Taps the chat's topic button; the topics screen once its list shows. */
    private fun openTopics(host: AppHost, chat: ChatFragment): TopicsFragment {
        host.advance(1000) // a moment after the last screen change
        chat.requireView().findViewById<View>(R.id.btnTopic).performClick()
        host.pump()
        // Once the click's transaction is pumped, the topics fragment replaces the chat as the
        // activity's shown fragment, and the cast relies on that.
        val topics = (chat.requireActivity() as MainActivity).shown as TopicsFragment
        // The list fills after its data arrives, so the helper returns only once at least one row
        // is present.
        host.waitUntil("the topics") { topics.topics().isNotEmpty() }
        return topics
    }

    private fun TopicsFragment.choose(host: AppHost, topic: String) {
        val i = topics().indexOf(topic)
        // The child index serves as the adapter position and id, which holds while the list shows
        // its first row at the top.
        list.performItemClick(list.getChildAt(i), i, i.toLong())
        host.pump()
    }

    private fun answer(host: AppHost, button: Int) {
        (host.dialog as AlertDialog).getButton(button).performClick()
        host.pump()
    }

    /** Mario writes [text]; the topic the other members receive with it ("type:topic"). */
    private fun sentTopic(chat: ChatFragment, laura: Peer, text: String): String {
        chat.write(text)
        // The peer skips frames until the chatMessage with exactly this text arrives. The two
        // fields are then joined with opt, so a message without them reads "null:null".
        val message = laura.await(10) { it.getJSONObject("AuxData").getJSONObject("chatMessage").optString("message") == text }
            .getJSONObject("AuxData").getJSONObject("chatMessage")
        return "${message.opt("topicType")}:${message.opt("topic")}"
    }

    @Test
    fun aChosenTopicAndANewTicketGoWithTheMessages() {
        AppHost().use { host ->
            Peer(host, "LBIANCHI", "LAURA1").use { laura ->
                val chat = host.openChat("MROSSI", "MARIO1", "Assistenza Pressa P-200")
                // The chat opens on the group's last topic, and waiting for it means the chat has
                // loaded before the topics are opened.
                host.waitUntil("the last topic") { current(chat) == "Pressa P-200 #1" }

                openTopics(host, chat).apply { assertEquals(all, topics()) }.choose(host, "Generale")
                // Choosing a plain topic closes the picker, so the chat is shown again with the
                // new label, and the next message carries type 0.
                assertEquals(chat, (chat.requireActivity() as MainActivity).shown)
                assertEquals("Generale", current(chat))
                assertEquals("0:Generale", sentTopic(chat, laura, "Buongiorno a tutti"))

                // A machine asks for a new ticket; the server's ticket becomes the current topic
                openTopics(host, chat).choose(host, "Pressa P-200")
                // Choosing a machine asks before creating a ticket. Yes makes the server open
                // ticket #2, which becomes the current topic and goes out with type 2.
                assertEquals(host.app.getString(R.string.do_you_want_create_ticket), host.dialogMessage)
                answer(host, DialogInterface.BUTTON_POSITIVE)
                host.waitUntil("the new ticket") { current(chat) == "Pressa P-200 #2" }
                assertEquals("2:Pressa P-200 #2", sentTopic(chat, laura, "Apro un ticket"))
            }
        }
    }

    @Test
    fun filterAndSearchNarrowTheTopics() {
        AppHost().use { host ->
            val topics = openTopics(host, host.openChat("MROSSI", "MARIO1", "Assistenza Pressa P-200"))
            val count = { topics.requireView().findViewById<TextView>(R.id.lblTopicsCount).text.toString() }
            val filter = { topics.requireView().findViewById<TextView>(R.id.lblFilterType).text.toString() }
            // Unfiltered, the count label reads 4 and the filter label shows the all-tags icon
            // string.
            assertEquals("4", count())
            assertEquals(host.app.getString(R.string.fa_tags_solid), filter())

            // The filter action goes through misc, machine, ticket and back to all
            val shown = (1..4).map {
                // Each tap waits until the filter label changes. At every step the count label
                // must equal the number of rows shown.
                val before = filter()
                host.tapMenu(R.id.action_filter_topics)
                host.waitUntil("the filtered topics") { filter() != before }
                assertEquals(topics.topics().size.toString(), count())
                filter() to topics.topics()
            }
            // The misc filter keeps only the plain topic, machine keeps both machines, and ticket
            // keeps only the existing ticket.
            assertEquals(listOf(
                host.app.getString(R.string.fa_tag_solid) to listOf("Generale"),
                host.app.getString(R.string.fa_cog_solid) to listOf("Nastro N-15", "Pressa P-200"),
                host.app.getString(R.string.fa_ticket_alt_solid) to listOf("Pressa P-200 #1"),
                host.app.getString(R.string.fa_tags_solid) to all), shown)

            // The query is set without submitting. The lower-case "pressa" still matches both
            // capitalised topics, so the search ignores case.
            topics.requireView().findViewById<SearchView>(R.id.searchView).setQuery("pressa", false)
            host.waitUntil("the search") { topics.topics() == listOf("Pressa P-200", "Pressa P-200 #1") }
        }
    }

    @Test
    fun noTopicClearsItAndAMachineWithoutTicketIsChosenAsItIs() {
        AppHost().use { host ->
            Peer(host, "LBIANCHI", "LAURA1").use { laura ->
                val chat = host.openChat("MROSSI", "MARIO1", "Assistenza Pressa P-200")
                host.waitUntil("the last topic") { current(chat) == "Pressa P-200 #1" }
                openTopics(host, chat)
                (chat.requireActivity() as MainActivity).clickMenu(R.id.action_no_topic)
                host.pump()
                assertEquals(host.app.getString(R.string.no_current_topic), current(chat))
                assertEquals("null:null", sentTopic(chat, laura, "Senza argomento"))

                openTopics(host, chat).choose(host, "Nastro N-15")
                // Declining the ticket prompt keeps the machine itself as the topic. The server
                // still lists 4 topics for the group, so no ticket was added.
                answer(host, DialogInterface.BUTTON_NEGATIVE)
                assertEquals("Nastro N-15", current(chat))
                assertEquals(4, laura.call("/getChatGroupTopics", JSONObject().put("groupId", "g1")).getJSONArray("auxObject").length())
            }
        }
    }

    @Test
    fun serverFailuresSayWhy() {
        AppHost().use { host ->
            val chat = host.openChat("MROSSI", "MARIO1", "Assistenza Pressa P-200")
            val topics = openTopics(host, chat)
            host.webServiceFailing {
                topics.choose(host, "Pressa P-200")
                answer(host, DialogInterface.BUTTON_POSITIVE)
                // With the web service failing, the ticket request shows its error, and the topics
                // screen stays the shown fragment instead of returning to the chat.
                host.waitUntil("the ticket error") { host.dialogMessage == host.app.getString(R.string.error_creating_ticket) }
                assertEquals(topics, (chat.requireActivity() as MainActivity).shown)

                host.dialog!!.dismiss()
                (chat.requireActivity() as MainActivity).onBackPressed()
                host.advance(1000)
                chat.requireView().findViewById<View>(R.id.btnTopic).performClick()
                host.waitUntil("the topics error") { ShadowToast.getTextOfLatestToast() == host.app.getString(R.string.error_retrieving_data) }
            }
        }
    }

    @Test
    fun aRecreatedScreenShowsItsFilteredTopicsAndOpensATicket() {
        AppHost().use { host ->
            val chat = host.openChat("MROSSI", "MARIO1", "Assistenza Pressa P-200")
            openTopics(host, chat)
            // Two filter taps move from all to misc to machine, and that filter must survive
            // recreate().
            host.tapMenu(R.id.action_filter_topics)
            host.tapMenu(R.id.action_filter_topics)
            host.top!!.recreate()
            host.pump()
            val main = host.top as MainActivity
            // The recreated activity has new fragment instances, so the topics screen is taken
            // again from its shown fragment.
            val topics = main.shown as TopicsFragment
            host.waitUntil("the machines") { topics.topics() == listOf("Nastro N-15", "Pressa P-200") }
            // The restored screen shows both the filtered rows and the matching count of 2.
            assertEquals("2", topics.requireView().findViewById<TextView>(R.id.lblTopicsCount).text.toString())

            topics.choose(host, "Pressa P-200")
            answer(host, DialogInterface.BUTTON_POSITIVE)
            // The chat fragment is looked up again by its tag, because the chat obtained before
            // recreate() belongs to the old activity.
            host.waitUntil("the new ticket") { current(main.supportFragmentManager.findFragmentByTag("chatFragment") as ChatFragment) == "Pressa P-200 #2" }
        }
    }
}
