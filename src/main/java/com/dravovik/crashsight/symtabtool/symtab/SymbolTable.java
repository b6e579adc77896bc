/*
 * Collects symbols, sorts them by address and hands them back one at a time, either from an
 * in-memory vector or through sorted temp files. With file caching on, add() buffers symbols and
 * spills each full buffer to a sorted run file, written on the calling thread or on a shared
 * two-thread pool. sort() flushes the rest and waits for pending writes. It then either merges
 * every run into one output file or leaves the runs for a lazy merge driven by
 * initMergeFileOptimize and next/lastNext. close() waits briefly for writers, then releases
 * readers and deletes every temp file.
 */
package com.dravovik.crashsight.symtabtool.symtab;

import com.dravovik.crashsight.symtabtool.common.SubroutineVariable;
import com.dravovik.crashsight.symtabtool.common.file.FileHelper;
import com.dravovik.crashsight.symtabtool.common.utils.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class SymbolTable {
    private static final String FILE_PREFIX = "symtab";
    /**
     * Once file caching is on and the buffer holds this many symbols, the next add() spills it to
     * a sorted run file, so each table keeps at most this many symbols buffered, plus any copies
     * still queued for async writing.
     */
    private static final long TMP_TABLE_MAX_COUNT = 100000;
    /**
     * Addresses below this are dropped: add() skips them, and the merge paths neither write nor
     * count them.
     */
    private static final long FLOOR_BORDER = 0x100;
    /**
     * Static, so every table shares it: true selects temp-file spilling and merging, false keeps
     * all symbols in the vector and sorts them in place.
     */
    private static boolean cacheToFile = true;
    /**
     * With file caching this holds only symbols added since the last spill; without it, it holds
     * every symbol.
     */
    public final Vector<Symbol> symbolTable = new Vector<>();
    public final List<SubroutineVariable> subroutineVariables = new ArrayList<>();
    /**
     * Sorted run files written by spills or copied in by addAll; the merge reads them and then
     * deletes them.
     */
    private final Vector<File> fileTable;
    public static long total_cost = 0;
    // orders symbols by ascending address
    private final Comparator<Symbol> comparator = (s1, s2) -> Long.compare(s1.getAddress(), s2.getAddress());
    /**
     * Output file created by sort(); next()/rewind() read it in the non-lazy mode, and close()
     * deletes it.
     */
    private File symtabFile = null;
    private BufferedReader symtabFileReader = null;
    /**
     * Reset to 0 when sort creates the output file for the merge, or in lazy mode when
     * initMergeFileOptimize starts it, then rebuilt as the merge emits symbols at or above
     * FLOOR_BORDER.
     */
    private long symbolNumber;
    /**
     * Cursor for in-memory iteration; rewind() puts it back to 0.
     */
    private int indexOfSymbolTable = 0;
    private boolean hasDwarfInfo = false;
    /**
     * Static and shared: when true, sort() stops after spilling, and symbols are merged lazily as
     * next/lastNext pull them instead of into symtabFile.
     */
    public static boolean isMergeOptimized = true;
    /**
     * Lazy-merge state: one reader per run file, plus a map keyed by address that holds the
     * current head symbol of each reader.
     */
    private Vector<BufferedReader> brTable;
    private TreeMap<Symbol, BufferedReader> mergMap;

    // 异步写入相关配置
    private static final int ASYNC_THREAD_POOL_SIZE = 2;
    private static final int ASYNC_QUEUE_CAPACITY = 100;
    private static boolean enableAsyncWrite = true; // 异步写入开关

    /**
     * Ensures the pool is created once and shut down once; writeToFile checks it to decide whether
     * the pool can take work.
     */
    private static final AtomicBoolean asyncExecutorInitialized = new AtomicBoolean(false);
    private static ExecutorService asyncWriteExecutor;
    /**
     * Counts submitted but unfinished async writes across all tables, so sort() and close() also
     * wait on writes queued by other tables.
     */
    private static final AtomicInteger workingTask = new AtomicInteger(0);

    // 静态初始化异步执行器
    static {
        // The pool exists as soon as the class loads, so async writing is available by default.
        initializeAsyncExecutor();
    }

    public SymbolTable() {
        this.symbolNumber = 0;
        this.fileTable = new Vector<>();
    }

    public SymbolTable(boolean isMergeOptimized) {
        this.symbolNumber = 0;
        this.fileTable = new Vector<>();
        SymbolTable.isMergeOptimized = isMergeOptimized;
    }

    /**
     * Builds a fixed pool of two threads over an unbounded LinkedBlockingQueue, so submissions are
     * rejected only after shutdown, not because the queue is full.
     */
    private static synchronized void initializeAsyncExecutor() {
        if (asyncExecutorInitialized.compareAndSet(false, true)) {
            asyncWriteExecutor = new ThreadPoolExecutor(
                    ASYNC_THREAD_POOL_SIZE,
                    ASYNC_THREAD_POOL_SIZE,
                    60L,
                    TimeUnit.SECONDS,
                    new LinkedBlockingQueue<>(),
                    new ThreadFactory() {
                        private final AtomicInteger threadNumber = new AtomicInteger(1);

                        @Override
                        public Thread newThread(Runnable r) {
                            Thread t = new Thread(r, "SymbolTable-AsyncWrite-" + threadNumber.getAndIncrement());
                            // Daemon threads do not keep the JVM alive, so queued writes can be
                            // lost at exit unless sort, close or shutdownAsyncExecutor waits for
                            // them first.
                            t.setDaemon(true);
                            return t;
                        }
                    }
            );
        }
    }

    /**
     * Waits up to 30 s for queued writes, then interrupts the workers and waits 10 s more.
     * Clearing the flag makes later writeToFile calls fall back to synchronous writes.
     */
    public static synchronized void shutdownAsyncExecutor() {
        if (asyncExecutorInitialized.compareAndSet(true, false)) {
            try {
                asyncWriteExecutor.shutdown();
                if (!asyncWriteExecutor.awaitTermination(30, TimeUnit.SECONDS)) {
                    asyncWriteExecutor.shutdownNow();
                    if (!asyncWriteExecutor.awaitTermination(10, TimeUnit.SECONDS)) {
                        Log.warn("Async write executor did not terminate gracefully");
                    }
                }
            } catch (InterruptedException e) {
                asyncWriteExecutor.shutdownNow();
                // Restores the interrupt status so the caller can still see that it was
                // interrupted.
                Thread.currentThread().interrupt();
                Log.warn("Async write executor shutdown interrupted");
            }
            asyncWriteExecutor = null;
        }
    }


    public static void setCacheToFile(boolean f) {
        cacheToFile = f;
    }

    public static void setAsyncWrite(boolean enabled) {
        enableAsyncWrite = enabled;
    }

    public static boolean isAsyncWriteEnabled() {
        return enableAsyncWrite;
    }

    /**
     * Sorts in place by ascending address using the shared comparator.
     */
    private void sortTable(Vector<Symbol> table) {
        table.sort(comparator);
    }

    public File getSymtabFile() {
        return symtabFile;
    }

    public long size() {
        return symbolNumber;
    }

    public boolean isEmpty() {
        if (0 == symbolNumber) {
            return true;
        }
        return false;
    }

    public Symbol next() {
        if (cacheToFile) {
            // 合并操作优化
            if (isMergeOptimized) {
                // Pulls from the lazy merge; initMergeFileOptimize must have run after sort(), or
                // getNextSymbol finds no merge map and ends the merge.
                return getNextSymbol();
            }
            // The first call opens the reader through rewind(), which also runs sort() when no
            // output file exists yet.
            if (null == symtabFileReader) {
                if (!rewind()) {
                    return null;
                }
            }

            Symbol s = readFromFile(symtabFileReader);
            // At end of file the reader is closed and cleared, so the next call reopens the file
            // from its first line.
            if (null == s) {
                FileHelper.closeFile(symtabFileReader);
                symtabFileReader = null;
            }
            return s;
        } else {
            // The post-increment keeps moving past the end, so every call after the last symbol
            // returns null until rewind() resets the cursor.
            int tmpIndex = indexOfSymbolTable++;
            if (tmpIndex >= symbolTable.size()) {
                return null;
            }

            return symbolTable.elementAt(tmpIndex);
        }

    }

    /**
     * Same flow as next(), but file lines are parsed with parseStringLast and in-memory symbols
     * are passed through transformSymbol.
     */
    public Symbol lastNext() {
        if (cacheToFile) {
            // 合并操作优化开
            if (isMergeOptimized) {
                return getLastNextSymbol();
            }
            if (null == symtabFileReader) {
                if (!rewind()) {
                    return null;
                }
            }

            Symbol s = lastReadFromFile(symtabFileReader);
            if (null == s) {
                FileHelper.closeFile(symtabFileReader);
                symtabFileReader = null;
            }
            return s;
        } else {

            int tmpIndex = indexOfSymbolTable++;
            if (tmpIndex >= symbolTable.size()) {
                return null;
            }
            return symbolTable.elementAt(tmpIndex).transformSymbol();
        }
    }

    /**
     * Returns false when nothing was ever added or sorting fails; otherwise the next read starts
     * at the first symbol.
     */
    public boolean rewind() {
        if (cacheToFile) {
            if (null == symtabFile) {
                // An empty buffer and no run files means nothing was ever added, so there is
                // nothing to sort or read.
                if (symbolTable.isEmpty() && fileTable.isEmpty()) {
                    return false;
                }
                if (!sort()) {
                    return false;
                }
            }

            // Opens a fresh reader positioned at the first line of the output file, closing any
            // earlier one.
            if (symtabFileReader != null) {
                FileHelper.closeFile(symtabFileReader);
            }
            symtabFileReader = FileHelper.openFileReader(symtabFile);
            if (null == symtabFileReader) {
                Log.error("SymbolTable: Failed to open symtab file！");
                return false;
            }
            return true;
        } else {
            indexOfSymbolTable = 0;
            return true;
        }
    }


    /**
     * Any earlier output file is queued as a run so the next merge includes it. Outside lazy mode
     * the count restarts at 0 because the merge recounts what it emits, and the stale reader is
     * closed.
     */
    private void createSymtabFile() {
        if (symtabFile != null) {
            fileTable.add(symtabFile);
        }

        if (!isMergeOptimized) {
            symbolNumber = 0;
        }
        symtabFile = FileHelper.createTempFile(FILE_PREFIX, ".symtab");
        if (symtabFileReader != null) {
            FileHelper.closeFile(symtabFileReader);
            symtabFileReader = null;
        }
    }

    /**
     * The order matters: flush the buffer, create the output file, wait until every run file has
     * been registered, then merge.
     */
    public boolean sort() {
        if (cacheToFile) {
            // 将符号表数据保存到文件
            if (!writeToFile(symbolTable)) {
                return false;
            }
            createSymtabFile();

            // 等待所有异步任务完成
            while (workingTask.get() != 0) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // The interruption is rethrown unchecked, so sort() never returns normally
                    // after one.
                    throw new RuntimeException(e);
                }
            }

            // In lazy mode the runs stay on disk for initMergeFileOptimize and next/lastNext to
            // merge.
            if (isMergeOptimized) {
                return true;
            }

            // 归并文件
            return mergeFiles();
        } else {
            // Without file caching, sorting the vector in place is the whole job.
            sortTable(symbolTable);
            return true;
        }
    }

    /**
     * Seeds the map with one head per reader, reading past symbols whose address is already a key.
     * Example: run A starts at 0x1000; run B holds 0x1000 then 0x1008; the map gets 0x1000→A and
     * 0x1008→B. A reader that runs out while skipping drops out of the merge.
     */
    private boolean fillMergeMap(TreeMap<Symbol, BufferedReader> map, Vector<BufferedReader> brTable) {
        // Lazy mode parses with parseStringLast so the heads match what lastNext returns.
        if (isMergeOptimized) {
            for (BufferedReader buffer : brTable) {
                Symbol symbol = lastReadFromFile(buffer);
                while (symbol != null) {
                    if (!map.containsKey(symbol)) {
                        map.put(symbol, buffer);
                        break;
                    }
                    symbol = lastReadFromFile(buffer);
                }
            }
        } else {
            for (BufferedReader buffer : brTable) {
                Symbol symbol = readFromFile(buffer);
                while (symbol != null) {
                    if (!map.containsKey(symbol)) {
                        map.put(symbol, buffer);
                        break;
                    }
                    symbol = readFromFile(buffer);
                }
            }
        }
        return true;
    }

    /**
     * K-way merge: repeatedly takes the smallest-address head, writes it if it is at or above the
     * floor, then refills from the same reader.
     */
    private boolean mergeFiles() {
        Vector<BufferedReader> brTable = FileHelper.openFiles(fileTable);
        if (brTable == null) {
            Log.error("SymbolTable: Failed to open temp file！");
            return false;
        }

        BufferedWriter symtabFileWriter = FileHelper.openFileWriter(symtabFile);
        if (symtabFileWriter == null) {
            Log.error("SymbolTable: Failed to open symtab file！");
            return false;
        }

        // The map is ordered by address, so firstEntry() is always the smallest head across all
        // runs.
        TreeMap<Symbol, BufferedReader> mergMap = new TreeMap<>(comparator);
        if (!fillMergeMap(mergMap, brTable)) {
            Log.error("SymbolTable: Failed to initiate merge tree！");
            return false;
        }

        Symbol lastSymbol = new Symbol();
        while (!mergMap.isEmpty()) {
            Map.Entry<Symbol, BufferedReader> entry = mergMap.firstEntry();
            Symbol symbol = entry.getKey();

            // Heads below FLOOR_BORDER are consumed but neither written nor counted.
            if (symbol.getAddress() >= FLOOR_BORDER) {
                writeToFile(symtabFileWriter, symbol);
                lastSymbol = symbol;
                symbolNumber++;
            }

            BufferedReader buffer = entry.getValue();

            // The head is removed before its reader advances, so a next symbol with the same
            // address can still enter the map.
            mergMap.remove(symbol);

            // A symbol whose address matches a head already in the map is discarded, and the
            // reader moves on until it finds a free address or runs out.
            symbol = readFromFile(buffer);
            while (symbol != null) {
                if (!mergMap.containsKey(symbol)) {
                    mergMap.put(symbol, buffer);
                    break;
                }
                symbol = readFromFile(buffer);
            }
        }
        // Once every run is drained, the runs are closed and deleted, leaving symtabFile as the
        // only file.
        FileHelper.closeFiles(brTable);
        deleteTmpFiles();

        if (!FileHelper.closeFile(symtabFileWriter)) {
            Log.error("SymbolTable: Failed to close symtab file！");
        }
        return true;
    }

    /**
     * Call after sort() in lazy mode; it opens every run and seeds the map. On failure it closes
     * the readers and clears the state.
     */
    public boolean initMergeFileOptimize() {
        brTable = FileHelper.openFiles(fileTable);
        if (brTable == null) {
            Log.error("SymbolTable: Failed to open temp file！");
            return false;
        }

        mergMap = new TreeMap<Symbol, BufferedReader>(comparator);
        symbolNumber = 0;
        if (!fillMergeMap(mergMap, brTable)) {
            Log.error("SymbolTable: Failed to initiate merge tree！");
            FileHelper.closeFiles(brTable);
            brTable = null;
            mergMap = null;
            return false;
        }

        return true;
    }

    /**
     * Removes the smallest head and counts it when it is at or above the floor, then advances that
     * head's reader and returns the removed head. A null or empty map releases readers, deletes
     * the runs and returns null, so calls after the end stay harmless.
     */
    private Symbol getNextSymbol() {
        if (mergMap == null || mergMap.isEmpty()) {
            cleanupMergeResources();
            return null;
        }

        Map.Entry<Symbol, BufferedReader> entry = mergMap.firstEntry();
        Symbol symbol = entry.getKey();

        if (symbol.getAddress() >= FLOOR_BORDER) {
            symbolNumber++;
        }

        BufferedReader buffer = entry.getValue();
        mergMap.remove(symbol);

        symbol = readFromFile(buffer);
        while (symbol != null) {
            if (!mergMap.containsKey(symbol)) {
                mergMap.put(symbol, buffer);
                break;
            }
            symbol = readFromFile(buffer);
        }

        return entry.getKey();
    }

    /**
     * A null or empty map marks the end: resources are released and null is returned, so repeated
     * calls after the end stay harmless.
     */
    private Symbol getLastNextSymbol() {
        if (mergMap == null || mergMap.isEmpty()) {
            cleanupMergeResources();
            return null;
        }

        Map.Entry<Symbol, BufferedReader> entry = mergMap.firstEntry();
        Symbol symbol = entry.getKey();

        if (symbol.getAddress() >= FLOOR_BORDER) {
            symbolNumber++;
        }

        BufferedReader buffer = entry.getValue();
        mergMap.remove(symbol);

        symbol = lastReadFromFile(buffer);
        while (symbol != null) {
            if (!mergMap.containsKey(symbol)) {
                mergMap.put(symbol, buffer);
                break;
            }
            symbol = lastReadFromFile(buffer);
        }
        // firstEntry() returns a snapshot, so its key is still available after the entry is
        // removed from the map.
        return entry.getKey();
    }

    /**
     * A file that cannot be deleted is only logged; the list is cleared either way, so a later
     * merge will not reopen it.
     */
    private void deleteTmpFiles() {
        for (File file : fileTable) {
            if (!file.delete()) {
                Log.warn("Failed to delete temp file: " + file.getAbsolutePath());
            }
        }
        fileTable.clear();
    }

    /**
     * The null checks make this safe to call both at the end of a lazy merge and again from
     * close().
     */
    private void cleanupMergeResources() {
        if (brTable != null) {
            FileHelper.closeFiles(brTable);
            brTable = null;
        }
        if (mergMap != null) {
            mergMap.clear();
            mergMap = null;
        }
        deleteTmpFiles();
    }

    public void close() {
        long startTime = System.currentTimeMillis();
        // Waits at most 10 s, and only while the pool is alive; the counter is global, so this
        // also waits on other tables' writes.
        while (enableAsyncWrite && asyncExecutorInitialized.get() && workingTask.get() > 0) {
            if (System.currentTimeMillis() - startTime >= TimeUnit.SECONDS.toMillis(10)) {
                Log.warn("Wait async write task timeout, remaining task count: " + workingTask.get());
                break;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                Log.warn("Wait async write task interrupted, remaining task count: " + workingTask.get());
                break;
            }
        }
        cleanupMergeResources();
        if (symtabFileReader != null) {
            FileHelper.closeFile(symtabFileReader);
            symtabFileReader = null;
        }
        // Deleting the output means getSymtabFile() returns null afterwards, so addAll from this
        // table then fails.
        if (symtabFile != null) {
            symtabFile.delete();
            symtabFile = null;
        }
    }

    /**
     * Reads one symbol per line. End of file and a logged IOException both return null, so a read
     * error looks like the end of the data.
     */
    private Symbol readFromFile(BufferedReader br) {
        try {
            String line = br.readLine();
            if (null == line) {
                return null;
            }
            return new Symbol().parseString(line);
        } catch (IOException e) {
            Log.error(e);
        }
        return null;
    }

    private Symbol lastReadFromFile(BufferedReader br) {
        try {
            String line = br.readLine();
            if (null == line) {
                return null;
            }
            return new Symbol().parseStringLast(line);
        } catch (IOException e) {
            Log.error(e);
        }
        return null;
    }

    /**
     * Writes toString() with no separator of its own; readers split records with readLine, so each
     * string must end with a line break.
     */
    private boolean writeToFile(BufferedWriter bw, Symbol symbol) {
        if (symbol.toString() == null) {
            Log.error("SymbolTable: Failed to write symbol to file！");
            return false;
        }

        try {
            bw.write(symbol.toString());
        } catch (IOException e) {
            Log.error(e);
            return false;
        }
        return true;
    }

    /**
     * An empty table returns true without creating a file; otherwise the table is sorted in place
     * before the write path is chosen.
     */
    private boolean writeToFile(Vector<Symbol> table) {
        if (table.isEmpty()) {
            return true;
        }

        // 对表进行排序
        sortTable(table);

        // 根据开关和可用性选择写入方式
        if (enableAsyncWrite && asyncExecutorInitialized.get()) {
            return writeToFileAsync(table);
        } else {
            // 回退到同步写入
            return writeToFileSync(table, fileTable);
        }
    }

    /**
     * The counter goes up before submission, so sort() and close() never see zero while a task is
     * queued. A rejected or failed submission undoes the increment and writes on the calling
     * thread instead.
     */
    private boolean writeToFileAsync(Vector<Symbol> table) {
        if (!asyncExecutorInitialized.get()) {
            Log.warn("Async executor not initialized, falling back to sync write");
            return writeToFileSync(table, fileTable);
        }
        // 增加工作中的任务数量
        workingTask.getAndIncrement();
        try {
            // 创建异步写入任务
            CountDownLatch latch = new CountDownLatch(1);
            AsyncWriteTask task = new AsyncWriteTask(table, fileTable, latch);
            // Exceptions are logged inside the worker, and execute()'s finally block still lowers
            // the counter.
            asyncWriteExecutor.submit(() -> {
                try {
                    task.execute();
                } catch (Exception e) {
                    Log.error("Async write task failed", e);
                }
            });
            return true;
        } catch (RejectedExecutionException e) {
            Log.warn("Async write queue full, falling back to sync write");
            workingTask.getAndDecrement();
            return writeToFileSync(table, fileTable);
        } catch (Exception e) {
            Log.error("Failed to submit async write task", e);
            workingTask.getAndDecrement();
            return writeToFileSync(table, fileTable);
        }
    }

    /**
     * Static so pool threads can run it against the owning table's fileTable. The file is
     * registered before writing, so even a partial write is later merged and deleted.
     */
    private static boolean writeToFileSync(Vector<Symbol> table, Vector<File> fileTable) {
        if (table.isEmpty()) {
            return true;
        }

        File newTableFile = FileHelper.createTempFile(FILE_PREFIX, null);
        if (newTableFile == null) {
            Log.error("SymbolTable: Failed to create temp file");
            return false;
        }
        // Vector.add is synchronized, so both pool threads can register files at the same time.
        fileTable.add(newTableFile);

        BufferedWriter stw = FileHelper.openFileWriter(newTableFile);

        if (stw == null) {
            Log.error("SymbolTable: Failed to open file！");
            return false;
        }

        boolean success = true;
        for (Symbol sy : table) {
            String line = sy.toString();
            if (line == null) {
                Log.error("SymbolTable: Failed to write symbol to file！");
                success = false;
                break;
            }

            try {
                stw.write(line);
            } catch (IOException e) {
                Log.error(e);
                success = false;
                break;
            }
        }

        // The writer is closed even after a failed write; a close failure is only logged as a
        // warning and does not change the result.
        if (!FileHelper.closeFile(stw)) {
            Log.warn("SymbolTable: Failed to close file！");
        }
        return success;
    }

    /**
     * Returns false for null or a failed spill, and true otherwise, including when a low address
     * is silently dropped.
     */
    public boolean add(Symbol symbol) {
        if (symbol == null) {
            return false;
        }

        // Symbols below the floor are accepted but not stored or counted.
        if (symbol.getAddress() < FLOOR_BORDER) {
            return true;
        }

        // Example: with 100000 symbols buffered, the 100001st call copies and clears the buffer,
        // spills the copy, then buffers the new symbol. If the spill fails, the copy is restored
        // and false is returned.
        if (cacheToFile && symbolTable.size() >= TMP_TABLE_MAX_COUNT) {
            Vector<Symbol> table = new Vector<>(symbolTable);
            symbolTable.clear();

            if (!writeToFile(table)) {
                symbolTable.addAll(table);
                return false;
            }
        }
        // Only stored symbols are counted, so size() excludes dropped low addresses.
        symbolNumber++;

        return symbolTable.add(symbol);
    }

    /**
     * Stops at the first failure; symbols added before it stay in the table.
     */
    public boolean add(Vector<Symbol> symbols) {
        if (symbols == null) {
            return false;
        }


        for (Symbol sy : symbols) {
            if (!add(sy)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Appends the other table's buffer. With file caching on, it also copies the other table's
     * output file, or in lazy mode each of its runs, line by line into a new run, so that table
     * must have been sorted and not yet closed.
     */
    public boolean addAll(SymbolTable other) {
        if (other == null) {
            return false;
        }

        if (other.isEmpty()) {
            return true;
        }

        symbolTable.addAll(other.symbolTable);

        if (cacheToFile) {
            File sourceFile = other.getSymtabFile();
            if (sourceFile == null) {
                return false;
            }

            // In lazy mode sort() leaves the other table's symbols in its runs and its output file
            // empty, so the runs are copied instead.
            for (File source : isMergeOptimized ? new ArrayList<>(other.fileTable) : List.of(sourceFile)) {
                File newTableFile = FileHelper.createTempFile(FILE_PREFIX, null);
                if (newTableFile == null) {
                    return false;
                }
                fileTable.add(newTableFile);

                BufferedReader st = FileHelper.openFileReader(source);
                if (st == null) {
                    Log.error("SymbolTable: Failed to open symtab file！");
                    return false;
                }

                BufferedWriter stw = FileHelper.openFileWriter(newTableFile);
                if (stw == null) {
                    Log.error("SymbolTable: Failed to open symtab file！");
                    return false;
                }

                Symbol sy = readFromFile(st);
                while (sy != null) {
                    if (!writeToFile(stw, sy)) {
                        return false;
                    }
                    sy = readFromFile(st);
                }

                FileHelper.closeFile(st);
                FileHelper.closeFile(stw);
            }
        }

        // The count grows by the other table's size, whatever path was taken above.
        symbolNumber += other.size();
        return true;
    }

    public boolean isHasDwarfInfo() {
        return hasDwarfInfo;
    }


    public void setHasDwarfInfo(boolean hasDwarfInfo) {
        this.hasDwarfInfo = hasDwarfInfo;
    }

    // 异步写入任务
    private static class AsyncWriteTask {
        /**
         * Copy of the buffer to write, the owning table's run list, and a latch counted down when
         * the write ends.
         */
        private final Vector<Symbol> symbols;
        private final Vector<File> fileTableRef;
        private final CountDownLatch completionLatch;

        public AsyncWriteTask(Vector<Symbol> symbols, Vector<File> fileTableRef, CountDownLatch completionLatch) {
            this.symbols = new Vector<>(symbols); // 创建副本，避免并发修改
            this.fileTableRef = fileTableRef;
            this.completionLatch = completionLatch;
        }

        /**
         * The finally block runs even when the write throws, so the global counter cannot stay
         * raised and stall the waits in sort() and close().
         */
        public void execute() {
            try {
                writeToFileSync(symbols, fileTableRef);
            } finally {
                workingTask.getAndDecrement();
                if (completionLatch != null) {
                    completionLatch.countDown();
                }
            }
        }
    }

    // 性能测试方法
    public static void performanceTestAsync() {
        System.out.println("=== SymbolTable Async Write Performance Test ===");

        // Addresses start at 0x1000 and step by 8, all above the floor. With 200000 symbols and a
        // 100000 buffer, one spill happens during the adds and sort() flushes the second half.
        final int SYMBOL_COUNT = 200000;
        final int BATCH_SIZE = 10000;

        // 测试同步写入
        System.out.println("\n1. Testing Synchronous Write:");
        long syncStart = System.currentTimeMillis();

        SymbolTable syncTable = new SymbolTable();
        // The setting is static, so it switches the write path for every table.
        setAsyncWrite(false);

        for (int i = 0; i < SYMBOL_COUNT; i++) {
            Symbol symbol = new Symbol();
            symbol.setAddress(0x1000 + i * 8);
            symbol.setEndAddress(0x1000 + i * 8 + 4);
            symbol.setFunction("sync_test_" + i);
            syncTable.add(symbol);
        }
        // With the default merge-optimized setting, sort() only spills and waits, so the timing
        // covers adds, spills and waits but not merging.
        syncTable.sort();

        long syncTime = System.currentTimeMillis() - syncStart;
        System.out.printf("Sync write completed in: %d ms\n", syncTime);

        syncTable.close();

        // 测试异步写入
        System.out.println("\n2. Testing Asynchronous Write:");
        long asyncStart = System.currentTimeMillis();

        SymbolTable asyncTable = new SymbolTable();
        setAsyncWrite(true);

        for (int i = 0; i < SYMBOL_COUNT; i++) {
            Symbol symbol = new Symbol();
            symbol.setAddress(0x1000 + i * 8);
            symbol.setEndAddress(0x1000 + i * 8 + 4);
            symbol.setFunction("async_test_" + i);
            asyncTable.add(symbol);
        }
        asyncTable.sort();

        long asyncTime = System.currentTimeMillis() - asyncStart;
        System.out.printf("Async write completed in: %d ms\n", asyncTime);

        asyncTable.close();

        // 输出性能对比
        System.out.println("\n=== Performance Comparison ===");
        System.out.printf("Symbol count: %d\n", SYMBOL_COUNT);
        System.out.printf("Sync time:  %d ms\n", syncTime);
        System.out.printf("Async time: %d ms\n", asyncTime);
        if (asyncTime > 0) {
            // The gain is relative to sync time; for example, sync 1000 ms and async 800 ms gives
            // 20.0%.
            System.out.printf("Performance improvement: %.1f%%\n", (double)(syncTime - asyncTime) / syncTime * 100.0);
        }

        // 关闭异步执行器
        shutdownAsyncExecutor();
    }
}
