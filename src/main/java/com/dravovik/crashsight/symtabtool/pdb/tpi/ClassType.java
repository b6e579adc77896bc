package com.dravovik.crashsight.symtabtool.pdb.tpi;

import com.dravovik.crashsight.symtabtool.pdb.common.Variant;
import com.dravovik.crashsight.symtabtool.pdb.stream.ParseBuffer;
import lombok.Data;

// LF_CLASS, LF_STRUCTURE or LF_INTERFACE; a forward reference has size 0.
@Data
public class ClassType {
    private ClassKind kind;
    private TypeProperties properties;
    private long size;
    private String name;
    // null when the record has none
    private String uniqueName;

    public static ClassType parse(ParseBuffer buffer, ClassKind kind) {
        ClassType type = new ClassType();
        type.kind = kind;
        // member count
        buffer.readU16();
        type.properties = new TypeProperties(buffer.readU16());
        // field list, derived-from list, vtable shape
        buffer.readBytes(12);
        type.size = Variant.parse(buffer).getValue();
        type.name = buffer.readCString();
        if (type.properties.hasUniqueName()) {
            type.uniqueName = buffer.readCString();
        }
        return type;
    }
}
