package com.dravovik.crashsight.symtabtool.pdb.tpi;

import lombok.Data;

// A primitive type, read from its index: the kind in the low byte, the pointer mode in bits 8-11.
@Data
public class PrimitiveType {
    private final PrimitiveKind kind;
    // the pointer mode, null when the type is direct
    private final Integer indirection;

    public PrimitiveType(int index) {
        this.kind = PrimitiveKind.fromCode(index & 0xff);
        int mode = (index >> 8) & 0xf;
        this.indirection = mode == 0 ? null : mode;
    }
}
