package it.syreren.android.smychat.adapters

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import it.syreren.android.smychat.R
import it.syreren.android.smychat.syreren.ChatGroupTopic

/**
 * Adattatore per la visualizzazione dei topic di un gruppo.
 */
class TopicsListAdapter() : BaseAdapter() {
    /**
     * Caches the two labels of a topic row so a recycled row skips the view lookups.
     */
    class ViewHolder
    {
        lateinit var lblTopic: TextView
        lateinit var lblTopicType: TextView
    }

    /**
     * Dichiarazione degli oggetti globali utilizzati dall'adapter.
     */
    private lateinit var context: Context
    private lateinit var topics: List<ChatGroupTopic>
    private lateinit var inflater: LayoutInflater

    /**
     * Costruttore globale dell'adapter.
     */
    constructor(_context: Context, _dataSource: List<ChatGroupTopic>) : this() {
        this.topics = _dataSource
        this.context = _context
        this.inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    /**
     * Esecuzione di update per il cambiamento del DataSource.
     */
    fun updateData(_dataSource: List<ChatGroupTopic>) {
        this.topics = _dataSource
    }

    /**
     * Ritorna il numero di righe da visualizzare (almeno una anche senza topic).
     */
    override fun getCount(): Int {
        // With no topics, one placeholder row is still shown. For example, 0 topics gives 1 row
        // and 4 topics give 4 rows.
        return if (this.topics.isEmpty()) 1 else this.topics.size
    }

    /**
     * Ritorna l'oggetto relativo all'elemento in posizione 'position'.
     */
    override fun getItem(position: Int): Any? {
        // The placeholder position has no topic behind it, so null is returned.
        return if (this.topics.isNotEmpty())
            this.topics[position]
        else null
    }

    /**
     * Ritorna l'indicatore del topic.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Restituisce la View dell'elemento indicato in posizione 'position'.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var convertView = convertView
        var _convertView: View
        val recHolder: ViewHolder

        if (this.topics.isNotEmpty())
        {
            // Gerenazione e aggiornamento della View relativa all'elemento indicato.
            // Ogni volta che si accede alla View saranno aggiornati i dati in essa contenuti.
            if (convertView != null && convertView.tag is ViewHolder) {
                // Only topic rows are reused. The placeholder's String tag fails the ViewHolder
                // check, so it is never filled with topic data.
                recHolder = convertView.tag as ViewHolder
            } else {
                // Carica la struttura della cella tramite l'inflater.
                _convertView = inflater.inflate(R.layout.row_topic, null)
                recHolder = ViewHolder()
                recHolder.lblTopic = _convertView.findViewById(R.id.lblTopic)
                recHolder.lblTopicType = _convertView.findViewById(R.id.lblTopicType)

                val fontTypeFace = Typeface.createFromAsset(context.assets, "font/font_awesome_solid.otf")
                // The type label shows an icon glyph, which needs this font. It is set once per
                // inflated row.
                recHolder.lblTopicType.typeface = fontTypeFace

                _convertView.tag = recHolder
                convertView = _convertView
            }

            val currentTopic = this.topics[position]

            // Aggiornamento della View.
            recHolder.lblTopic.text = currentTopic.topic
            // A topic without a type gets null text, which clears the previous icon on a recycled
            // row.
            recHolder.lblTopicType.text = currentTopic.topicType?.fontAwesomeIcon(context)
        } else
        {
            // Nel caso in cui non vi siano topic.
            _convertView = inflater.inflate(R.layout.row_no_topic, null)
            _convertView.tag = "row_no_topic"
            convertView = _convertView
        }

        // Ritorna la View del topic.
        return convertView!!
    }

}
