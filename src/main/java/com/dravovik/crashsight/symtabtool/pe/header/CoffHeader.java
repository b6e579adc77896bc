/*
 * The COFF file header: target machine, section count, link time and optional header size.
 */
package com.dravovik.crashsight.symtabtool.pe.header;

import com.dravovik.crashsight.symtabtool.pdb.stream.ParseBuffer;
import lombok.Data;

@Data
public class CoffHeader {
    private int machine;
    private int numberOfSections;
    private long timeDateStamp;
    private int sizeOfOptionalHeader;

    public static CoffHeader parse(ParseBuffer buffer) {
        CoffHeader header = new CoffHeader();
        header.machine = buffer.readU16();
        header.numberOfSections = buffer.readU16();
        header.timeDateStamp = buffer.readU32();
        // pointer to symbol table, number of symbols
        buffer.readU32();
        buffer.readU32();
        header.sizeOfOptionalHeader = buffer.readU16();
        // characteristics
        buffer.readU16();
        return header;
    }
}
