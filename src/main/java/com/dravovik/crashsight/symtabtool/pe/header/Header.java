/*
 * The headers at the start of a PE image: the COFF file header and the optional header that
 * follows the "PE\0\0" signature.
 */
package com.dravovik.crashsight.symtabtool.pe.header;

import com.dravovik.crashsight.symtabtool.pdb.stream.ParseBuffer;
import lombok.Data;

@Data
public class Header {
    // where the DOS header keeps the file offset of the "PE\0\0" signature
    public static final int PE_POINTER_OFFSET = 0x3c;

    private CoffHeader coffHeader;
    private OptionalHeader optionalHeader;
    // File offset of the section table, right after the optional header
    private long sectionTableOffset;

    public static Header parse(ParseBuffer buffer) {
        Header header = new Header();
        buffer.seek(PE_POINTER_OFFSET);
        // skip the "PE\0\0" signature
        buffer.seek(buffer.readU32() + 4);
        header.coffHeader = CoffHeader.parse(buffer);
        long optionalHeaderOffset = buffer.getPosition();
        header.optionalHeader = OptionalHeader.parse(buffer);
        header.sectionTableOffset = optionalHeaderOffset + header.coffHeader.getSizeOfOptionalHeader();
        return header;
    }
}
