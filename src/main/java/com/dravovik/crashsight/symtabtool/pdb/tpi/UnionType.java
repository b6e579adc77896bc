/*
 * Reads a union record in the same order as ClassType: member count, properties, size leaf, name
 * and optional unique name. Between properties and size it skips one 4-byte field list index
 * instead of ClassType's 12 bytes.
 */
package com.dravovik.crashsight.symtabtool.pdb.tpi;

import com.dravovik.crashsight.symtabtool.pdb.common.Variant;
import com.dravovik.crashsight.symtabtool.pdb.stream.ParseBuffer;
import lombok.Data;

// LF_UNION; a forward reference has size 0.
@Data
public class UnionType {
    private TypeProperties properties;
    private long size;
    private String name;
    // null when the record has none
    private String uniqueName;

    public static UnionType parse(ParseBuffer buffer) {
        UnionType type = new UnionType();
        // member count
        buffer.readU16();
        type.properties = new TypeProperties(buffer.readU16());
        // field list
        buffer.readU32();
        type.size = Variant.parse(buffer).getValue();
        type.name = buffer.readCString();
        // The unique name follows only when property bit 0x200 is set. Reading it without that bit
        // would consume bytes past the name.
        if (type.properties.hasUniqueName()) {
            type.uniqueName = buffer.readCString();
        }
        return type;
    }
}
