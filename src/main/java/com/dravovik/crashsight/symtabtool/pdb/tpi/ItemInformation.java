/*
 * A TPI stream, the one a PDB keeps as stream 2: a header giving its size and first and end type
 * index, then the type records.
 */
package com.dravovik.crashsight.symtabtool.pdb.tpi;

import com.dravovik.crashsight.symtabtool.pdb.stream.ParseBuffer;

public class ItemInformation {
    private final ParseBuffer buffer;
    private final long headerSize;
    private final int firstIndex;
    private final long recordBytes;

    public ItemInformation(ParseBuffer buffer) {
        this.buffer = buffer;
        // version
        buffer.readU32();
        this.headerSize = buffer.readU32();
        this.firstIndex = (int) buffer.readU32();
        // end index
        buffer.readU32();
        this.recordBytes = buffer.readU32();
    }

    public ItemIter iter() {
        return new ItemIter(buffer, headerSize, headerSize + recordBytes, firstIndex);
    }

    public ItemFinder finder() {
        return new ItemFinder(firstIndex);
    }
}
