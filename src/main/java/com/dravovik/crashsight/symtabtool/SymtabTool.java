/*
 * The tool's start: writes a .sym file for each PE image, or for the image beside each PDB, and
 * prints where it went.
 */
package com.dravovik.crashsight.symtabtool;

import com.dravovik.crashsight.symtabtool.common.utils.Log;
import com.dravovik.crashsight.symtabtool.pe.PeObject;

public class SymtabTool {
    public static void main(String[] args) {
        boolean useTempDir = args.length > 0 && args[0].equals("--tmp");
        int first = useTempDir ? 1 : 0;
        if (args.length == first) {
            Log.error("usage: symtabtool [--tmp] <image.exe | image.dll | image.pdb>...");
            System.exit(2);
        }

        boolean failed = false;
        for (int index = first; index < args.length; index++) {
            PeObject pe = new PeObject(args[index], args[index].toLowerCase().endsWith(".pdb") ? "PDB" : "PE");
            pe.useTempDir = useTempDir;
            if (pe.load()) {
                System.out.println(pe.symbolPath);
            } else {
                failed = true;
            }
        }
        if (failed) {
            System.exit(1);
        }
    }
}
