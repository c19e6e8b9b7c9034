package com.evtavel.family.shopping;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows each item of one shopping list in the given row layout: its name, and its quantity and
 * units when the server gave them. The list's id and name are not part of a row: the toolbar of
 * ShoppingListActivity shows the name.
 */
public class ItemListAdapter extends ArrayAdapter<ShoppingItem> {

    private static final String CLASS_TAG = ItemListAdapter.class.getSimpleName();
    private final int resource;

    public ItemListAdapter(Context context, int resource, int listId, String listName, List<ShoppingItem> itemList) {
        // A copy, so that a later setNewList does not clear the list of the response it came from.
        super(context, resource, new ArrayList<ShoppingItem>(itemList));
        Log.d(CLASS_TAG,"ItemListAdapter items: "+itemList.size());
        this.resource = resource;
    }

    /**
     * Swaps in the items of a newer reply; the ListView redraws its rows from them.
     */
    public void setNewList(int listId, String listName, List<ShoppingItem> itemList) {
        Log.d(CLASS_TAG,"setNewList items: "+itemList.size());
        setNotifyOnChange(false);
        clear();
        addAll(itemList);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }
        ShoppingItem item = getItem(position);
        ((TextView) row.findViewById(R.id.item_name)).setText(item.getName());
        // 2.0 shows as "2", 2.5 as "2.5".
        ((TextView) row.findViewById(R.id.item_quantity)).setText(
                item.getQuantity() != null ? NumberFormat.getInstance().format(item.getQuantity()) : "");
        ((TextView) row.findViewById(R.id.item_units)).setText(
                item.getUnits() != null ? item.getUnits() : "");
        return row;
    }
}
