/*
 * The kinds of primitive type, with the CodeView code that the low byte of a primitive type index
 * holds.
 */
package com.dravovik.crashsight.symtabtool.pdb.tpi;

public enum PrimitiveKind {
    NoType(0x00),
    Void(0x03),
    HRESULT(0x08),
    Char(0x10),
    UChar(0x20),
    RChar(0x70),
    WChar(0x71),
    RChar16(0x7a),
    RChar32(0x7b),
    RChar8(0x7c),
    I8(0x68),
    U8(0x69),
    Short(0x11),
    UShort(0x21),
    I16(0x72),
    U16(0x73),
    Long(0x12),
    ULong(0x22),
    I32(0x74),
    U32(0x75),
    Quad(0x13),
    UQuad(0x23),
    I64(0x76),
    U64(0x77),
    Octa(0x14),
    UOcta(0x24),
    I128(0x78),
    U128(0x79),
    F16(0x46),
    F32(0x40),
    F32PP(0x45),
    F48(0x44),
    F64(0x41),
    F80(0x42),
    F128(0x43),
    Complex32(0x50),
    Complex64(0x51),
    Complex80(0x52),
    Complex128(0x53),
    Bool8(0x30),
    Bool16(0x31),
    Bool32(0x32),
    Bool64(0x33);

    private final int code;

    PrimitiveKind(int code) {
        this.code = code;
    }

    // A code with no kind here is taken as NoType.
    public static PrimitiveKind fromCode(int code) {
        for (PrimitiveKind kind : values()) {
            if (kind.code == code) {
                return kind;
            }
        }
        return NoType;
    }
}
