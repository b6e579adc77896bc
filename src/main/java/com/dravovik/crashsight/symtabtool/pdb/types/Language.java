package com.dravovik.crashsight.symtabtool.pdb.types;

// The source language a mangled name tells of.
public enum Language {
    Unknown,
    Cpp
}
