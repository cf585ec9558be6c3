/*
 * Exercises the message actions dialog of ChatFragment against the stub server, with a Peer
 * listening on the realtime socket. Each action is a long press on a row, then a tap on one dialog
 * button. Copy, reply, translate, delete and forward are checked on the clipboard, the frames the
 * peer receives, the stored message and the server's list. A read-only member sees only copy and
 * translate. A message not yet sent is deleted on the device without reaching the server. Failing
 * web calls end in error dialogs.
 */
package it.syreren.android.smychat

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.TextView
import it.syreren.android.smychat.dataManager.DataManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The message actions dialog of ChatFragment, and ForwardFragment. */
@RunWith(RobolectricTestRunner::class)
class MessageActionsTest {
    /** Long-presses the shown message [text] and taps [button] of the actions dialog. */
    private fun action(host: AppHost, chat: ChatFragment, text: String, button: Int) {
        // The long press must open the dialog, since host.dialog is forced non-null on the next
        // line.
        chat.longPress(text)
        host.dialog!!.findViewById<View>(button).performClick()
        host.pump()
    }

    @Test
    fun replyCopyTranslateDeleteAndForwardWorkOnRealMessages() {
        AppHost().use { host ->
            Peer(host, "LBIANCHI", "LAURA1").use { laura ->
                val chat = host.openChat("MROSSI", "MARIO1", "Produzione")
                val turno = "Turno di sabato confermato"
                // Waits until the history has loaded the message that the actions below work on.
                host.waitUntil("the history") { turno in chat.rows() }

                action(host, chat, turno, R.id.btnCopy)
                val clipboard = host.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // Copy puts the message text as the first clip item.
                assertEquals(turno, clipboard.primaryClip!!.getItemAt(0).text.toString())

                // Reply: the quote shows, and the sent message carries the quoted one
                action(host, chat, turno, R.id.btnReply)
                val quote = chat.requireView().findViewById<View>(R.id.btnQuoteCancel).parent as View
                assertTrue(quote.isShown)
                assertEquals("Laura Bianchi", quote.findViewById<TextView>(R.id.lblQuoteUsername).text.toString())
                assertEquals(turno, quote.findViewById<TextView>(R.id.lblQuoteMessage).text.toString())
                chat.write("Ci sono")
                // The peer takes the next frame of type 10 whose chatMessage text is "Ci sono",
                // dropping earlier frames, and fails after its timeout.
                val sent = laura.await(10) { it.getJSONObject("AuxData").getJSONObject("chatMessage").optString("message") == "Ci sono" }
                // m6 is the stored id of the quoted message (getChatMessage("m6") reads it below),
                // so the reply points to it through quotedMessageId.
                assertEquals("m6", sent.getJSONObject("AuxData").getJSONObject("chatMessage").getString("quotedMessageId"))
                // Once the reply is no longer pending, the quote bar is hidden and the sent row
                // carries the quoted text.
                host.waitUntil("the reply with its quote") { chat.rows().last() == "Ci sono" && !chat.isPending("Ci sono") }
                assertFalse(quote.isShown)
                assertEquals(turno, chat.row("Ci sono").findViewById<TextView>(R.id.lblQuoteMessage).text.toString())

                // Translate, then back to the original; the choice is stored
                action(host, chat, turno, R.id.btnTranslate)
                host.waitUntil("the translation") { "Shift of saturday confirmed" in chat.rows() }
                // The choice is kept as showTranslatedMessage on the stored message: true after
                // translate, false after show original.
                assertTrue(DataManager.getChatMessage("m6")!!.showTranslatedMessage)
                action(host, chat, "Shift of saturday confirmed", R.id.btnShowOriginal)
                host.waitUntil("the original") { turno in chat.rows() }
                assertFalse(DataManager.getChatMessage("m6")!!.showTranslatedMessage)

                // Delete an own message: it becomes the deleted row, for Laura too
                action(host, chat, "Ci sono", R.id.btnDelete)
                host.waitUntil("the deleted row") { chat.rows().last() == "(deleted)" }
                assertEquals(true, host.server.getMessages("g2").last()["isDeleted"])

                // Forward to the other group: it arrives there, marked forwarded
                host.advance(1000) // a moment after the last screen change
                action(host, chat, turno, R.id.btnForward)
                val main = chat.requireActivity() as MainActivity
                // Forward replaces the chat with a ForwardFragment in the same MainActivity.
                val forward = main.shown as ForwardFragment
                host.waitUntil("the chats to forward to") { forward.list.rows().contains("Assistenza Pressa P-200") }
                forward.list.tap("Assistenza Pressa P-200")
                host.pump()
                main.clickMenu(R.id.action_forward_confirm)
                host.waitUntil("the forward") { ShadowToast.getTextOfLatestToast() == host.app.getString(R.string.message_forwarded) }
                // After confirming and the toast, the chat is shown again.
                assertEquals(chat, main.shown)
                // Back leads to the groups page; opening the target group shows the forwarded
                // message as its last row.
                main.onBackPressed()
                host.advance(1000)
                main.page<GroupsFragment>().list.tap("Assistenza Pressa P-200")
                host.waitUntil("the forwarded message") { (main.shown as? ChatFragment)?.rows()?.lastOrNull() == turno }
                // The lblForwarded label is visible on the forwarded copy.
                assertTrue((main.shown as ChatFragment).row(turno).findViewById<View>(R.id.lblForwarded).isShown)
            }
        }
    }

