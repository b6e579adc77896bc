/*
 * A CodeView numeric leaf: a value below 0x8000 stands for itself (as U16), a larger one names the
 * leaf kind whose value follows.
 */
package com.dravovik.crashsight.symtabtool.pdb.common;

import com.dravovik.crashsight.symtabtool.pdb.stream.ParseBuffer;
import lombok.Data;

@Data
public class Variant {
    private static final int LF_CHAR = 0x8000;
    private static final int LF_SHORT = 0x8001;
    private static final int LF_USHORT = 0x8002;
    private static final int LF_LONG = 0x8003;
    private static final int LF_ULONG = 0x8004;
    private static final int LF_QUADWORD = 0x8009;
    private static final int LF_UQUADWORD = 0x800a;

    private final VariantEnum kind;
    private final long value;

    // The value when it is held with that width, else null.
    public Long get(VariantEnum kind) {
        return this.kind == kind ? value : null;
    }

    public static Variant parse(ParseBuffer buffer) {
        int leaf = buffer.readU16();
        // the numeric leaf kinds start at LF_CHAR
        if (leaf < LF_CHAR) {
            return new Variant(VariantEnum.U16, leaf);
        }
        switch (leaf) {
            case LF_CHAR:
                return new Variant(VariantEnum.I8, (byte) buffer.readU8());
            case LF_SHORT:
                return new Variant(VariantEnum.I16, (short) buffer.readU16());
            case LF_USHORT:
                return new Variant(VariantEnum.U16, buffer.readU16());
            case LF_LONG:
                return new Variant(VariantEnum.I32, (int) buffer.readU32());
            case LF_ULONG:
                return new Variant(VariantEnum.U32, buffer.readU32());
            case LF_QUADWORD:
                return new Variant(VariantEnum.I64, buffer.readU64());
            case LF_UQUADWORD:
                return new Variant(VariantEnum.U64, buffer.readU64());
            default:
                throw new IllegalArgumentException(String.format("Unsupported numeric leaf 0x%x", leaf));
        }
    }
}
