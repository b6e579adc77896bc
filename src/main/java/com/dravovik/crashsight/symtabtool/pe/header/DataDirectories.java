/*
 * The optional header's data directories that the tool reads: exception and debug.
 */
package com.dravovik.crashsight.symtabtool.pe.header;

import com.dravovik.crashsight.symtabtool.pdb.stream.ParseBuffer;
import lombok.Data;

@Data
public class DataDirectories {
    /**
     * Positions in the directory array: index 3 is the exception table and index 6 is the debug
     * table.
     */
    private static final int EXCEPTION_TABLE = 3;
    private static final int DEBUG_TABLE = 6;

    // null when the image has no such directory
    private DataDirectory exceptionTable;
    private DataDirectory debugTable;

    /**
     * Reads count entries of eight bytes each, an address and then a size, so the buffer ends past
     * the whole array. Only the two tracked entries are kept. For example, a count of 16 reads 128
     * bytes.
     */
    public static DataDirectories parse(ParseBuffer buffer, long count) {
        DataDirectories directories = new DataDirectories();
        for (int index = 0; index < count; index++) {
            DataDirectory directory = new DataDirectory(buffer.readU32(), buffer.readU32());
            // An empty entry still consumes its eight bytes, so later indexes stay aligned, and
            // its field is left null.
            if (directory.getSize() == 0) {
                continue;
            }
            if (index == EXCEPTION_TABLE) {
                directories.exceptionTable = directory;
            } else if (index == DEBUG_TABLE) {
                directories.debugTable = directory;
            }
        }
        return directories;
    }
}
