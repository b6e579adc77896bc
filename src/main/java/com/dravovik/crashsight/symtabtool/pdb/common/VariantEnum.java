package com.dravovik.crashsight.symtabtool.pdb.common;

// The integer width and signedness of a numeric leaf.
public enum VariantEnum {
    I8,
    U8,
    I16,
    U16,
    I32,
    U32,
    I64,
    U64
}
