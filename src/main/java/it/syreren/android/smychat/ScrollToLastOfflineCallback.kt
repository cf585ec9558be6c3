/*
 * Ignores the message list it receives. It scrolls the fragment to the stored last offline message
 * id, then turns autoscroll for new messages back on.
 */
package it.syreren.android.smychat

import it.syreren.android.smychat.syreren.ChatMessage
import java.util.ArrayList

class ScrollToLastOfflineCallback(private val fragment: ChatFragment,
                                  private val lastOfflineMessageId: String) : (ArrayList<ChatMessage>?) -> Unit{
    override fun invoke(messages: ArrayList<ChatMessage>?) {
        fragment.scrollToMessage(lastOfflineMessageId, true)
        fragment.autoscrollOnNewMessages = true
    }
}
