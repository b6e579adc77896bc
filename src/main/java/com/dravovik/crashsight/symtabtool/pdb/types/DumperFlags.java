package com.dravovik.crashsight.symtabtool.pdb.types;

import lombok.Data;

// The TypeDumper's option bits: 1 omits return types, 2 spaces argument commas, 4 changes const and
// pointer spacing, 8 prints bare names.
@Data
public class DumperFlags {
    private final int bits;

    public boolean intersects(int mask) {
        return (bits & mask) != 0;
    }
}
