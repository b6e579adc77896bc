/*
 * Runs TypeDumper over a fixed TPI stream and checks the text it renders for function signatures,
 * pointers, references and arrays. Each test builds its own dumper through a helper with a flags
 * value, and individual bits of that value change spacing, keywords and return types in the
 * output. Further tests cover the sizes the dumper computes for forward references, enums and
 * arrays, and how demangle treats Microsoft-decorated, Itanium, plain and malformed names.
 */
package com.dravovik.crashsight.symtabtool.pdb.types;

import com.dravovik.crashsight.symtabtool.pdb.stream.ParseBuffer;
import com.dravovik.crashsight.symtabtool.pdb.tpi.ArrayType;
import com.dravovik.crashsight.symtabtool.pdb.tpi.ItemInformation;
import com.dravovik.crashsight.symtabtool.pdb.tpi.TypeEnum;
import com.dravovik.crashsight.symtabtool.pdb.tpi.TypeIndex;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

// Type indexes are those of src/test/resources/pdb/tpi.bin, built from types.cpp beside it.
class TypeDumperTest {
    private static final TypeIndex GET = new TypeIndex(0x1004);
    private static final TypeIndex MAKE = new TypeIndex(0x1006);
    private static final TypeIndex ADD = new TypeIndex(0x100A);
    private static final TypeIndex FWD_PTR = new TypeIndex(0x100E);
    private static final TypeIndex CONST_CHAR_PTR = new TypeIndex(0x1019);
    private static final TypeIndex ARRAY_PTR = new TypeIndex(0x101C);
    private static final TypeIndex MEMBER_PTR = new TypeIndex(0x101D);
    private static final TypeIndex INT_REF = new TypeIndex(0x101E);
    private static final TypeIndex GRID = new TypeIndex(0x101F);

    /**
     * Reads the whole resource into a ParseBuffer and wraps it as item information, so each dumper
     * starts from the same bytes.
     */
    private static TypeDumper dumper(int flags) throws Exception {
        byte[] tpi = Files.readAllBytes(Paths.get(TypeDumperTest.class.getResource("/pdb/tpi.bin").toURI()));
        return new TypeDumper(new ItemInformation(new ParseBuffer(tpi)), 8, new DumperFlags(flags));
    }

    /**
     * Compares only the undecorated text; a name that has none would fail here with a
     * NullPointerException.
     */
    private static String text(PFuncName name) {
        return name.getUndecorated().getName();
    }

    @Test
    void dumpFunctionRendersSignatures() throws Exception {
        TypeDumper dumper = dumper(0);
        // By default a const member shows const after its parameter list and a static member gets
        // a static prefix. Parameters are joined by a comma with no space.
        assertEquals("int Point::get(int,char) const", text(dumper.dumpFunction("Point::get", GET)));
        assertEquals("static int Point::make()", text(dumper.dumpFunction("Point::make", MAKE)));
        assertEquals("int add(int,char)", text(dumper.dumpFunction("add", ADD)));
    }

    @Test
    void flagsChangeTheText() throws Exception {
        // Flag 1 drops the return type and flag 2 puts a space after each comma. Flag 4 puts a
        // space before * and &, and flag 8 drops the struct keyword.
        assertEquals("Point::get(int,char) const", text(dumper(1).dumpFunction("Point::get", GET)));
        assertEquals("int add(int, char)", text(dumper(2).dumpFunction("add", ADD)));
        assertEquals("char const *", dumper(4).dumpIndex(CONST_CHAR_PTR));
        assertEquals("int &", dumper(4).dumpIndex(INT_REF));
        assertEquals("Fwd*", dumper(8).dumpIndex(FWD_PTR));
    }

    @Test
    void pointerTexts() throws Exception {
        TypeDumper dumper = dumper(0);
        assertEquals("struct Fwd*", dumper.dumpIndex(FWD_PTR));
        assertEquals("char const*", dumper.dumpIndex(CONST_CHAR_PTR));
        // A pointer to an array puts * after the bounds, and the member pointer renders as int::*.
        assertEquals("int[4]*", dumper.dumpIndex(ARRAY_PTR));
        assertEquals("int::*", dumper.dumpIndex(MEMBER_PTR));
        assertEquals("int&", dumper.dumpIndex(INT_REF));
    }

    @Test
    void sizesAndArrays() throws Exception {
        TypeDumper dumper = dumper(0);
        // forward references to Fwd and Un, sized from their full definitions
        assertEquals(16, dumper.getTypeSize(new TypeIndex(0x100D)));
        assertEquals(8, dumper.getTypeSize(new TypeIndex(0x1012)));
        // enum Color, sized by its underlying int
        assertEquals(4, dumper.getTypeSize(new TypeIndex(0x1017)));
        // Three rows of four 4-byte ints give 3 * 4 * 4 = 48 bytes. dumpArray prints the outer
        // bound first.
        assertEquals(48, dumper.getTypeSize(GRID));
        assertEquals("int[3][4]", dumper.dumpArray((ArrayType) dumper.find(GRID).get(TypeEnum.Array)));
    }

    @Test
    void demangleHandsOnToLlvm() throws Exception {
        TypeDumper dumper = dumper(0);
        // Microsoft-decorated names come back with a space after each comma and keep static and
        // const. The Itanium name has no return type in its text.
        assertEquals("int Point::get(int, char) const", text(dumper.demangle("?get@Point@@QEBAHHD@Z")));
        assertEquals("static int Point::make", text(dumper.demangle("?make@Point@@SAHXZ")));
        assertEquals("Point::get(int, char)", text(dumper.demangle("_ZN5Point3getEic")));
        // A name with no decoration yields no undecorated form and is kept as the unknown name
        // instead.
        PFuncName plain = dumper.demangle("add");
        assertNull(plain.getUndecorated());
        assertEquals("add", plain.getUnknownName());
        // A decorated name that cannot be parsed comes back unchanged as its undecorated text.
        assertEquals("?bad", text(dumper.demangle("?bad")));
    }
}
