package com.dravovik.crashsight.symtabtool.pe;

// The unwind operations that give CFI rules; Other covers XMM saves and codes that give none.
public enum UnwindOperation {
    PushNonVolatile,
    Alloc,
    SetFPRegister,
    SaveNonVolatile,
    PushMachineFrame,
    Other
}
