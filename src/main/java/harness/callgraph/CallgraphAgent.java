/*
 * Starts the call-graph agent from a properties file whose path is the agent argument. It reads
 * the config, creates outDir and the agent.log logger, and starts TraceDispatcher with outDir and
 * a per-thread filtered flag. It then parses the selection into member sets keyed by type and
 * passes every option, with that flag and the logger, to ByteBuddyInstrumentation. The dispatcher
 * is started before instrumenting because the installed advice calls into it, and its record
 * method reads the flag that start stores.
 */
package harness.callgraph;

import harness.callgraph.boot.TraceDispatcher;
import harness.callgraph.instrumentation.bytebuddy.ByteBuddyInstrumentation;
import harness.callgraph.logger.Logger;

import java.io.IOException;
import java.io.Reader;
import java.lang.instrument.Instrumentation;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

public class CallgraphAgent {

    public static void premain(String arguments, Instrumentation instrumentation) throws IOException {
        Properties config = new Properties();
        // The agent argument is read as a file path, and a missing file throws IOException. An
        // exception thrown from premain stops the JVM from starting.
        try (Reader reader = Files.newBufferedReader(Paths.get(arguments))) {
            config.load(reader);
        }
        // Without outDir, output goes to the working directory. createDirectories also makes any
        // missing parents and does nothing if the directory exists.
        String outDir = config.getProperty("outDir", ".");
        Files.createDirectories(Paths.get(outDir));
        Logger logger = new Logger(Paths.get(outDir, "agent.log"));

        // Shared by the dispatcher and the transformer: TRUE on a thread while the agent itself works there.
        ThreadLocal<Boolean> filtered = new ThreadLocal<>();
        TraceDispatcher.start(outDir, filtered);

        // An absent selection stays null (nothing filtered); a present but empty one selects nothing.
        Map<String, Set<String>> selection = null;
        if (config.getProperty("selection") != null) {
            selection = new LinkedHashMap<>();
            for (String entry : list(config, "selection")) {
                // The limit of 2 keeps any later slashes in the member part, so
                // "fixture.Selected/kept" gives type fixture.Selected and member kept. Each entry
                // must contain a slash, or split[1] throws and the start fails.
                String[] split = entry.split("/", 2);
                // Entries for one type share one ordered set without duplicates, so "a.B/x,a.B/y"
                // gives a.B -> [x, y].
                selection.computeIfAbsent(split[0], type -> new LinkedHashSet<>()).add(split[1]);
            }
        }

        // parseBoolean gives false for an absent key, so both detections stay off unless set to
        // true. Absent sdkHierarchy and sdkAlwaysRun stay null.
        new ByteBuddyInstrumentation(list(config, "includes"),
                list(config, "testAnnotations"),
                list(config, "testAllAnnotations"),
                list(config, "ignoreAnnotations"),
                list(config, "testSpecs"),
                list(config, "filterSpecs"),
                list(config, "buildToolSpecs"),
                config.getProperty("sdkHierarchy"),
                config.getProperty("sdkAlwaysRun"),
                Boolean.parseBoolean(config.getProperty("autoRunDetection")),
                Boolean.parseBoolean(config.getProperty("packageInference")),
                selection).instrument(filtered, logger, instrumentation);
    }

    /**
     * Empty entries are dropped: an empty prefix would include every type.
     */
    private static Set<String> list(Properties config, String key) {
        // Splits on commas, trims each part and keeps the first-seen order without duplicates, so
        // " a., ,b." gives [a., b.] and an absent key gives an empty set.
        return Arrays.stream(config.getProperty(key, "").split(","))
                .map(String::trim)
                .filter(it -> !it.isEmpty())
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }
}
