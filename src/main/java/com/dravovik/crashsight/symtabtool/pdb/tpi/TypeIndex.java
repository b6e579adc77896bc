package com.dravovik.crashsight.symtabtool.pdb.tpi;

import com.dravovik.crashsight.symtabtool.pdb.stream.ParseBuffer;
import lombok.Data;

// The index of a type record; indexes below the stream's first index are primitive types.
@Data
public class TypeIndex {
    private final int index;

    public static TypeIndex parse(ParseBuffer buffer) {
        return new TypeIndex((int) buffer.readU32());
    }
}
