/*
 * Feeds a ListView with one row per chat group, or a single placeholder row when the list is
 * empty. The owner passes the list through the constructor or updateData and then calls
 * notifyDataSetChanged. getView fills a recycled row through its ViewHolder with the group's
 * image, name, description, last message, time, unread count and mute mark. getCount, getItem and
 * getView all branch on whether the list is empty, so they agree on the placeholder case.
 */
package it.syreren.android.smychat.adapters

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.privezo.alto.AltoUtil
import com.squareup.picasso.Picasso

import it.syreren.android.smychat.R
import it.syreren.android.smychat.syreren.ChatGroup

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Adapter of the chat groups list (group chats and directs).
 */
class ChatGroupsListAdapter() : BaseAdapter() {
    /**
     * Holds the row's child views so a recycled row is refilled without the lookups.
     */
    class ViewHolder
    {
        lateinit var imgAvatar: ImageView
        lateinit var lblGroupName: TextView
        lateinit var lblGroupDescription: TextView
        lateinit var lblLastMessage: TextView
        lateinit var lblLastMessageTimestamp: TextView
        lateinit var lblMute: TextView
        lateinit var lblNewMessageCounter: TextView
    }

    /**
     * Set only by the secondary constructor; an instance made with the no-argument constructor
     * throws on first use because these lateinit fields are never set.
     */
    private lateinit var context: Context
    private lateinit var chatGroups: List<ChatGroup>
    private lateinit var inflater: LayoutInflater
    /**
     * Shared by every row; getView sets its pattern before each format, so a row never keeps the
     * previous row's pattern.
     */
    private val dateformatter = SimpleDateFormat("HH:mm", Locale.getDefault())

    constructor(_context: Context, _dataSource: List<ChatGroup>) : this() {
        this.chatGroups = _dataSource
        this.context = _context
        this.inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    fun updateData(_dataSource: List<ChatGroup>) {
        // Swaps the reference without telling the list; the caller must call notifyDataSetChanged
        // afterwards, as GroupsFragment.refreshListView does.
        this.chatGroups = _dataSource
    }

    /**
     * At least one row: with no chat groups the "no chat group" row is shown.
     */
    override fun getCount(): Int {
        return if (chatGroups.isEmpty()) 1 else this.chatGroups.size
    }

    /**
     * Returns null for the placeholder row at position 0 when the list is empty, so callers must
     * handle null.
     */
    override fun getItem(position: Int): Any? {
        return if (this.chatGroups.isNotEmpty()) {
            this.chatGroups[position]
        } else {
            null
        }
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var convertView = convertView
        var _convertView: View
        val recHolder: ViewHolder

        if (this.chatGroups.isNotEmpty()) {
            // A row is reused only when its tag is a ViewHolder. The placeholder row carries a
            // String tag, so it is never refilled as a group row and a new row is inflated
            // instead.
            if (convertView != null && convertView.tag is ViewHolder) {
                recHolder = convertView.tag as ViewHolder
            } else {
                _convertView = inflater.inflate(R.layout.row_chat_group, null)

                recHolder = ViewHolder()
                recHolder.imgAvatar = _convertView.findViewById(R.id.imgAvatar)
                recHolder.lblGroupName = _convertView.findViewById(R.id.lblGroupName)
                recHolder.lblGroupDescription = _convertView.findViewById(R.id.lblGroupDescription)
                recHolder.lblLastMessage = _convertView.findViewById(R.id.lblLastMessage)
                recHolder.lblLastMessageTimestamp = _convertView.findViewById(R.id.lblLastMessageTimestamp)
                recHolder.lblMute = _convertView.findViewById(R.id.lblMute)
                recHolder.lblNewMessageCounter = _convertView.findViewById(R.id.lblNewMessageCounter)

                // The mute label shows an icon glyph, which needs this font
                val fontTypeFace = Typeface.createFromAsset(context.assets, "font/font_awesome_solid.otf")
                recHolder.lblMute.typeface = fontTypeFace
                recHolder.lblMute.text = context.getString(R.string.fa_volume_mute_solid)

                _convertView.tag = recHolder
                convertView = _convertView
            }

            val item = this.chatGroups[position]

            // A direct shows the other user's avatar, a group its picture
            Picasso.get().load(item.imageUrl)
                .placeholder(if (item.isDirect) R.drawable.avatar_placeholder else R.drawable.picture_placeholder)
                .into(recHolder.imgAvatar)

            recHolder.lblGroupName.text = item.groupName
            recHolder.lblGroupDescription.text = item.groupDescription
            recHolder.lblLastMessage.text = item.liveInfo?.getShortDescription(context)

            val lastMessageTimestamp = item.liveInfo?.lastMessageTimestamp
            if (lastMessageTimestamp != null) {
                // Today's messages show the time, older ones the date
                dateformatter.applyPattern(if (AltoUtil.isToday(lastMessageTimestamp)) "HH:mm" else "dd/MM/yy")
                recHolder.lblLastMessageTimestamp.text = dateformatter.format(lastMessageTimestamp)
            } else {
                // Cleared explicitly so a recycled row does not keep the previous group's time.
                recHolder.lblLastMessageTimestamp.text = null
            }

            val unreadMessageCount = item.unreadMessageCount
            recHolder.lblNewMessageCounter.text = unreadMessageCount.toString()
            // INVISIBLE rather than GONE keeps the counter's space, so the row's layout does not
            // shift when there are no unread messages.
            recHolder.lblNewMessageCounter.visibility = if (unreadMessageCount > 0) View.VISIBLE else View.INVISIBLE

            // A null groupMember counts as not muted.
            recHolder.lblMute.visibility = if (item.groupMember?.isMute == true) View.VISIBLE else View.INVISIBLE
        } else {
            // No chat groups
            _convertView = inflater.inflate(R.layout.row_no_chat_group, null)
            // The String tag makes the ViewHolder check above reject this row for reuse.
            _convertView.tag = "row_no_chat_group"
            convertView = _convertView
        }

        return convertView!!
    }

}
