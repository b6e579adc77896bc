/*
 * Reads a modifier record: the modified type index, then a 16-bit set of bits. Only the const bit
 * is kept; volatile and unaligned are dropped.
 */
package com.dravovik.crashsight.symtabtool.pdb.tpi;

import com.dravovik.crashsight.symtabtool.pdb.stream.ParseBuffer;
import lombok.Data;

// LF_MODIFIER: a const, volatile or unaligned type.
@Data
public class ModifierType {
    private static final int CONST = 0x1;

    private TypeIndex underlyingType;
    private boolean constant;

    public static ModifierType parse(ParseBuffer buffer) {
        ModifierType type = new ModifierType();
        type.underlyingType = TypeIndex.parse(buffer);
        type.constant = (buffer.readU16() & CONST) != 0;
        return type;
    }
}
