/*
 * Reads an array record: the element type index, then an index type that is skipped, then a
 * numeric leaf giving the size.
 */
package com.dravovik.crashsight.symtabtool.pdb.tpi;

import com.dravovik.crashsight.symtabtool.pdb.common.Variant;
import com.dravovik.crashsight.symtabtool.pdb.stream.ParseBuffer;
import lombok.Data;

import java.util.List;

// LF_ARRAY; its size in bytes is its one dimension.
@Data
public class ArrayType {
    private TypeIndex elementType;
    private List<Long> dimensions;

    public static ArrayType parse(ParseBuffer buffer) {
        ArrayType type = new ArrayType();
        type.elementType = TypeIndex.parse(buffer);
        // index type
        buffer.readU32();
        // The leaf's value goes into an immutable one-element list, whatever width the leaf was
        // stored with.
        type.dimensions = List.of(Variant.parse(buffer).getValue());
        return type;
    }
}
