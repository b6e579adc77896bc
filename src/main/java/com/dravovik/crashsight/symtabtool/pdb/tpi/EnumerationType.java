/*
 * Reads an enum record and keeps its underlying type index and name. The member count, the
 * properties and the field list index are read past and dropped.
 */
package com.dravovik.crashsight.symtabtool.pdb.tpi;

import com.dravovik.crashsight.symtabtool.pdb.stream.ParseBuffer;
import lombok.Data;

// LF_ENUM
@Data
public class EnumerationType {
    private TypeIndex underlyingType;
    private String name;

    public static EnumerationType parse(ParseBuffer buffer) {
        EnumerationType type = new EnumerationType();
        // member count, properties
        buffer.readBytes(4);
        type.underlyingType = TypeIndex.parse(buffer);
        // field list
        buffer.readU32();
        type.name = buffer.readCString();
        return type;
    }
}
