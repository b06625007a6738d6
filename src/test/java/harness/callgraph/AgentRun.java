/*
 * Runs a child java taken from this JVM's java.home, with the agent jar and this test classpath.
 * It writes the given config plus a fresh outDir into a properties file, captures the merged
 * output and the exit code, and reads callgraph.tsv if one was written.
 */
package harness.callgraph;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** A child JVM run under the agent jar, with the given config and a new outDir. */
class AgentRun {

    final int exitCode;
    final String output;
    final List<String> callgraph;

    AgentRun(String config, String... mainAndArguments) throws IOException, InterruptedException {
        Path outDir = Files.createTempDirectory("callgraph");
        Path properties = outDir.resolve("callgraph.properties");
        // outDir is appended after the caller's config, so a later line for the same key replaces
        // any outDir the caller set.
        Files.writeString(properties, config + "\noutDir=" + outDir);
        List<String> command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-javaagent:target/callgraph-agent.jar=" + properties,
                "-cp", System.getProperty("java.class.path")));
        // Callers may place JVM options, such as another -cp, before the main class.
        command.addAll(Arrays.asList(mainAndArguments));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // All output is read before waitFor, so the child cannot block on a full pipe.
        output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        exitCode = process.waitFor();
        Path tsv = outDir.resolve("callgraph.tsv");
        // If no test ended, no file exists and the list stays empty.
        callgraph = Files.exists(tsv) ? Files.readAllLines(tsv) : List.of();
    }

    /** The facts of one test's record, without the test's name. */
    List<String> record(String test) {
        // The tab after the name stops fixture.Sample from matching fixture.Sample.first() lines.
        // For example, "fixture.Sample.first()\ttest" becomes "test".
        return callgraph.stream()
                .filter(line -> line.startsWith(test + "\t"))
                .map(line -> line.substring(test.length() + 1))
                .collect(Collectors.toList());
    }
}
