/*
 * A symbol name and the language its mangling tells of. Demangling hands on to the LLVM tools
 * (Debian's llvm package): llvm-undname for MSVC names, llvm-cxxfilt for Itanium names.
 */
package com.dravovik.crashsight.symtabtool.pdb.types;

import com.dravovik.crashsight.symtabtool.common.utils.Log;
import lombok.Data;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

@Data
public class Name {
    private final String string;
    private final NameMangling mangling;
    private final Language language;

    // MSVC names start with '?', Itanium names with "_Z", or "__Z" where an extra underscore was
    // prefixed.
    public Language detectLanguage() {
        if (string.startsWith("?") || string.startsWith("_Z") || string.startsWith("__Z")) {
            return Language.Cpp;
        }
        return Language.Unknown;
    }

    // Drops the extra leading underscore of a "__Z" name.
    public static Name fixSymbolName(Name name) {
        if (name.string.startsWith("__Z")) {
            return new Name(name.string.substring(1), name.mangling, name.language);
        }
        return name;
    }

    // The demangled name, or null when the tool fails or cannot be started.
    public String demangle(DemangleOptions options) {
        String tool = string.startsWith("?") ? "llvm-undname" : "llvm-cxxfilt";
        try {
            Process process = new ProcessBuilder(tool, string).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String result = null;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                // llvm-undname echoes the name before the result; the last line printed is the result
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    if (!line.isEmpty()) {
                        result = line;
                    }
                }
            }
            return process.waitFor() == 0 ? result : null;
        } catch (IOException e) {
            Log.error("Failed to run " + tool, e);
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
