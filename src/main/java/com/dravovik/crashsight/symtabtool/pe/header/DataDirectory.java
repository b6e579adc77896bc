/*
 * An RVA and a size in bytes, as one data directory entry holds them.
 */
package com.dravovik.crashsight.symtabtool.pe.header;

import lombok.Data;

@Data
public class DataDirectory {
    private final long virtualAddress;
    private final long size;
}
