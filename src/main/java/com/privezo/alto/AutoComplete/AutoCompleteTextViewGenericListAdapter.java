/*
 * Supplies the dropdown rows for an autocomplete field from a fixed list of Genericable items,
 * matched on the start of each item's description. The base ArrayAdapter is given no data, so
 * getCount, getItem and getView all read currentItems instead. currentItems starts empty and is
 * replaced only by the filter's publishResults. A filter run builds suggestions from items in
 * performFiltering, and publishResults copies them into a new list that becomes currentItems
 * before the view is told to refresh, so nothing is shown until the widget first runs the filter.
 */
package com.privezo.alto.AutoComplete;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.privezo.alto.GenericListAdapter;

import it.syreren.android.smychat.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter dropdown autocomplete per autocompletetextview
 */
public class AutoCompleteTextViewGenericListAdapter extends ArrayAdapter<Object> {
    /**
     * Used for item descriptions here and in convertResultToString; getView inflates through
     * getContext() instead.
     */
    private Context context;
    /**
     * The full source list, kept by reference, so changes the caller makes to it show up in later
     * filter runs but not in rows already shown.
     */
    private ArrayList<? extends GenericListAdapter.Genericable> items;
    /**
     * Replaced at the start of each filter run, so a result still being published is not changed.
     */
    private ArrayList<Object> suggestions;
    /**
     * What the dropdown shows right now; it is replaced as a whole in publishResults and never
     * modified in place.
     */
    private ArrayList<? extends GenericListAdapter.Genericable> currentItems;
    private int viewResourceId;

    //Constructor
    public AutoCompleteTextViewGenericListAdapter(Context context, int viewResourceId, ArrayList<? extends GenericListAdapter.Genericable> items) {
        // No items are passed up, so the base adapter's own list stays empty and the overrides
        // below must supply the count, the items and the rows.
        super(context, viewResourceId);
        this.context = context;
        this.items = items;
        this.viewResourceId = viewResourceId;
        this.suggestions = new ArrayList<Object>();
        this.currentItems = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return this.currentItems.size();
    }

    @Override
    public GenericListAdapter.Genericable getItem(int position) {
        // Returns null while nothing has been published; once the list is non-empty, an
        // out-of-range position still throws.
        if (this.currentItems != null && this.currentItems.size() > 0){
            return this.currentItems.get(position);
        }
        else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id does not stay with an item across filter runs.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The inflated layout must contain a TextView with id lblItem, which is filled below.
            view = inflater.inflate(this.viewResourceId, null);
        }

        GenericListAdapter.Genericable item = this.currentItems.get(position);
        if (item != null) {
            TextView lblItem = view.findViewById(R.id.lblItem);
            lblItem.setText(item.getItemDescription(this.context));
        }

        return view;
    }

    @Override
    public Filter getFilter() {
        // A new Filter is made on each call; it keeps no state of its own and works on the
        // adapter's fields.
        return new Filter() {
            @Override
            public String convertResultToString(Object resultValue) {
                GenericListAdapter.Genericable item = (GenericListAdapter.Genericable) resultValue;
                if (item != null) {
                    return item.getItemDescription(context);
                } else {
                    return null;
                }
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                suggestions = new ArrayList<Object>();

                if (constraint != null && constraint.length() > 0) {
                    // search for string matches
                    for (GenericListAdapter.Genericable item : AutoCompleteTextViewGenericListAdapter.this.items) {
                        // Case-insensitive prefix match. With items Rome, Milan and Rimini, the
                        // constraint "Ri" lowercases to "ri" and keeps only Rimini, while "r"
                        // keeps Rome and Rimini. A match inside the text, such as "lan" in Milan,
                        // is not kept.
                        if (item.getItemDescription(context).toLowerCase().startsWith(constraint.toString().toLowerCase())) {
                            suggestions.add(item);
                        }
                    }

                    FilterResults filterResults = new FilterResults();
                    // This hands over this run's suggestions list itself. publishResults copies
                    // it, and the next run fills a new list.
                    filterResults.values = suggestions;
                    filterResults.count = suggestions.size();
                    return filterResults;
                } else {
                    FilterResults filterResults = new FilterResults();
                    // With a null or empty constraint every item is offered, as a copy so the
                    // published list is not the source list itself.
                    filterResults.values = new ArrayList<>(AutoCompleteTextViewGenericListAdapter.this.items);
                    filterResults.count = AutoCompleteTextViewGenericListAdapter.this.items.size();
                    return filterResults;
                }
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // A run with no matches publishes an empty list, which clears the dropdown instead
                // of keeping the previous rows.
                ArrayList<GenericListAdapter.Genericable> filteredList = new ArrayList<>();
                // copy the filter results into a new list
                if (results != null && results.count > 0) {
                    filteredList.addAll((List) results.values);
                }

                AutoCompleteTextViewGenericListAdapter.this.currentItems = filteredList;
                AutoCompleteTextViewGenericListAdapter.this.notifyDataSetChanged();
            }
        };
    }
}
