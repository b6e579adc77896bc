package com.dravovik.crashsight.symtabtool.pdb.tpi;

import com.dravovik.crashsight.symtabtool.pdb.stream.ParseBuffer;
import lombok.Data;

// LF_MFUNCTION; a static method has no this pointer type.
@Data
public class MemberFunctionType {
    private TypeIndex returnType;
    private TypeIndex classType;
    // null when the method has no this pointer
    private TypeIndex thisPointerType;
    private PFunctionAttributes attributes;
    private TypeIndex argumentList;

    public static MemberFunctionType parse(ParseBuffer buffer) {
        MemberFunctionType type = new MemberFunctionType();
        type.returnType = TypeIndex.parse(buffer);
        type.classType = TypeIndex.parse(buffer);
        TypeIndex thisType = TypeIndex.parse(buffer);
        type.thisPointerType = thisType.getIndex() == 0 ? null : thisType;
        // calling convention
        buffer.readU8();
        type.attributes = new PFunctionAttributes(buffer.readU8());
        // parameter count
        buffer.readU16();
        type.argumentList = TypeIndex.parse(buffer);
        return type;
    }
}
