package com.dravovik.crashsight.symtabtool.common;

// A variable of a subroutine; the symbol table keeps a list of them.
public class SubroutineVariable {
}
