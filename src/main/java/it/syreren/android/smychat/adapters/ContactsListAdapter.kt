package it.syreren.android.smychat.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.squareup.picasso.Picasso

import it.syreren.android.smychat.R
import it.syreren.android.smychat.syreren.User

/**
 * Adapter of the contacts list.
 */
class ContactsListAdapter() : BaseAdapter() {
    /**
     * Holds the row's child views so a recycled row is refilled without the lookups.
     */
    class ViewHolder
    {
        lateinit var imgAvatar: ImageView
        lateinit var lblName: TextView
        lateinit var lblCompany: TextView
    }

    private lateinit var context: Context
    private lateinit var contacts: List<User>
    private lateinit var inflater: LayoutInflater

    constructor(_context: Context, _dataSource: List<User>) : this() {
        this.contacts = _dataSource
        this.context = _context
        this.inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    fun updateData(_dataSource: List<User>) {
        this.contacts = _dataSource
    }

    /**
     * At least one row: with no contacts the "no contact" row is shown.
     */
    override fun getCount(): Int {
        return if (contacts.isEmpty()) 1 else this.contacts.size
    }

    override fun getItem(position: Int): Any? {
        return if (this.contacts.isNotEmpty()) {
            this.contacts[position]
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

        if (this.contacts.isNotEmpty()) {
            if (convertView != null && convertView.tag is ViewHolder) {
                recHolder = convertView.tag as ViewHolder
            } else {
                _convertView = inflater.inflate(R.layout.row_contact, null)

                recHolder = ViewHolder()
                recHolder.imgAvatar = _convertView.findViewById(R.id.imgAvatar)
                recHolder.lblName = _convertView.findViewById(R.id.lblName)
                recHolder.lblCompany = _convertView.findViewById(R.id.lblCompany)

                _convertView.tag = recHolder
                convertView = _convertView
            }

            val item = this.contacts[position]

            Picasso.get().load(item.avatarThumbnailUrl)
                .placeholder(R.drawable.avatar_placeholder)
                .into(recHolder.imgAvatar)

            recHolder.lblName.text = item.fullName
            recHolder.lblCompany.text = item.companyName
        } else {
            // No contacts
            _convertView = inflater.inflate(R.layout.row_no_contact, null)
            _convertView.tag = "row_no_contact"
            convertView = _convertView
        }

        return convertView!!
    }

}
