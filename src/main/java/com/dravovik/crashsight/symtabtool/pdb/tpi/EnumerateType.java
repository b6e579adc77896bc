/*
 * Reads one enumerator. It skips the 16-bit attributes, keeps the value as a Variant so its width
 * and sign survive, then reads the NUL-terminated name.
 */
package com.dravovik.crashsight.symtabtool.pdb.tpi;

import com.dravovik.crashsight.symtabtool.pdb.common.Variant;
import com.dravovik.crashsight.symtabtool.pdb.stream.ParseBuffer;
import lombok.Data;

// LF_ENUMERATE: one enumerator and its value.
@Data
public class EnumerateType {
    private Variant value;
    private String name;

    public static EnumerateType parse(ParseBuffer buffer) {
        EnumerateType type = new EnumerateType();
        // member attributes
        buffer.readU16();
        type.value = Variant.parse(buffer);
        type.name = buffer.readCString();
        return type;
    }
}