    @Test
    fun aReadOnlyMemberMayOnlyCopyAndTranslate() {
        AppHost().use { host ->
            val chat = host.openChat("PNERI", "PAOLO1", "Assistenza Pressa P-200")
            host.waitUntil("the history") { "Buongiorno, la pressa si ferma in allarme" in chat.rows() }
            chat.longPress("Buongiorno, la pressa si ferma in allarme")
            // The six buttons are filtered by visibility, so the expected list states both what
            // shows and, by omission, what is hidden.
            val shown = listOf(R.id.btnReply, R.id.btnForward, R.id.btnDelete, R.id.btnCopy, R.id.btnTranslate, R.id.btnShowOriginal)
                .filter { host.dialog!!.findViewById<View>(it).visibility == View.VISIBLE }
            assertEquals(listOf(R.id.btnCopy, R.id.btnTranslate), shown)
        }
    }

    @Test
    fun aMessageNotYetSentIsDeletedOnTheDeviceOnly() {
        AppHost().use { host ->
            val chat = host.openChat("MROSSI", "MARIO1", "Produzione")
            host.waitUntil("the history") { "Turno di sabato confermato" in chat.rows() }
            // Stopping the server takes the app offline, so the message written next stays
            // pending.
            host.server.stop()
            host.waitUntil("offline") { (chat.requireActivity() as MainActivity).offlineBanner.isShown }
            chat.write("Bozza")
            host.pump()
            assertTrue(chat.isPending("Bozza"))
            // The pending message is the last one stored for g2; its id lets the check below show
            // that the record was removed.
            val id = DataManager.getLastChatMessage("g2")!!.messageId
            action(host, chat, "Bozza", R.id.btnDelete)
            assertFalse("Bozza" in chat.rows())
            assertNull(DataManager.getChatMessage(id))

            host.server.restart()
            host.waitUntil("online again") { !(chat.requireActivity() as MainActivity).offlineBanner.isShown }
            host.advance(1000)
            // After reconnecting, the server's g2 still holds one message, so the deleted draft
            // was never sent.
            assertEquals(1, host.server.getMessages("g2").size)
        }
    }

    @Test
    fun failedTranslateAndForwardSayWhy() {
        AppHost().use { host ->
            val chat = host.openChat("MROSSI", "MARIO1", "Produzione")
            val turno = "Turno di sabato confermato"
            host.waitUntil("the history") { turno in chat.rows() }
            // error(id) is true when the shown dialog's message is the string [id].
            val error = { id: Int -> host.dialogMessage == host.app.getString(id) }
            // Inside this block web calls fail, so both translate and the forward confirmation end
            // in error dialogs.
            host.webServiceFailing {
                action(host, chat, turno, R.id.btnTranslate)
                host.waitUntil("the translate error") { error(R.string.error_translating_message) }
                host.dialog!!.dismiss()
                // The failed translate leaves the original text on screen.
                assertTrue(turno in chat.rows())

                host.advance(1000)
                action(host, chat, turno, R.id.btnForward)
                val main = chat.requireActivity() as MainActivity
                val forward = main.shown as ForwardFragment
                host.waitUntil("the chats to forward to") { forward.list.rows().contains("Assistenza Pressa P-200") }
                forward.list.tap("Assistenza Pressa P-200")
                main.clickMenu(R.id.action_forward_confirm)
                host.waitUntil("the forward error") { error(R.string.error_saving_data) }
            }
            // After the failed forward, the server's g1 list holds 5 messages.
            assertEquals(5, host.server.getMessages("g1").size)
        }
    }
}
