package harness.callgraph.boot;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The entry points of the inlined advice. It is loaded by the bootstrap class loader, so advice in
 * java.base classes reaches the same state as advice in the project's classes.
 */
public class TraceDispatcher {

    /** The running tests of each thread; the innermost receives the facts. */
    private static final ThreadLocal<Deque<Record>> RUNNING = ThreadLocal.withInitial(ArrayDeque::new);

    private static Path out;

    private static ThreadLocal<Boolean> filtered;

    private static class Record {

        private final String test;

        /** Each fact once, in the order it was first seen. */
        private final Set<String> facts = new LinkedHashSet<>();

        private Record(String test) {
            this.test = test;
        }
    }

    public static void start(String outDir, ThreadLocal<Boolean> filtered) {
        TraceDispatcher.out = Paths.get(outDir, "callgraph.tsv");
        TraceDispatcher.filtered = filtered;
    }

    public static void beginTest(String test) {
        RUNNING.get().push(new Record(test));
    }

    /**
     * The record is appended when its test ends, so a runner that calls System.exit loses nothing.
     */
    public static void endTest() {
        Record record = RUNNING.get().pop();
        Boolean old = filtered.get();
        filtered.set(Boolean.TRUE);
        try {
            StringBuilder lines = new StringBuilder(record.test).append("\ttest\n");
            for (String fact : record.facts) {
                lines.append(record.test).append('\t').append(fact).append('\n');
            }
            synchronized (TraceDispatcher.class) {
                Files.write(out, lines.toString().getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            filtered.set(old);
        }
    }

    public static void method(String node) {
        record("method", node);
    }

    public static void resource(String name) {
        record("resource", name);
    }

    public static void alwaysRun() {
        record("alwaysRun", null);
    }

    public static void hierarchy(String base) {
        record("hierarchy", base);
    }

    /**
     * Drops the fact when no test runs on this thread or the agent itself is at work here. The
     * fact's text is only built once it is kept, since most calls come while no test runs.
     */
    private static void record(String kind, String value) {
        Deque<Record> running = RUNNING.get();
        if (running.isEmpty() || Boolean.TRUE.equals(filtered.get())) {
            return;
        }
        filtered.set(Boolean.TRUE);
        try {
            running.peek().facts.add(value == null ? kind : kind + "\t" + value);
        } finally {
            filtered.set(Boolean.FALSE);
        }
    }
}
