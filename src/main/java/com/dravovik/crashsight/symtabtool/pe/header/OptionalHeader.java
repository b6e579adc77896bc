/*
 * The optional header of a PE32 or PE32+ image: its standard fields are skipped, the Windows
 * fields and data directories are kept.
 */
package com.dravovik.crashsight.symtabtool.pe.header;

import com.dravovik.crashsight.symtabtool.pdb.stream.ParseBuffer;
import lombok.Data;

@Data
public class OptionalHeader {
    private static final int MAGIC_PE32_PLUS = 0x20b;

    private WindowsFields windowsFields;
    private DataDirectories dataDirectories;

    public static OptionalHeader parse(ParseBuffer buffer) {
        OptionalHeader header = new OptionalHeader();
        boolean plus = buffer.readU16() == MAGIC_PE32_PLUS;
        // linker versions (2 bytes), sizes of code and data (12), entry point and base of code
        // (8), and the base of data that only PE32 has
        buffer.seek(buffer.getPosition() + (plus ? 22 : 26));
        header.windowsFields = WindowsFields.parse(buffer, plus);
        header.dataDirectories = DataDirectories.parse(buffer, header.windowsFields.getNumberOfRvaAndSizes());
        return header;
    }
}
