/*
 * A byte array with a read position and little-endian reads, used for PE images and PDB streams.
 * Unsigned 32-bit values come back as long so that they keep their sign.
 */
package com.dravovik.crashsight.symtabtool.pdb.stream;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class ParseBuffer {
    private final ByteBuffer buffer;

    public ParseBuffer(byte[] bytes) {
        this.buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    public int getPosition() {
        return buffer.position();
    }

    public void seek(long position) {
        buffer.position((int) position);
    }

    public int size() {
        return buffer.limit();
    }

    public int readU8() {
        return buffer.get() & 0xff;
    }

    public int readU16() {
        return buffer.getShort() & 0xffff;
    }

    public long readU32() {
        return buffer.getInt() & 0xffffffffL;
    }

    public long readU64() {
        return buffer.getLong();
    }

    // A NUL-terminated UTF-8 string; the position ends past the NUL.
    public String readCString() {
        int start = buffer.position();
        while (buffer.get() != 0) {
        }
        return new String(buffer.array(), start, buffer.position() - 1 - start, StandardCharsets.UTF_8);
    }

    public byte[] readBytes(int count) {
        byte[] bytes = new byte[count];
        buffer.get(bytes);
        return bytes;
    }
}
