/*
 * An x64 UNWIND_INFO: its frame register, the raw unwind code slots, and the parent function when
 * the info is chained.
 */
package com.dravovik.crashsight.symtabtool.pe;

import com.dravovik.crashsight.symtabtool.pdb.stream.ParseBuffer;

public class UnwindInfo {
    private static final int UNW_FLAG_CHAININFO = 0x4;

    // null until parsed; two bytes per slot
    public byte[] code_bytes;
    public int frame_register;
    // in bytes, the scaled FrameOffset
    public int frame_register_offset;
    public RuntimeFunction chained_info;

    public void parse(ParseBuffer buffer, long fileOffset) {
        buffer.seek(fileOffset);
        // the version sits in the low three bits, the flags above them
        int flags = buffer.readU8() >> 3;
        // prolog size
        buffer.readU8();
        int codeCount = buffer.readU8();
        int frame = buffer.readU8();
        frame_register = frame & 0x0f;
        frame_register_offset = (frame >> 4) * 16;
        code_bytes = buffer.readBytes(codeCount * 2);
        if ((flags & UNW_FLAG_CHAININFO) != 0) {
            // the slots are padded to an even count
            if (codeCount % 2 == 1) {
                buffer.readU16();
            }
            chained_info = RuntimeFunction.parse(buffer);
        }
    }

    public String getFrameRegisterName() {
        return UnwindCode.REGISTER_NAMES[frame_register];
    }
}
