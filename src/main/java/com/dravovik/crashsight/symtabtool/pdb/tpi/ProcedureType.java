/*
 * Reads a procedure type record in order: the return type index, a skipped calling-convention
 * byte, the function option byte, a skipped parameter count, then the argument list index.
 */
package com.dravovik.crashsight.symtabtool.pdb.tpi;

import com.dravovik.crashsight.symtabtool.pdb.stream.ParseBuffer;
import lombok.Data;

// LF_PROCEDURE
@Data
public class ProcedureType {
    private TypeIndex returnType;
    private PFunctionAttributes attributes;
    private TypeIndex argumentList;

    public static ProcedureType parse(ParseBuffer buffer) {
        ProcedureType type = new ProcedureType();
        type.returnType = TypeIndex.parse(buffer);
        // calling convention
        buffer.readU8();
        type.attributes = new PFunctionAttributes(buffer.readU8());
        // parameter count
        buffer.readU16();
        type.argumentList = TypeIndex.parse(buffer);
        return type;
    }
}
