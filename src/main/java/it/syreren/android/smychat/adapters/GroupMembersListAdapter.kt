package it.syreren.android.smychat.adapters

import android.annotation.SuppressLint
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
import it.syreren.android.smychat.realtime.RealtimeManager
import it.syreren.android.smychat.syreren.GroupMember

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Classe utilizzata per il caricamento dell'elenco dei membri di un gruppo chat.
 */
class GroupMembersListAdapter() : BaseAdapter() {
    /**
     * Holds the row's child views so a recycled row is refilled without repeating the findViewById
     * lookups.
     */
    class ViewHolder
    {
        lateinit var lblName: TextView
        lateinit var lblCompany: TextView
        lateinit var lblLastAccess: TextView
        lateinit var lblRole: TextView
        lateinit var imgAvatar: ImageView
        lateinit var onlineView: View
    }

    /**
     * Riferimenti globali per la gestione degli oggetti utilizzati.
     */
    private lateinit var context: Context
    private lateinit var groupMembers: List<GroupMember>
    private val realtimeManager = RealtimeManager.getSharedInstance()
    private lateinit var inflater: LayoutInflater
    /**
     * One formatter serves every row. Its pattern is overwritten per row, so it is used only from
     * the thread that builds the views, since SimpleDateFormat is not thread-safe.
     */
    private val dateformatter = SimpleDateFormat("HH:mm", Locale.getDefault())


    /**
     * Costruttore della classe con il contesto e l'elenco dei membri da visualizzare.
     */
    constructor(_context: Context, _dataSource: List<GroupMember>) : this() {
        this.groupMembers = _dataSource
        this.context = _context
        this.inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    /**
     * Segnalazione di aggiornamento dei dati da visualizzare.
     */
    fun updateData(_dataSource: List<GroupMember>) {
        this.groupMembers = _dataSource
    }

    /**
     * Restituisce il numero di righe da visualizzare (almeno una anche senza membri).
     */
    override fun getCount(): Int {
        // An empty list still yields one placeholder row. For example, 0 members gives 1 row and 3
        // members give 3 rows.
        return if (groupMembers.isEmpty()) 1 else this.groupMembers.size
    }

    /**
     * Restituisce l'oggetto relativo alla posizione indicata.
     */
    override fun getItem(position: Int): Any? {
        // With no members, the single placeholder position has no item behind it, so null is
        // returned.
        return if (this.groupMembers.isNotEmpty()) {
            this.groupMembers[position]
        } else {
            null
        }
    }

    /**
     * Restituisce l'indicatore univoco di un elemento all'interno della lista.
     */
    override fun getItemId(position: Int): Long {
        // Ids are plain positions, so they change whenever the order of the list changes.
        return position.toLong()
    }

    /**
     * Genera la vista relativa all'elemento indicato in posizione 'position'.
     */
    @SuppressLint("SetTextI18n")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var convertView = convertView
        var _convertView: View
        val recHolder: ViewHolder

        // Every call reads the current list, so a list passed to updateData is used on the next
        // layout pass.
        if (this.groupMembers.isNotEmpty()) {
            // Gerenazione e aggiornamento della View relativa al membro di gruppo.
            // Ogni volta che si accede alla View saranno aggiornati i dati in essa contenuti.
            if (convertView != null && convertView.tag is ViewHolder) {
                // Only rows tagged with a ViewHolder are reused. The placeholder row carries a
                // String tag, so it is inflated anew.
                recHolder = convertView.tag as ViewHolder
            } else
            {
                _convertView = inflater.inflate(R.layout.row_group_member, null)

                recHolder = ViewHolder()
                recHolder.imgAvatar = _convertView.findViewById(R.id.imgAvatar)
                recHolder.lblName = _convertView.findViewById(R.id.lblName)
                recHolder.lblCompany = _convertView.findViewById(R.id.lblCompany)
                recHolder.lblLastAccess = _convertView.findViewById(R.id.lblLastAccess)
                recHolder.lblRole = _convertView.findViewById(R.id.lblRole)
                recHolder.onlineView = _convertView.findViewById(R.id.onlineView)

                val fontTypeFace = Typeface.createFromAsset(context.assets, "font/font_awesome_solid.otf")
                recHolder.lblRole.typeface = fontTypeFace

                // Memorizza i riferimenti alla View
                _convertView.tag = recHolder
                convertView = _convertView
            }


            val item = this.groupMembers[position]
            // Each member must carry a smartUser; a null one throws here.
            val currentSmartUser = item.smartUser!!


            // Carica l'avatar dell'utente scaricandolo da remoto.
            Picasso.get().load(currentSmartUser.avatarThumbnailUrl)
                .placeholder(R.drawable.avatar_placeholder)
                .into(recHolder.imgAvatar)

            recHolder.lblName.text = currentSmartUser.fullName
            recHolder.lblCompany.text = currentSmartUser.companyName


            val isOnline = realtimeManager.onlinersIds.contains(item.userId)
            // Exactly one of the online marker and the last access label is visible. INVISIBLE
            // keeps the row's layout from shifting.
            recHolder.onlineView.visibility = if (isOnline) View.VISIBLE else View.INVISIBLE
            recHolder.lblLastAccess.visibility = if (isOnline) View.INVISIBLE else View.VISIBLE

            val lastAccessDate = item.lastAccess
            if (lastAccessDate != null) {
                // Imposta il formato della data a seconda che sia di oggi o di qualche tempo fa.
                val isToday = AltoUtil.isToday(lastAccessDate)
                val dateFormat = (if (isToday) "HH:mm" else "dd/MM/yy HH:mm")
                // The pattern is set again on every row because the formatter is shared, and a row
                // must not inherit the previous row's choice.
                dateformatter.applyPattern(dateFormat)

                val finalDate = dateformatter.format(lastAccessDate)
                recHolder.lblLastAccess.text = finalDate
            } else {
                recHolder.lblLastAccess.text = context.getString(R.string.group_access_never)
            }

            // A member without a role gets null text, which clears any icon left on a recycled
            // row.
            recHolder.lblRole.text = item.role?.fontAwesomeIcon(context)

        } else
        {
            // Nel caso non vi fossero membri nel gruppo.
            _convertView = inflater.inflate(R.layout.row_no_group_member, null)
            _convertView.tag = "row_no_group_member"
            convertView = _convertView
        }

        // This is non-null here because both branches either reuse a row or assign a freshly
        // inflated one.
        return convertView!!
    }

}
