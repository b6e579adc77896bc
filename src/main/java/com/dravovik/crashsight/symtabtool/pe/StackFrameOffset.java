package com.dravovik.crashsight.symtabtool.pe;

// What a saved register's offset is taken from: the stack pointer, or the frame register.
public enum StackFrameOffset {
    RSP,
    FP
}
