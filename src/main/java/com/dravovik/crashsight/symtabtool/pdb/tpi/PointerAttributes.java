package com.dravovik.crashsight.symtabtool.pdb.tpi;

import lombok.Data;

// The attribute bits of an LF_POINTER: mode in bits 5-7, const in bit 10, size in bits 13-18.
@Data
public class PointerAttributes {
    private final long value;

    public PointerMode pointerMode() {
        switch ((int) (value >> 5) & 0x7) {
            case 1:
                return PointerMode.LValueReference;
            case 2:
            case 3:
                return PointerMode.Member;
            case 4:
                return PointerMode.RValueReference;
            default:
                return PointerMode.Pointer;
        }
    }

    public boolean isConst() {
        return (value & 0x400) != 0;
    }

    public long size() {
        return (value >> 13) & 0x3f;
    }
}
