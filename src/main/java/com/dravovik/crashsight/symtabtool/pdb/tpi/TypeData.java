package com.dravovik.crashsight.symtabtool.pdb.tpi;

import java.util.EnumMap;

// One parsed type record keyed by its kind; empty for record kinds that are not parsed.
public class TypeData extends EnumMap<TypeEnum, Object> {
    public TypeData() {
        super(TypeEnum.class);
    }
}
