/*
 * The mangling state recorded with a Name; Mangled is its only value.
 */
package com.dravovik.crashsight.symtabtool.pdb.types;

public enum NameMangling {
    Mangled
}
