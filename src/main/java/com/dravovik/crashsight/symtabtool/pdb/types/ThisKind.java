package com.dravovik.crashsight.symtabtool.pdb.types;

// How a method's this pointer relates to its class.
public enum ThisKind {
    This,
    ConstThis,
    NotThis;

    public static ThisKind newKind(boolean isThis, boolean isConst) {
        if (!isThis) {
            return NotThis;
        }
        return isConst ? ConstThis : This;
    }
}
