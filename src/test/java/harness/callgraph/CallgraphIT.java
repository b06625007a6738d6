package harness.callgraph;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Stream;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CallgraphIT {

    private static final String HELPER = "method\tfixture.Helper.<init>(String)\tfixture/Helper.java";

    @Test
    public void recordsWhatEachTestReaches() throws Exception {
        AgentRun run = new AgentRun("includes=fixture.\ntestAnnotations=org.junit.Test\n"
                + "testAllAnnotations=org.junit.BeforeClass\nsdkAlwaysRun=fixture.AlwaysRun\n"
                + "sdkHierarchy=fixture.Hierarchy\nautoRunDetection=true",
                "org.junit.runner.JUnitCore", "fixture.Sample");
        // Only what each test reached, and none of the .class lookups that transforming the classes it loaded made.
        assertEquals(Arrays.asList("test", HELPER, "method\tfixture.Helper.greet(int)\tfixture/Helper.java"),
                run.record("fixture.Sample.first()"));
        assertEquals(Arrays.asList("test", HELPER), run.record("fixture.Sample"));
        assertEquals(Arrays.asList("test", "resource\tfixture/missing.txt"), run.record("fixture.Sample.resource()"));
        assertEquals(Arrays.asList("test", "hierarchy\tfixture.Base", "alwaysRun"), run.record("fixture.Sample.marked()"));
        // What the started thread reached is not this test's.
        assertEquals(Arrays.asList("test", "alwaysRun"), run.record("fixture.Sample.thread()"));
        assertEquals(Arrays.asList("test", "alwaysRun"), run.record("fixture.Sample.executor()"));
    }

    @Test
    public void packageInferenceTracesClassDirectoriesOnly() throws Exception {
        AgentRun run = new AgentRun("testAnnotations=org.junit.Test\npackageInference=true",
                "org.junit.runner.JUnitCore", "fixture.Sample");
        assertTrue(run.record("fixture.Sample.first()").contains(HELPER));
        // JUnit comes from a jar, and without autoRunDetection a started thread marks nothing.
        assertFalse(String.join("\n", run.callgraph).contains("org.junit"));
        assertEquals(Collections.singletonList("test"), run.record("fixture.Sample.thread()"));

        // The same classes from a directory whose path has a space, which the class loader escapes in the URL.
        Path classes = Files.createTempDirectory("class dir");
        Path fixture = Paths.get("target/test-classes/fixture");
        try (Stream<Path> files = Files.walk(fixture)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, classes.resolve("fixture").resolve(fixture.relativize(file).toString()));
            }
        }
        run = new AgentRun("testAnnotations=org.junit.Test\npackageInference=true",
                "-cp", classes + File.pathSeparator + System.getProperty("java.class.path"),
                "org.junit.runner.JUnitCore", "fixture.Sample");
        assertTrue(run.record("fixture.Sample.first()").contains(HELPER));
    }
}
