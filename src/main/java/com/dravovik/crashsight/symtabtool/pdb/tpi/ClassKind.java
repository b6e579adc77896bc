/*
 * Which of the three record kinds a ClassType was read from.
 */
package com.dravovik.crashsight.symtabtool.pdb.tpi;

public enum ClassKind {
    Class,
    Struct,
    Interface
}
