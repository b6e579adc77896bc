/*
 * One type of the TPI stream: its index, its leaf kind and the record bytes after the kind. An
 * index below the stream's first index is a primitive type and has no record.
 */
package com.dravovik.crashsight.symtabtool.pdb.tpi;

import com.dravovik.crashsight.symtabtool.pdb.stream.ParseBuffer;
import lombok.Data;

@Data
public class Item {
    /**
     * Read kinds are unsigned 16-bit values, so -1 never clashes with a real leaf kind; ItemFinder
     * gives this kind to indexes below the first index.
     */
    static final int PRIMITIVE = -1;
    /**
     * These are the leaf kinds parse() reads; every other kind falls to the default branch and
     * yields an empty TypeData.
     */
    private static final int LF_MODIFIER = 0x1001;
    private static final int LF_POINTER = 0x1002;
    private static final int LF_PROCEDURE = 0x1008;
    private static final int LF_MFUNCTION = 0x1009;
    private static final int LF_ARGLIST = 0x1201;
    private static final int LF_ENUMERATE = 0x1502;
    private static final int LF_ARRAY = 0x1503;
    private static final int LF_CLASS = 0x1504;
    private static final int LF_STRUCTURE = 0x1505;
    private static final int LF_UNION = 0x1506;
    private static final int LF_ENUM = 0x1507;
    private static final int LF_INTERFACE = 0x1519;

    private final int index;
    /**
     * The leaf kind as ItemIter read it, or PRIMITIVE.
     */
    private final int kind;
    /**
     * The bytes after the kind field; null for a primitive item, whose record parse() never
     * touches.
     */
    private final byte[] record;

    // Parses the record; the result is empty for leaf kinds that are not read, such as field lists.
    public TypeData parse() {
        TypeData data = new TypeData();
        // A primitive is read from its index alone: index 0x0474 gives kind I32 (low byte 0x74)
        // with pointer mode 4 (bits 8-11).
        if (kind == PRIMITIVE) {
            data.put(TypeEnum.Primitive, new PrimitiveType(index));
            return data;
        }
        // Each call wraps the record in a fresh buffer, so parsing one item twice gives the same
        // result and shares no read position.
        ParseBuffer buffer = new ParseBuffer(record);
        switch (kind) {
            case LF_MODIFIER:
                data.put(TypeEnum.Modifier, ModifierType.parse(buffer));
                break;
            case LF_POINTER:
                data.put(TypeEnum.Pointer, PointerType.parse(buffer));
                break;
            case LF_PROCEDURE:
                data.put(TypeEnum.Procedure, ProcedureType.parse(buffer));
                break;
            case LF_MFUNCTION:
                data.put(TypeEnum.MemberFunction, MemberFunctionType.parse(buffer));
                break;
            case LF_ARGLIST:
                data.put(TypeEnum.ArgumentList, ArgumentList.parse(buffer));
                break;
            case LF_ENUMERATE:
                data.put(TypeEnum.Enumerate, EnumerateType.parse(buffer));
                break;
            case LF_ARRAY:
                data.put(TypeEnum.Array, ArrayType.parse(buffer));
                break;
            // The three class-like kinds share one key and one parser; only the ClassKind passed
            // in tells them apart afterwards.
            case LF_CLASS:
                data.put(TypeEnum.Class, ClassType.parse(buffer, ClassKind.Class));
                break;
            case LF_STRUCTURE:
                data.put(TypeEnum.Class, ClassType.parse(buffer, ClassKind.Struct));
                break;
            case LF_INTERFACE:
                data.put(TypeEnum.Class, ClassType.parse(buffer, ClassKind.Interface));
                break;
            case LF_UNION:
                data.put(TypeEnum.Union, UnionType.parse(buffer));
                break;
            case LF_ENUM:
                data.put(TypeEnum.Enumeration, EnumerationType.parse(buffer));
                break;
            default:
                break;
        }
        return data;
    }
}
