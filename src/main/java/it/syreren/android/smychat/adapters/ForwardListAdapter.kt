/*
 * Supplies the rows for a list of chat groups to forward to, split into recents, directs and
 * groups sections. The constructor loads the checked and unchecked drawables and calls updateData.
 * updateData flattens the three lists into one items list of headers, group rows and placeholder
 * rows. getCount, getItem and getView all index into that list by position. getView picks one of
 * three layouts by item type and shows a group row as checked when its groupId is in the
 * selected-ids list.
 */
package it.syreren.android.smychat.adapters

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.squareup.picasso.Picasso
import it.syreren.android.smychat.R
import it.syreren.android.smychat.syreren.ChatGroup
import java.text.SimpleDateFormat
import java.util.Locale

class ForwardListAdapter : BaseAdapter {

    /**
     * One row of the flattened list; which of title or chatGroup is set depends on itemType, as
     * assigned by the three factory functions below.
     */
    class Item {
        lateinit var itemType: ItemType
        var title:String? = null
        var chatGroup: ChatGroup? = null

        enum class ItemType {
            Header, ChatGroup, NoResult
        }
        companion object {
            fun NewHeader(title:String): Item {
                val item = Item()
                item.itemType = ItemType.Header
                item.title = title
                return item
            }
            fun NewGroup(chatGroup: ChatGroup): Item {
                val item = Item()
                item.itemType = ItemType.ChatGroup
                item.chatGroup = chatGroup
                return item
            }
            fun NewNoResult(): Item {
                val item = Item()
                item.itemType = ItemType.NoResult
                return item
            }
        }
    }

    /**
     * Caches the row_forward child views on the row's tag so a recycled group row skips the
     * findViewById lookups.
     */
    class ViewHolder {
        lateinit var imgAvatar: ImageView
        lateinit var lblGroupName:TextView
        lateinit var lblGroupDescription:TextView
        lateinit var imgCheck:ImageView
    }
    private val dateformatter = SimpleDateFormat("HH:mm", Locale.getDefault())
    private lateinit var recents:List<ChatGroup>
    private lateinit var directs:List<ChatGroup>
    private lateinit var groups:List<ChatGroup>
    /**
     * Ids of the checked chat groups; the adapter keeps the caller's list reference, so the
     * contains check in getView reads its current contents.
     */
    private lateinit var selectedChatGroupsIds:ArrayList<String>
    private lateinit var context:Context
    private lateinit var inflater:LayoutInflater
    private lateinit var drawableChecked:Drawable
    private lateinit var drawableUnchecked:Drawable
    /**
     * Flat row list rebuilt by updateData; every position passed to the BaseAdapter methods
     * indexes into it.
     */
    private lateinit var items:ArrayList<Item>

    /**
     * Leaves every lateinit field unset, so getCount, getView and updateData throw until the
     * fields get values, which only the other constructor assigns.
     */
    constructor()

    constructor(
        context: Context,
        recents:List<ChatGroup>,
        directs:List<ChatGroup>,
        groups:List<ChatGroup>,
        selectedChatGroupsIds:ArrayList<String>
    ) {
        this.context = context
        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // The !! makes a missing drawable throw at construction instead of leaving the check icon
        // empty later.
        drawableChecked =  ContextCompat.getDrawable(context, R.drawable.radio_button_checked)!!
        drawableUnchecked =  ContextCompat.getDrawable(context, R.drawable.radio_button_unchecked)!!
        updateData(recents,directs, groups, selectedChatGroupsIds)
    }

    fun updateData(
        recents:List<ChatGroup>,
        directs:List<ChatGroup>,
        groups:List<ChatGroup>,
        selectedChatGroupsIds:ArrayList<String>
    ) {
        this.recents = recents
        this.directs = directs
        this.groups = groups
        this.selectedChatGroupsIds = selectedChatGroupsIds
        // Each section adds a header, then either one row per group or a single NoResult row, so
        // the list always has at least six rows; for example 2 recents, no directs and 1 group
        // give Header, G, G, Header, NoResult, Header, G, seven rows.
        items = ArrayList()

        // Recents
        items.add(Item.NewHeader(context.getString(R.string.recents)))
        if(recents.isNotEmpty())
            for(group in recents)
                items.add(Item.NewGroup(group))
        else
            items.add(Item.NewNoResult())

        // Directs
        items.add(Item.NewHeader(context.getString(R.string.directs)))
        if(directs.isNotEmpty())
            for(group in directs)
                items.add(Item.NewGroup(group))
        else
            items.add(Item.NewNoResult())

        // Groups
        items.add(Item.NewHeader(context.getString(R.string.groups)))
        if(groups.isNotEmpty())
            for(group in groups)
                items.add(Item.NewGroup(group))
        else
            items.add(Item.NewNoResult())


    }

    override fun getCount(): Int = items.size

    /**
     * Returns null for header and NoResult rows, since only group items carry a chatGroup.
     */
    override fun getItem(position: Int): Any? = items[position].chatGroup

    /**
     * The id is just the position, so it changes whenever updateData reorders or resizes the
     * sections.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        val item = items[position]

        if(item.itemType == Item.ItemType.Header) {
            // Header rows are inflated anew on each call and get no ViewHolder tag, so a header
            // view is never filled as a group row.
            val view = inflater.inflate(R.layout.row_forward_header, null)
            view.findViewById<TextView>(R.id.lblTitle).text = item.title
            return view

        } else if (item.itemType == Item.ItemType.ChatGroup) {
            val view:View
            val holder:ViewHolder

            // The tag test keeps a recycled header or no-result view, whose tag is not a
            // ViewHolder, from being reused for a group row.
            if(convertView != null && convertView.tag is ViewHolder) {
                view = convertView
                holder = view.tag as ViewHolder
            } else {
                view = inflater.inflate(R.layout.row_forward, null)
                holder = ViewHolder()
                holder.imgAvatar = view.findViewById(R.id.imgAvatar)
                holder.lblGroupName = view.findViewById(R.id.lblGroupName)
                holder.lblGroupDescription = view.findViewById(R.id.lblGroupDescription)
                holder.imgCheck = view.findViewById(R.id.imgCheck)
                view.tag = holder
            }

            // Items of type ChatGroup come only from NewGroup, which always sets chatGroup, so the
            // !! holds in this branch.
            val chatGroup = item.chatGroup!!

            // imgAvatar
            Picasso.get().load(chatGroup.imageUrl).placeholder(R.drawable.picture_placeholder).into(holder.imgAvatar)

            // groupName
            holder.lblGroupName.text = chatGroup.groupName

            // groupDescription
            holder.lblGroupDescription.text = chatGroup.groupDescription

            var isChecked = selectedChatGroupsIds.contains(chatGroup.groupId)
            holder.imgCheck.setImageDrawable(if (isChecked) drawableChecked else drawableUnchecked)

            return view
        } else {
            val view = inflater.inflate(R.layout.row_no_chat_group, null)
            // The string tag fails the ViewHolder test above, so this view is replaced by a fresh
            // row_forward view if it comes back as convertView for a group row.
            view.tag = "row_no_chat_group"
            return view
        }
    }
}
