/*
 * The Windows-specific fields of the optional header; 32 or 64 bits wide where PE32 and PE32+
 * differ.
 */
package com.dravovik.crashsight.symtabtool.pe.header;

import com.dravovik.crashsight.symtabtool.pdb.stream.ParseBuffer;
import lombok.Data;

@Data
public class WindowsFields {
    private long fileAlignment;
    private long sizeOfImage;
    private long numberOfRvaAndSizes;

    public static WindowsFields parse(ParseBuffer buffer, boolean plus) {
        WindowsFields fields = new WindowsFields();
        // image base, section alignment
        buffer.seek(buffer.getPosition() + (plus ? 8 : 4) + 4);
        fields.fileAlignment = buffer.readU32();
        // OS, image and subsystem versions (12 bytes), Win32 version value
        buffer.seek(buffer.getPosition() + 16);
        fields.sizeOfImage = buffer.readU32();
        // size of headers, checksum, subsystem, DLL characteristics (12 bytes), the stack and
        // heap reserve and commit sizes, loader flags
        buffer.seek(buffer.getPosition() + 12 + (plus ? 32 : 16) + 4);
        fields.numberOfRvaAndSizes = buffer.readU32();
        return fields;
    }
}
