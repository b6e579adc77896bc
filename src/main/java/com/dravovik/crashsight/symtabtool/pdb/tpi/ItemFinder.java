package com.dravovik.crashsight.symtabtool.pdb.tpi;

import java.util.ArrayList;
import java.util.List;

// Finds the items that an iterator has returned so far, by type index.
public class ItemFinder {
    private final int firstIndex;
    private final List<Item> items = new ArrayList<>();

    ItemFinder(int firstIndex) {
        this.firstIndex = firstIndex;
    }

    // Makes the item that the iterator returned last findable.
    public void update(ItemIter iter) {
        items.add(iter.getCurrent());
    }

    public Item find(int index) {
        if (index < firstIndex) {
            return new Item(index, Item.PRIMITIVE, null);
        }
        return items.get(index - firstIndex);
    }
}
