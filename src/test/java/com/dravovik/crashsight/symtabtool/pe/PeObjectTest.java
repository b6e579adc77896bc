/*
 * Runs the PE path end to end on fixture images copied into a temporary directory. The tool's main
 * entry writes a .sym file whose MODULE, INFO and STACK CFI lines are compared in full.
 * PeObject.load is checked for an image found beside a PDB path, for an image whose name has no
 * extension, and for refused inputs. PeObject.test is checked on real and fake bytes, including
 * that it leaves the buffer position where it was.
 */
package com.dravovik.crashsight.symtabtool.pe;

import com.dravovik.crashsight.symtabtool.SymtabTool;
import com.dravovik.crashsight.symtabtool.pdb.stream.ParseBuffer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PeObjectTest {
    /**
     * The debug id that app.exe carries, as it appears in MODULE lines and in sym file names.
     */
    private static final String DEBUG_ID = "03BB8254F93484134C4C44205044422E1";

    @TempDir
    Path dir;

    /**
     * Copies a /pe/ resource into the temp directory under the given name, so a test can choose
     * the file name and extension that load sees.
     */
    private Path fixture(String name, String as) throws Exception {
        Path target = dir.resolve(as);
        Files.copy(Paths.get(getClass().getResource("/pe/" + name).toURI()), target);
        return target;
    }

    @Test
    void startWritesSymFileFromImage() throws Exception {
        Path exe = fixture("app.exe", "app.exe");
        SymtabTool.main(new String[] {exe.toString()});

        // The sym file is written beside the image and named by joining the prefix, the CPU, the
        // base name without extension and the debug id with &.
        Path sym = dir.resolve("crashsightSymbol&x86_64&app&" + DEBUG_ID + ".sym");
        // Each function gets an INIT line with the CFA at rsp and the return address 8 below it,
        // then one line of rules for after its prolog. For example, push rbx plus alloc 32 gives 8
        // + 32 + 8 = 48, with rbx at CFA - 16. The chained entry adds its own 1 MiB alloc to the
        // parent's push: 1048576 + 8 + 8 = 1048592.
        assertEquals("MODULE windows x86_64 " + DEBUG_ID + " app.exe\n"
                + "INFO CODE_ID 6b22b3d94000 app.exe\n"
                // push rbx, alloc 32
                + "STACK CFI INIT 1000 b .cfa: $rsp .ra: .cfa 8 - ^\n"
                + "STACK CFI 1000 .cfa: $rsp 48 + $rbx: .cfa 16 - ^\n"
                // push rbp, large alloc, set frame rbp+32, save rsi relative to the frame
                + "STACK CFI INIT 100b 12 .cfa: $rsp .ra: .cfa 8 - ^\n"
                + "STACK CFI 100b .cfa: $rbp 4096 + $rbp: .cfa 16 - ^ $rsi: $rbp 48 + ^\n"
                // alloc 40, save rdi relative to RSP
                + "STACK CFI INIT 101d a .cfa: $rsp .ra: .cfa 8 - ^\n"
                + "STACK CFI 101d .cfa: $rsp 48 + $rdi: .cfa 32 - ^\n"
                // machine frame with error code, push r12
                + "STACK CFI INIT 1027 3 .cfa: $rsp .ra: .cfa 8 - ^\n"
                + "STACK CFI 1027 .cfa: $rsp 64 + $rsp: .cfa 24 - ^ .ra: .cfa 48 - ^ $r12: .cfa 64 - ^\n"
                + "STACK CFI INIT 102a c .cfa: $rsp .ra: .cfa 8 - ^\n"
                + "STACK CFI 102a .cfa: $rsp 16 + $r13: .cfa 16 - ^\n"
                // chained to 102a: its 1 MiB alloc, then the parent's push r13
                + "STACK CFI INIT 102d 8 .cfa: $rsp .ra: .cfa 8 - ^\n"
                + "STACK CFI 102d .cfa: $rsp 1048592 + $r13: .cfa 1048592 - ^\n\n", Files.readString(sym));
    }

    @Test
    void loadTakesImageBesidePdbAndRefusesOthers() throws Exception {
        fixture("app.exe", "app.exe");
        // No app.pdb exists in the directory, yet load succeeds using app.exe beside it, and the
        // MODULE line still names the PDB.
        PeObject fromPdb = new PeObject(dir.resolve("app.pdb").toString(), "PDB");
        assertTrue(fromPdb.load());
        assertEquals(new File(dir.toFile(), "crashsightSymbol&x86_64&app&" + DEBUG_ID + ".sym").getPath(), fromPdb.symbolPath);
        assertTrue(Files.readString(Paths.get(fromPdb.symbolPath)).startsWith("MODULE windows x86_64 " + DEBUG_ID + " app.pdb\n"));

        // An image whose name has no dot still yields the base name app in its sym file name.
        PeObject noDot = new PeObject(fixture("app.exe", "app").toString(), "PE");
        assertTrue(noDot.load());
        assertTrue(noDot.symbolPath.endsWith("crashsightSymbol&x86_64&app&" + DEBUG_ID + ".sym"));

        // load returns false for the x86 and nodebug fixtures and for a path with no file.
        assertFalse(new PeObject(fixture("x86.exe", "x86.exe").toString(), "PE").load());
        assertFalse(new PeObject(fixture("nodebug.exe", "nodebug.exe").toString(), "PE").load());
        assertFalse(new PeObject(dir.resolve("missing.exe").toString(), "PE").load());
    }

    @Test
    void testTellsPeFromOtherBytes() throws Exception {
        PeObject pe = new PeObject(fixture("app.exe", "app.exe").toString(), "PE");
        ParseBuffer image = new ParseBuffer(Files.readAllBytes(dir.resolve("app.exe")));
        // test is called from position 8 and must leave the position there. Bytes that start with
        // MZ but hold no PE image are rejected.
        image.seek(8);
        assertTrue(pe.test(image));
        assertEquals(8, image.getPosition());
        assertFalse(pe.test(new ParseBuffer("MZ but not a PE image, only some text".getBytes())));
    }
}
