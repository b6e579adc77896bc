package com.dravovik.crashsight.symtabtool.pdb.tpi;

// Member stands for both pointers to data members and pointers to member functions.
public enum PointerMode {
    Pointer,
    LValueReference,
    Member,
    RValueReference
}
