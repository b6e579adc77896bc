/*
 * One x64 unwind code, decoded from its slots of an UNWIND_INFO.
 */
package com.dravovik.crashsight.symtabtool.pe;

public class UnwindCode {
    static final String[] REGISTER_NAMES = {"$rax", "$rcx", "$rdx", "$rbx", "$rsp", "$rbp", "$rsi", "$rdi",
            "$r8", "$r9", "$r10", "$r11", "$r12", "$r13", "$r14", "$r15"};

    public UnwindOperation operation;
    public int register;
    // bytes allocated, or where a register is saved
    public int offset;
    public StackFrameOffset sfo = StackFrameOffset.RSP;
    // a machine frame that carries an error code
    public boolean is_error;

    // Decodes the code at byte position pos and returns the position of the next one.
    public int parse(byte[] codes, int pos, int frameRegister) {
        int op = codes[pos + 1] & 0x0f;
        int info = (codes[pos + 1] & 0xff) >> 4;
        register = info;
        operation = UnwindOperation.Other;
        switch (op) {
            case 0:
                operation = UnwindOperation.PushNonVolatile;
                return pos + 2;
            case 1:
                operation = UnwindOperation.Alloc;
                if (info == 0) {
                    offset = readU16(codes, pos + 2) * 8;
                    return pos + 4;
                }
                offset = readU16(codes, pos + 2) | readU16(codes, pos + 4) << 16;
                return pos + 6;
            case 2:
                operation = UnwindOperation.Alloc;
                offset = info * 8 + 8;
                return pos + 2;
            case 3:
                operation = UnwindOperation.SetFPRegister;
                return pos + 2;
            case 4:
            case 5:
                operation = UnwindOperation.SaveNonVolatile;
                sfo = frameRegister != 0 ? StackFrameOffset.FP : StackFrameOffset.RSP;
                if (op == 4) {
                    offset = readU16(codes, pos + 2) * 8;
                    return pos + 4;
                }
                offset = readU16(codes, pos + 2) | readU16(codes, pos + 4) << 16;
                return pos + 6;
            case 10:
                operation = UnwindOperation.PushMachineFrame;
                is_error = info == 1;
                return pos + 2;
            // epilog and XMM saves take two slots, their far forms three
            case 6:
            case 8:
                return pos + 4;
            case 7:
            case 9:
                return pos + 6;
            default:
                return pos + 2;
        }
    }

    private static int readU16(byte[] codes, int pos) {
        return (codes[pos] & 0xff) | (codes[pos + 1] & 0xff) << 8;
    }

    public String getRegisterName() {
        return REGISTER_NAMES[register];
    }
}
