package com.dravovik.crashsight.symtabtool.pdb.types;

import lombok.Data;

// A readable function name.
@Data
public class Undecorated {
    private final String name;
}
