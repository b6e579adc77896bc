/*
 * One entry of the section table: where the section lies in memory and in the file.
 */
package com.dravovik.crashsight.symtabtool.pe;

import com.dravovik.crashsight.symtabtool.pdb.stream.ParseBuffer;

public class Section {
    public long virtualSize;
    public long virtualAddress;
    public long sizeOfRawData;
    public long pointerToRawData;

    public static Section parse(ParseBuffer buffer) {
        Section section = new Section();
        // name
        buffer.readBytes(8);
        section.virtualSize = buffer.readU32();
        section.virtualAddress = buffer.readU32();
        section.sizeOfRawData = buffer.readU32();
        section.pointerToRawData = buffer.readU32();
        // relocation and line number pointers and counts, characteristics
        buffer.readBytes(16);
        return section;
    }

    // The section spans its virtual size, or its raw size rounded up to the file alignment when
    // that is larger.
    public boolean is_in_section(long rva, long fileAlignment) {
        long rawSize = (sizeOfRawData + fileAlignment - 1) / fileAlignment * fileAlignment;
        long size = Math.max(virtualSize, rawSize);
        return rva >= virtualAddress && rva < virtualAddress + size;
    }
}
