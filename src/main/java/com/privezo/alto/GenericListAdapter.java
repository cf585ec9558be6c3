/*
 * A list adapter for Genericable items that shows each item's description, marks the selected item
 * with a tick and stripes row backgrounds. The selection is a single item, and getView compares it
 * by reference. The two select methods pick the selection by case-insensitive description or
 * value, then refresh the list. Descriptions flagged as translatable are run through AltoUtil
 * before display.
 */
package com.privezo.alto;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.syreren.android.smychat.R;

import java.util.ArrayList;

public class GenericListAdapter extends BaseAdapter {
    Context context;
    private ArrayList<? extends Genericable> items;
    /**
     * Compared with == in getView, so only an instance taken from items gets the tick. An equal
     * but different object does not.
     */
    private Genericable selectedItem;
    private String noSelectionString;

    private Drawable tickDrawable;

    /**
     * Each adapter keeps the inflater of its own context.
     */
    private LayoutInflater inflater = null;

    public GenericListAdapter(Context context, ArrayList<? extends Genericable> items, Genericable selectedItem) {
        this.context = context;
        this.items = items;
        this.selectedItem = selectedItem;
        this.tickDrawable = context.getDrawable(R.drawable.ic_tick_24dp);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The loop does not stop at the first match, so with duplicates the last match wins. A null or
     * unmatched description clears the selection.
     */
    public void selectItemByDescription(String description) {
        selectedItem = null;
        if (description != null) {
            for (Genericable genericable : items) {
                // Each item's description must be non-null, or equalsIgnoreCase cannot be called
                // on it.
                if (genericable.getItemDescription(context).equalsIgnoreCase(description)) {
                    selectedItem = genericable;
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Same matching rules as selectItemByDescription, but against getItemValue. The last
     * case-insensitive match wins, and null clears the selection.
     */
    public void selectItemByValue(String value) {
        selectedItem = null;
        if (value != null) {
            for (Genericable genericable : items) {
                if (genericable.getItemValue().equalsIgnoreCase(value)) {
                    selectedItem = genericable;
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * The selection is kept across updates. If it is not in the new list, no row shows the tick.
     */
    public void updateData(ArrayList items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // With a non-empty list, a position out of range throws. null is returned only for a null
        // or empty list.
        return items != null && items.size() > 0 ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return items != null && items.size() > 0 ? position : -1;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (items != null && items.size() > 0) {
            if (convertView == null) {
                // Recycled rows keep the previous row's tick and background, so both are set again
                // below for every row.
                convertView = inflater.inflate(R.layout.row_spinner, null);
            }
            Genericable genericable = items.get(position);
            String description = genericable.getItemDescription(context);

            TextView textView = convertView.findViewById(R.id.lblItem);
            boolean isTranslatable = genericable.isTranslatable();
            String str = isTranslatable ?
                    AltoUtil.Companion.getString(context, description) :
                    description;

            textView.setText(str);

            // Reference comparison, so an item is ticked only if it is the very instance stored as
            // selected.
            if (genericable == selectedItem) {
                textView.setCompoundDrawablesWithIntrinsicBounds(null, null, tickDrawable, null);
            } else {
                textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }

            // Rows 0, 2, 4 and so on get extraLightGray, and odd rows get white.
            convertView.setBackgroundResource(position % 2 == 0 ? R.color.extraLightGray : R.color.white);

        } else {
            // if no data we use only this layout
            convertView = inflater.inflate(R.layout.row_spinner, null);
            // The tick is cleared here too, so a reused placeholder row never shows a selection
            // mark.
            TextView textView = convertView.findViewById(R.id.lblItem);
            textView.setText(noSelectionString);
            textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
        return convertView;
    }

    public interface Genericable {
        String getItemDescription(Context context);
        String getItemValue();
        boolean isTranslatable();
    }

}
