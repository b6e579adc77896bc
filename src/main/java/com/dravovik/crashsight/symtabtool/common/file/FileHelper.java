/*
 * Opens, closes and creates the files that the symbol writers and the symbol table's temp runs
 * use. A failure is logged and answered with null or false, which the callers test for.
 */
package com.dravovik.crashsight.symtabtool.common.file;

import com.dravovik.crashsight.symtabtool.common.utils.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

public class FileHelper {
    public static File createTempFile(String prefix, String suffix) {
        try {
            return File.createTempFile(prefix, suffix);
        } catch (IOException e) {
            Log.error("Failed to create temp file", e);
            return null;
        }
    }

    public static BufferedWriter openFileWriter(File file) {
        try {
            return new BufferedWriter(new FileWriter(file, StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.error("Failed to open " + file + " for writing", e);
            return null;
        }
    }

    public static BufferedReader openFileReader(File file) {
        try {
            return new BufferedReader(new FileReader(file, StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.error("Failed to open " + file + " for reading", e);
            return null;
        }
    }

    // Opens one reader per file; when any fails, those already opened are closed and null returned.
    public static Vector<BufferedReader> openFiles(Vector<File> files) {
        Vector<BufferedReader> readers = new Vector<>();
        for (File file : files) {
            BufferedReader reader = openFileReader(file);
            if (reader == null) {
                closeFiles(readers);
                return null;
            }
            readers.add(reader);
        }
        return readers;
    }

    public static boolean closeFile(Closeable file) {
        try {
            file.close();
            return true;
        } catch (IOException e) {
            Log.error("Failed to close file", e);
            return false;
        }
    }

    public static void closeFiles(Vector<BufferedReader> files) {
        for (BufferedReader file : files) {
            closeFile(file);
        }
    }
}
