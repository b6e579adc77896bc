/*
 * Reads a pointer record: the pointee's type index, then the 32-bit attribute word, which
 * PointerAttributes decodes when asked into mode, constness and size.
 */
package com.dravovik.crashsight.symtabtool.pdb.tpi;

import com.dravovik.crashsight.symtabtool.pdb.stream.ParseBuffer;
import lombok.Data;

// LF_POINTER
@Data
public class PointerType {
    private TypeIndex underlyingType;
    private PointerAttributes attributes;

    public static PointerType parse(ParseBuffer buffer) {
        PointerType type = new PointerType();
        type.underlyingType = TypeIndex.parse(buffer);
        type.attributes = new PointerAttributes(buffer.readU32());
        return type;
    }
}
