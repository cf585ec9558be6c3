package it.syreren.android.smychat

import android.view.View
import android.widget.EditText
import android.widget.TextView
import it.syreren.android.smychat.adapters.ChatItemsListAdapter

// The chat conversation (ChatFragment) as a user sees and uses it.

/** Each shown row as the screen shows it: a message's text, "(deleted)", "(new)" for the new-messages divider, or a date's or topic's label. */
fun ChatFragment.rows(): List<String> = list.let { l -> (0 until l.childCount).map { l.getChildAt(it) } }.filter { it.visibility == View.VISIBLE }.map { row ->
    if (row.tag is ChatItemsListAdapter.DeletedChatMessageViewHolder) "(deleted)" else if (row.tag == "row_chat_divider") "(new)"
    else listOf(R.id.lblMessage, R.id.lblDate, R.id.lblTopic).firstNotNullOfOrNull { id -> row.findViewById<TextView>(id)?.takeIf { it.visibility == View.VISIBLE }?.text?.toString() } ?: ""
}

/** The shown row of the message whose text is [text]. */
fun ChatFragment.row(text: String): View = list.let { l -> (0 until l.childCount).map { l.getChildAt(it) } }
    .single { it.findViewById<TextView>(R.id.lblMessage)?.text?.toString() == text }

/** The last shown row of the list. */
fun ChatFragment.lastRow(): View = list.let { it.getChildAt(it.childCount - 1) }

/** Types [text] in the message field and taps send. */
fun ChatFragment.write(text: String) {
    requireView().findViewById<EditText>(R.id.txtMessage).setText(text)
    requireView().findViewById<View>(R.id.btnSendMessage).performClick()
}

/** Long-presses the shown message [text], as the list hands a long press on a row to the app. */
fun ChatFragment.longPress(text: String) {
    val row = row(text)
    val position = list.getPositionForView(row)
    list.onItemLongClickListener.onItemLongClick(list, row, position, position.toLong())
}

/** Whether the shown message [text] shows its pending mark (not yet acknowledged by the server). */
fun ChatFragment.isPending(text: String) = row(text).findViewById<View>(R.id.lblPending).visibility == View.VISIBLE
