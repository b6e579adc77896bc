/*
 * The processor an image is built for; the text form goes into the MODULE line and the .sym file
 * name.
 */
package com.dravovik.crashsight.symtabtool.pdb;

public enum Cpu {
    X86("x86"),
    X86_64("x86_64"),
    ARM64("arm64"),
    Unknown("unknown");

    private final String text;

    Cpu(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
