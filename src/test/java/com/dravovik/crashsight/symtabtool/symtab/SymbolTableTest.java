/*
 * Exercises SymbolTable in memory mode and in file mode. In file mode, adding more symbols than
 * one buffer holds spills a sorted run to a temp file, and sort or a later merge combines the
 * runs. Tests add symbols out of order and check several results: reading gives strictly rising
 * addresses; a repeated address and an address below the table's floor are dropped; lazy tables
 * merge only after initMergeFileOptimize; lastNext demangles; addAll pulls in another table's
 * symbols; and close removes the merged file.
 */
package com.dravovik.crashsight.symtabtool.symtab;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.function.Supplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

// SymbolTable's switches are static: each test sets those it relies on. performanceTestAsync shuts
// the shared executor down, so it runs last.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SymbolTableTest {
    // one more than a buffer holds, so adding them spills a run to a temp file
    private static final int SPILLING_COUNT = 100001;

    /**
     * Every test symbol spans four bytes from its address, so no two ranges overlap at the 8- and
     * 16-byte spacings used here.
     */
    private static Symbol symbol(long address, String function) {
        Symbol symbol = new Symbol();
        symbol.setAddress(address);
        symbol.setEndAddress(address + 4);
        symbol.setFunction(function);
        return symbol;
    }

    // Even addresses 0x1000.. spill as the first run; the odd ones between them and a repeat of
    // 0x1000 end up in the run that sort() writes.
    private static void fillTwoRuns(SymbolTable table) {
        // 100000 symbols at 16-byte steps, from 0x1000 up to 0x1000 + 16 * 99999.
        for (int i = 0; i < SPILLING_COUNT - 1; i++) {
            table.add(symbol(0x1000 + 16L * i, "f" + i));
        }
        table.add(symbol(0x1008, "odd0"));
        table.add(symbol(0x1018, "odd1"));
        table.add(symbol(0x1000, "repeat"));
        // 0x10 lies below the lowest address the table keeps and never comes out.
        table.add(symbol(0x10, "low"));
    }

    /**
     * Expects the two runs interleaved at the start, with 0x1008 and 0x1018 falling between
     * 0x1000, 0x1010 and 0x1020. After that, addresses must rise strictly, which also proves the
     * repeat is gone.
     */
    private static void assertTwoRunsInOrder(Supplier<Symbol> next) {
        long[] head = {0x1000, 0x1008, 0x1010, 0x1018, 0x1020};
        for (long address : head) {
            assertEquals(address, next.get().getAddress());
        }
        int count = head.length;
        long last = head[head.length - 1];
        for (Symbol s = next.get(); s != null; s = next.get()) {
            assertTrue(s.getAddress() > last);
            last = s.getAddress();
            count++;
        }
        // 100000 evens plus the 2 odd symbols make 100002, and the last is the highest even
        // address.
        assertEquals(SPILLING_COUNT - 1 + 2, count);
        assertEquals(0x1000 + 16L * (SPILLING_COUNT - 2), last);
    }

    @Test
    @Order(1)
    void inMemoryTableSortsAndRewinds() {
        // Memory mode drops 0x20 just as file mode drops 0x10, leaving 3 of the 4 added symbols.
        // rewind restarts reading from the lowest address.
        SymbolTable.setCacheToFile(false);
        SymbolTable table = new SymbolTable();
        table.add(symbol(0x3000, "c"));
        table.add(symbol(0x1000, "a"));
        table.add(symbol(0x20, "low"));
        table.add(symbol(0x2000, "b"));
        assertTrue(table.sort());
        assertEquals(3, table.size());
        assertEquals("a", table.next().getFunction());
        assertEquals("b", table.next().getFunction());
        assertEquals("c", table.next().getFunction());
        assertNull(table.next());
        assertTrue(table.rewind());
        assertEquals("a", table.lastNext().getFunction());
    }

    @Test
    @Order(2)
    void fileModeMergesRunsInOrder() {
        SymbolTable.setCacheToFile(true);
        SymbolTable.setAsyncWrite(true);
        // With false, sort already merges the runs: the size is final right after it, and
        // getSymtabFile names the merged file.
        SymbolTable table = new SymbolTable(false);
        fillTwoRuns(table);
        assertTrue(table.sort());
        // the repeat of 0x1000 and the address below the floor are gone
        assertEquals(SPILLING_COUNT + 1, table.size());
        assertTwoRunsInOrder(table::next);
        File merged = table.getSymtabFile();
        // close deletes the merged file and clears the table's reference to it.
        table.close();
        assertFalse(merged.exists());
        assertNull(table.getSymtabFile());
    }

    @Test
    @Order(3)
    void lazyMergeGivesEverySymbolInOrder() {
        SymbolTable.setCacheToFile(true);
        SymbolTable lastTable = new SymbolTable(true);
        fillTwoRuns(lastTable);
        assertTrue(lastTable.sort());
        // every stored symbol counts until the merge drops the repeat
        assertEquals(SPILLING_COUNT + 2, lastTable.size());
        // Must come before reading a lazy table. Once the full read has passed the repeated
        // 0x1000, the size falls to SPILLING_COUNT + 1.
        assertTrue(lastTable.initMergeFileOptimize());
        assertTwoRunsInOrder(lastTable::lastNext);
        assertEquals(SPILLING_COUNT + 1, lastTable.size());
        lastTable.close();

        SymbolTable nextTable = new SymbolTable(true);
        fillTwoRuns(nextTable);
        assertTrue(nextTable.sort());
        assertTrue(nextTable.initMergeFileOptimize());
        // next walks the same lazy merge, in the same order as lastNext.
        assertTwoRunsInOrder(nextTable::next);
        nextTable.close();
    }

    @Test
    @Order(4)
    void lastNextDemanglesItaniumNames() {
        SymbolTable.setCacheToFile(true);
        SymbolTable table = new SymbolTable(true);
        table.add(symbol(0x2000, "_ZN5Point3getEic"));
        table.add(symbol(0x1000, "plain name"));
        assertTrue(table.sort());
        assertTrue(table.initMergeFileOptimize());
        // The plain name keeps its space, since a parsed line splits off only the two addresses.
        // The Itanium name is demangled on the way out.
        assertEquals("plain name", table.lastNext().getFunction());
        assertEquals("Point::get(int, char)", table.lastNext().getFunction());
        assertNull(table.lastNext());
        table.close();
    }

    @Test
    @Order(5)
    void addAllTakesASortedTable() {
        SymbolTable.setCacheToFile(true);
        SymbolTable source = new SymbolTable(false);
        source.add(symbol(0x3000, "c"));
        source.add(symbol(0x1000, "a"));
        assertTrue(source.sort());

        SymbolTable table = new SymbolTable(false);
        table.add(symbol(0x2000, "b"));
        // The source was sorted first, as the test name requires; the target still needs its own
        // sort to place b between a and c.
        assertTrue(table.addAll(source));
        assertTrue(table.sort());
        assertEquals("a", table.next().getFunction());
        assertEquals("b", table.next().getFunction());
        assertEquals("c", table.next().getFunction());
        assertNull(table.next());
        source.close();
        table.close();

        // lazy mode: the source's symbols are still in its runs
        SymbolTable lazySource = new SymbolTable(true);
        fillTwoRuns(lazySource);
        assertTrue(lazySource.sort());
        SymbolTable lazyTable = new SymbolTable(true);
        assertTrue(lazyTable.addAll(lazySource));
        assertTrue(lazyTable.sort());
        // The target needs its own sort and merge before the source's symbols come out in order.
        assertTrue(lazyTable.initMergeFileOptimize());
        assertTwoRunsInOrder(lazyTable::next);
        lazySource.close();
        lazyTable.close();
    }

    @Test
    @Order(6)
    void performanceTestRunsToItsComparison() {
        SymbolTable.setCacheToFile(true);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output is captured so the printed count can be checked, and System.out is restored even
        // if the run throws.
        System.setOut(new PrintStream(printed));
        try {
            SymbolTable.performanceTestAsync();
        } finally {
            System.setOut(out);
        }
        // Only the count line is checked, not the rest of the printed text.
        assertTrue(printed.toString().contains("Symbol count: 200000"));
    }
}
