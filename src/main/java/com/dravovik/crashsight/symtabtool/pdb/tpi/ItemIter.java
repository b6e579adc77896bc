package com.dravovik.crashsight.symtabtool.pdb.tpi;

import com.dravovik.crashsight.symtabtool.pdb.stream.ParseBuffer;
import lombok.Getter;

// Reads the records of a TPI stream one by one, each "u16 length, u16 leaf kind, data".
public class ItemIter {
    private final ParseBuffer buffer;
    private final long end;
    private int nextIndex;
    // the item that next() returned last
    @Getter
    private Item current;

    ItemIter(ParseBuffer buffer, long start, long end, int firstIndex) {
        this.buffer = buffer;
        this.end = end;
        this.nextIndex = firstIndex;
        buffer.seek(start);
    }

    // The next item, or null after the last one.
    public Item next() {
        if (buffer.getPosition() + 4 > end) {
            return null;
        }
        int length = buffer.readU16();
        int kind = buffer.readU16();
        current = new Item(nextIndex++, kind, buffer.readBytes(length - 2));
        return current;
    }
}
