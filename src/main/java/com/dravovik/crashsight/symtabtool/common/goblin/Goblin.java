/*
 * Looks at the first bytes of a file to tell its format without parsing it.
 */
package com.dravovik.crashsight.symtabtool.common.goblin;

import com.dravovik.crashsight.symtabtool.pdb.stream.ParseBuffer;
import com.dravovik.crashsight.symtabtool.pe.header.Header;

public class Goblin {
    private static final int DOS_MAGIC = 0x5a4d;         // "MZ"
    private static final long PE_MAGIC = 0x00004550L;    // "PE\0\0"

    // A PE image starts with "MZ" and holds "PE\0\0" at the offset stored at 0x3c. The read
    // position is left where it was.
    public static Hint peek(ParseBuffer buffer) {
        int position = buffer.getPosition();
        boolean pe = false;
        buffer.seek(0);
        if (buffer.size() >= Header.PE_POINTER_OFFSET + 4 && buffer.readU16() == DOS_MAGIC) {
            buffer.seek(Header.PE_POINTER_OFFSET);
            long peOffset = buffer.readU32();
            if (peOffset + 4 <= buffer.size()) {
                buffer.seek(peOffset);
                pe = buffer.readU32() == PE_MAGIC;
            }
        }
        buffer.seek(position);
        return new Hint(pe);
    }
}
