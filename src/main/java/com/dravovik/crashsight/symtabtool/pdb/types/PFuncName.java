package com.dravovik.crashsight.symtabtool.pdb.types;

import lombok.Data;

// A function's display name: an undecorated one, or a name left as it is when it could not be read.
@Data
public class PFuncName {
    // null when the name was left as it is
    private final Undecorated undecorated;
    // the name left as it is, null otherwise
    private final String unknownName;

    public static PFuncName getUnknown(String name) {
        return new PFuncName(null, name);
    }
}
