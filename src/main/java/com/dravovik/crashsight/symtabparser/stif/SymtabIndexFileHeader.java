/*
 * Holds the header fields of a symbol table index file and works out how many bytes that header
 * takes for a given major and minor version. The fields cover the 32/64-bit format, the load
 * segment's address, offset and alignment, the address range of the entries, and offset/size pairs
 * for the file's sections. Lombok's @Data generates the accessors that callers use to fill these
 * fields in, while the length rule and the text form are written by hand.
 */
package com.dravovik.crashsight.symtabparser.stif;

import lombok.Data;

@Data
public class SymtabIndexFileHeader {
    /**
     * Length used for any major version other than 2 or 3, including 0 and 1.
     */
    public static final int STIF_HEADER_LENGTH = 16;
    public static final int STIF_HEADER_LENGTH_V2 = 32;
    public static final int STIF_HEADER_LENGTH_V3 = 104;
    // header for v3.1
    public static final int STIF_HEADER_LENGTH_V3_1 = 116;
    public static final int FORMAT_32 = 32;
    public static final int FORMAT_64 = 64;
    private static final int STIF_INDEX_ENTRY_LENGTH_32 = 12;
    private static final int STIF_INDEX_ENTRY_LENGTH_64 = 24;

    // Header length in bytes, depending on the file version
    public int getHeaderLength() {
        // Checks are ordered so that version 3 is split by minor version, and every unmatched
        // major version drops to the 16-byte default.
        if (majorVersion == 2) {
            return STIF_HEADER_LENGTH_V2;
        } else if (majorVersion == 3) {
            // Minor 1 gives a fixed 116 bytes, minor 3 and above are computed, and minors 0 and 2
            // give 104.
            if (minorVersion == 1) {
                return STIF_HEADER_LENGTH_V3_1;
            } else if (minorVersion >= 3) {
                // Grows by 8 bytes per extra header slot: with the default extraHeaderSize of 1
                // this is 96+8+4+8 = 116, and with 2 it is 124.
                return 96 + 8 + 4 + extraHeaderSize * 8;
            } else {
                return STIF_HEADER_LENGTH_V3;
            }
        } else {
            return STIF_HEADER_LENGTH;
        }
    }

    /**
     * With the defaults of version 3.3 and extraHeaderSize 1, a new header reports a length of 116
     * bytes.
     */
    private int majorVersion = 3;
    private int minorVersion = 3;
    // 32: 32-bit symbol table index file
    // 64: 64-bit symbol table index file
    private int format = FORMAT_32;
    // Number of symbol table entries
    private long symtabEntryNum = 0;
    // Program Segment Virtual Memory Address
    private long loadPvaddr = 0;
    // Program Segment Offset
    private long loadPoffset = 0;
    // Program Segment Alignment
    private long align = 0;
    // 1: PT_LOAD Segment contains DWARF information
    // 0: no PT_LOAD Segment contains DWARF information
    private int hasDwarfInfo = 0;
    // minimum value of symbol table entry starting address
    private long minEntryStartAddress = 0;
    // maximum value of symbol table entry end address
    private long maxEntryEndAddress = 0;
    // maximum length of symbol table entry address
    private long maxEntryAddressSize = 0;
    // Offset of the index entry section from the beginning of the file
    private long indexOffset = 0;
    // Total size of the index entry section
    private long indexSize = 0;
    private long offsetOffset = 0;
    private long offsetSize = 0;
    private long strOffset = 0;
    private long strSize = 0;
    // version 3.3 extra header length to store for extra info
    private int extraHeaderSize = 1;

    @Override
    public String toString() {
        // Versions, format and entry count print as decimal; addresses, sizes and the DWARF flag
        // print as 0x-prefixed hex; extraHeaderSize is not printed.
        return String.format("majorVersion=%d,minorVersion=%d,format=%d,symtabEntryNum=%d,loadPvaddr=0x%x,loadPoffset=0x%x,hasDwarfInfo=0x%x,align=0x%x,minEntryStartAddress=0x%x,maxEntryEndAddress=0x%x,maxEntryAddressSize=0x%x,indexOffset=0x%x,indexSize=0x%x,offsetOffset=0x%x,offsetSize=0x%x,strOffset=0x%x,strSize=0x%x",
                majorVersion, minorVersion, format, symtabEntryNum, loadPvaddr, loadPoffset, hasDwarfInfo, align, minEntryStartAddress,
                maxEntryEndAddress, maxEntryAddressSize, indexOffset, indexSize, offsetOffset, offsetSize, strOffset, strSize);
    }
}
