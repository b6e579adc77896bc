/*
 * The exception directory of an x64 image: a table of RUNTIME_FUNCTION entries.
 */
package com.dravovik.crashsight.symtabtool.pe;

import com.dravovik.crashsight.symtabtool.pdb.stream.ParseBuffer;
import lombok.Data;

@Data
public class ExceptionData {
    // file offset and size in bytes of the directory
    private final long offset;
    private final long size;

    public RuntimeFunction[] findFunctions(ParseBuffer buffer) {
        RuntimeFunction[] functions = new RuntimeFunction[(int) (size / RuntimeFunction.SIZE)];
        buffer.seek(offset);
        for (int index = 0; index < functions.length; index++) {
            functions[index] = RuntimeFunction.parse(buffer);
        }
        return functions;
    }
}
