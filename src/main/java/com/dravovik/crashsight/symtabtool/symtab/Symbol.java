/*
 * One symbol: an address range and its function name. Its text form, one line of "address
 * endAddress function" with the addresses in hex, is what the symbol table's temp files hold.
 */
package com.dravovik.crashsight.symtabtool.symtab;

import com.dravovik.crashsight.symtabtool.pdb.types.DemangleOptions;
import com.dravovik.crashsight.symtabtool.pdb.types.Language;
import com.dravovik.crashsight.symtabtool.pdb.types.Name;
import com.dravovik.crashsight.symtabtool.pdb.types.NameMangling;
import lombok.Data;

@Data
public class Symbol {
    private long address;
    private long endAddress;
    private String function = "";

    // Reads a line written by toString into this symbol; the function may contain spaces.
    public Symbol parseString(String line) {
        String[] parts = line.split(" ", 3);
        address = Long.parseUnsignedLong(parts[0], 16);
        endAddress = Long.parseUnsignedLong(parts[1], 16);
        function = parts.length > 2 ? parts[2] : "";
        return this;
    }

    public Symbol parseStringLast(String line) {
        return parseString(line).transformSymbol();
    }

    // The symbol as the last pass hands it out: C++ names demangled where the demangler can.
    public Symbol transformSymbol() {
        Symbol symbol = new Symbol();
        symbol.address = address;
        symbol.endAddress = endAddress;
        symbol.function = function;
        Name name = new Name(function, NameMangling.Mangled, Language.Unknown);
        if (name.detectLanguage() != Language.Unknown) {
            String demangled = Name.fixSymbolName(name).demangle(DemangleOptions.complete());
            if (demangled != null) {
                symbol.function = demangled;
            }
        }
        return symbol;
    }

    @Override
    public String toString() {
        return String.format("%x %x %s\n", address, endAddress, function);
    }
}
