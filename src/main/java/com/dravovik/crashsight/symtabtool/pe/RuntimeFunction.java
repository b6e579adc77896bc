/*
 * A RUNTIME_FUNCTION entry of the exception directory; all three values are RVAs.
 */
package com.dravovik.crashsight.symtabtool.pe;

import com.dravovik.crashsight.symtabtool.pdb.stream.ParseBuffer;

public class RuntimeFunction {
    public static final int SIZE = 12;

    public long beginAddr;
    public long endAddr;
    public long unwind_info_addr;

    public static RuntimeFunction parse(ParseBuffer buffer) {
        RuntimeFunction function = new RuntimeFunction();
        function.beginAddr = buffer.readU32();
        function.endAddr = buffer.readU32();
        function.unwind_info_addr = buffer.readU32();
        return function;
    }
}
