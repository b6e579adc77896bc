/*
 * Reads an argument list record: an unsigned 32-bit count, then that many 32-bit type indexes,
 * kept in order; a zero count leaves the list empty.
 */
package com.dravovik.crashsight.symtabtool.pdb.tpi;

import com.dravovik.crashsight.symtabtool.pdb.stream.ParseBuffer;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

// LF_ARGLIST
@Data
public class ArgumentList {
    private final List<TypeIndex> arguments = new ArrayList<>();

    public static ArgumentList parse(ParseBuffer buffer) {
        ArgumentList list = new ArgumentList();
        for (long count = buffer.readU32(); count > 0; count--) {
            list.arguments.add(TypeIndex.parse(buffer));
        }
        return list;
    }
}
