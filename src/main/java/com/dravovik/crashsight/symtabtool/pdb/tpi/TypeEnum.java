package com.dravovik.crashsight.symtabtool.pdb.tpi;

// The kinds of type record that TypeData can hold.
public enum TypeEnum {
    Class,
    Union,
    Primitive,
    MemberFunction,
    Procedure,
    Pointer,
    Array,
    Enumeration,
    Enumerate,
    Modifier,
    ArgumentList
}
