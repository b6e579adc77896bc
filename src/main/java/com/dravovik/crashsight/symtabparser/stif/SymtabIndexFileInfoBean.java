/*
 * Pairs a file name and output directory with a single header object and passes format, entry
 * count and load-segment values straight into that header.
 */
package com.dravovik.crashsight.symtabparser.stif;

import lombok.Data;

@Data
public class SymtabIndexFileInfoBean {
    private String fileName = null;
    private String outputDirName = null;
    private SymtabIndexFileHeader header = new SymtabIndexFileHeader();
    private int headerInfoLineCount = 0;

    /**
     * The shared header starts with minEntryStartAddress at Long.MAX_VALUE and maxEntryAddressSize
     * at 0, once, so values stored through getHeader stay.
     */
    {
        header.setMinEntryStartAddress(Long.MAX_VALUE);
        header.setMaxEntryAddressSize(0);
    }

    public SymtabIndexFileHeader getHeader() {
        return header;
    }

    /**
     * These setters pass their values straight into the shared header.
     */
    public void setFormat(int format) {
        this.header.setFormat(format);
    }

    public void setSymtabEntryNum(long symtabEntryNum) {
        this.header.setSymtabEntryNum(symtabEntryNum);
    }

    public void setPvaddr(long pvaddr) {
        this.header.setLoadPvaddr(pvaddr);
    }

    public void setPoffset(long poffset) {
        this.header.setLoadPoffset(poffset);
    }

    public void setPalign(long palign) {
        this.header.setAlign(palign);
    }

}
