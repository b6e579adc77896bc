/*
 * Checks three things: the header length SymtabIndexFileHeader computes from its version and extra
 * header size, the text its toString prints, and that SymtabIndexFileInfoBean's setters end up in
 * the bean's own header while range fields set on that header keep their values.
 */
package com.dravovik.crashsight.symtabparser.stif;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SymtabIndexFileHeaderTest {

    /**
     * Builds a fresh header with only the versions and the extra header size changed, and returns
     * the length it computes from them.
     */
    private static int length(int major, int minor, int extra) {
        SymtabIndexFileHeader header = new SymtabIndexFileHeader();
        header.setMajorVersion(major);
        header.setMinorVersion(minor);
        header.setExtraHeaderSize(extra);
        return header.getHeaderLength();
    }

    @Test
    void headerLengthFollowsVersion() {
        // A fresh header reports 116, the same as version 3.3 with extra size 1 below.
        assertEquals(116, new SymtabIndexFileHeader().getHeaderLength());
        // Versions below 2 give 16 bytes and 2.0 gives 32. In the 3.x cases shown, minors 0 and 2
        // give 104 and minors 1 and 3 give 116.
        assertEquals(16, length(0, 0, 1));
        assertEquals(16, length(1, 5, 1));
        assertEquals(32, length(2, 0, 1));
        assertEquals(104, length(3, 0, 1));
        assertEquals(116, length(3, 1, 1));
        assertEquals(104, length(3, 2, 1));
        assertEquals(116, length(3, 3, 1));
        // Raising the extra size from 1 to 2 on version 3.3 adds 8 bytes, taking the length from
        // 116 to 124.
        assertEquals(124, length(3, 3, 2));
    }

    @Test
    void toStringPrintsDecimalVersionsAndHexAddresses() {
        SymtabIndexFileHeader header = new SymtabIndexFileHeader();
        header.setFormat(SymtabIndexFileHeader.FORMAT_64);
        header.setSymtabEntryNum(12);
        header.setLoadPvaddr(0x400000);
        header.setIndexSize(255);
        // Versions and the entry count print in decimal, and every address, offset and size field
        // prints in hex with a 0x prefix, so indexSize 255 appears as 0xff.
        assertEquals("majorVersion=3,minorVersion=3,format=64,symtabEntryNum=12,loadPvaddr=0x400000,loadPoffset=0x0,"
                + "hasDwarfInfo=0x0,align=0x0,minEntryStartAddress=0x0,maxEntryEndAddress=0x0,maxEntryAddressSize=0x0,"
                + "indexOffset=0x0,indexSize=0xff,offsetOffset=0x0,offsetSize=0x0,strOffset=0x0,strSize=0x0", header.toString());
    }

    @Test
    void beanFillsItsHeaderAndKeepsTheStoredRange() {
        SymtabIndexFileInfoBean bean = new SymtabIndexFileInfoBean();
        // A new bean's header starts its minimum start address at Long.MAX_VALUE.
        assertEquals(Long.MAX_VALUE, bean.getHeader().getMinEntryStartAddress());
        bean.getHeader().setMinEntryStartAddress(0x1000);
        bean.getHeader().setMaxEntryAddressSize(0x20);
        bean.setFormat(SymtabIndexFileHeader.FORMAT_64);
        bean.setSymtabEntryNum(7);
        bean.setPvaddr(0x10000);
        bean.setPoffset(0x200);
        bean.setPalign(0x1000);
        // Called before the checks below. They expect the bean's format, count, pvaddr, poffset
        // and palign to appear in its header, and the two range fields set directly on the header
        // to be unchanged.
        bean.toString();

        SymtabIndexFileHeader header = bean.getHeader();
        assertEquals(SymtabIndexFileHeader.FORMAT_64, header.getFormat());
        assertEquals(7, header.getSymtabEntryNum());
        assertEquals(0x10000, header.getLoadPvaddr());
        assertEquals(0x200, header.getLoadPoffset());
        assertEquals(0x1000, header.getAlign());
        assertEquals(0x1000, header.getMinEntryStartAddress());
        assertEquals(0x20, header.getMaxEntryAddressSize());
    }
}
