package com.dravovik.crashsight.symtabtool.pdb.tpi;

import lombok.Data;

// The property bits of a class, union or enum record.
@Data
public class TypeProperties {
    private static final int FORWARD_REFERENCE = 0x80;
    private static final int HAS_UNIQUE_NAME = 0x200;

    private final int value;

    public boolean forwardReference() {
        return (value & FORWARD_REFERENCE) != 0;
    }

    public boolean hasUniqueName() {
        return (value & HAS_UNIQUE_NAME) != 0;
    }
}
