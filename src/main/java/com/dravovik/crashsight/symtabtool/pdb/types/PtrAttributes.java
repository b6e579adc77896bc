package com.dravovik.crashsight.symtabtool.pdb.types;

import com.dravovik.crashsight.symtabtool.pdb.tpi.PointerMode;
import lombok.AllArgsConstructor;

// One pointer layer as TypeDumper prints it.
@AllArgsConstructor
public class PtrAttributes {
    public boolean isPointeeConst;
    public boolean isPointerConst;
    public PointerMode mode;
}
