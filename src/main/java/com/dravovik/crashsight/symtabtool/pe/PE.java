/*
 * A parsed PE image: headers, section table, where its exception directory lies, and the debug id
 * taken from its CodeView debug record.
 */
package com.dravovik.crashsight.symtabtool.pe;

import com.dravovik.crashsight.symtabtool.pdb.Cpu;
import com.dravovik.crashsight.symtabtool.pdb.stream.ParseBuffer;
import com.dravovik.crashsight.symtabtool.pe.header.DataDirectories;
import com.dravovik.crashsight.symtabtool.pe.header.DataDirectory;
import com.dravovik.crashsight.symtabtool.pe.header.Header;
import lombok.Getter;

public class PE {
    private static final int MACHINE_I386 = 0x14c;
    private static final int MACHINE_AMD64 = 0x8664;
    private static final int MACHINE_ARM64 = 0xaa64;
    private static final int DEBUG_DIRECTORY_ENTRY_SIZE = 28;
    private static final long DEBUG_TYPE_CODEVIEW = 2;
    private static final long CODEVIEW_RSDS = 0x53445352L;

    @Getter
    private Header header;
    // "" when the image has no CodeView RSDS record
    @Getter
    private String debugId = "";
    public Section[] sections;
    // null when the image has no exception directory
    public ExceptionData exceptionData;
    public long fileAlignment;

    public static PE parse(ParseBuffer buffer) {
        PE pe = new PE();
        pe.header = Header.parse(buffer);
        pe.fileAlignment = pe.header.getOptionalHeader().getWindowsFields().getFileAlignment();

        buffer.seek(pe.header.getSectionTableOffset());
        pe.sections = new Section[pe.header.getCoffHeader().getNumberOfSections()];
        for (int index = 0; index < pe.sections.length; index++) {
            pe.sections[index] = Section.parse(buffer);
        }

        DataDirectories directories = pe.header.getOptionalHeader().getDataDirectories();
        DataDirectory exceptionTable = directories.getExceptionTable();
        if (exceptionTable != null) {
            pe.exceptionData = new ExceptionData(pe.rvaToOffset(exceptionTable.getVirtualAddress()), exceptionTable.getSize());
        }
        if (directories.getDebugTable() != null) {
            pe.debugId = readDebugId(buffer, pe.rvaToOffset(directories.getDebugTable().getVirtualAddress()),
                    directories.getDebugTable().getSize());
        }
        return pe;
    }

    // The GUID of the first CodeView RSDS record as Data1, Data2, Data3 and the eight bytes of
    // Data4 in upper-case hex, followed by the age.
    private static String readDebugId(ParseBuffer buffer, long offset, long size) {
        for (long entry = offset; entry + DEBUG_DIRECTORY_ENTRY_SIZE <= offset + size; entry += DEBUG_DIRECTORY_ENTRY_SIZE) {
            // characteristics, time stamp, major and minor version
            buffer.seek(entry + 12);
            long type = buffer.readU32();
            // size and address of the data
            buffer.seek(entry + 24);
            long pointerToRawData = buffer.readU32();
            if (type != DEBUG_TYPE_CODEVIEW) {
                continue;
            }
            buffer.seek(pointerToRawData);
            if (buffer.readU32() != CODEVIEW_RSDS) {
                continue;
            }
            StringBuilder id = new StringBuilder(String.format("%08X%04X%04X", buffer.readU32(), buffer.readU16(), buffer.readU16()));
            for (byte b : buffer.readBytes(8)) {
                id.append(String.format("%02X", b));
            }
            return id.append(String.format("%X", buffer.readU32())).toString();
        }
        return "";
    }

    // Same mapping as PeObject uses for unwind infos; -1 when no section holds the address.
    private long rvaToOffset(long rva) {
        for (Section section : sections) {
            if (section.is_in_section(rva, fileAlignment)) {
                return rva - section.virtualAddress + (section.pointerToRawData & -512L);
            }
        }
        return -1;
    }

    public Cpu getCpu() {
        switch (header.getCoffHeader().getMachine()) {
            case MACHINE_I386:
                return Cpu.X86;
            case MACHINE_AMD64:
                return Cpu.X86_64;
            case MACHINE_ARM64:
                return Cpu.ARM64;
            default:
                return Cpu.Unknown;
        }
    }
}
