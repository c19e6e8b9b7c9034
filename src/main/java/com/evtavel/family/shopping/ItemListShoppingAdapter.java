package com.evtavel.family.shopping;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The list in shopping mode: each row has a tick box to cross the item off. Ticks stay on this
 * screen only, and are kept by item id, so a tick stays with its item when rows are recycled or a
 * refreshed list arrives.
 */
public class ItemListShoppingAdapter extends ItemListAdapter {

    private final Set<Integer> tickedItemIds = new HashSet<Integer>();

    public ItemListShoppingAdapter(Context context, int resource, int listId, String listName, List<ShoppingItem> itemList) {
        super(context, resource, listId, listName, itemList);
    }

    @Override
    public void setNewList(int listId, String listName, List<ShoppingItem> itemList) {
        // A tick of an item that is no longer on the list goes with it.
        Set<Integer> itemIds = new HashSet<Integer>();
        for (ShoppingItem item : itemList) {
            itemIds.add(item.getId());
        }
        tickedItemIds.retainAll(itemIds);
        super.setNewList(listId, listName, itemList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        final int itemId = getItem(position).getId();
        CheckBox ticked = row.findViewById(R.id.item_ticked);
        // The listener of a recycled row belongs to its previous item, so it goes before setChecked.
        ticked.setOnCheckedChangeListener(null);
        ticked.setChecked(tickedItemIds.contains(itemId));
        ticked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    tickedItemIds.add(itemId);
                } else {
                    tickedItemIds.remove(itemId);
                }
            }
        });
        return row;
    }
}
