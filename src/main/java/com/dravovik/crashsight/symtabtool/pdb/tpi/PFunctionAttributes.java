package com.dravovik.crashsight.symtabtool.pdb.tpi;

import lombok.Data;

// The function option bits of a procedure or member function record.
@Data
public class PFunctionAttributes {
    private static final int CONSTRUCTOR = 0x02;

    private final int value;

    public boolean isConstructor() {
        return (value & CONSTRUCTOR) != 0;
    }
}
