package com.dravovik.crashsight.symtabtool.pdb.types;

// How much of a demangled name to keep; complete keeps all of it, as the demanglers print it.
public class DemangleOptions {
    public static DemangleOptions complete() {
        return new DemangleOptions();
    }
}
