/*
 * Checks that the agent starts and a JUnit run passes under it, and that a malformed spec regex
 * stops the start.
 */
package harness.callgraph;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class StartIT {

    /** Thread.start and ClassLoader.getResource of java.base carry advice here and still work. */
    @Test
    public void agentStartsAndTheJUnitRunPasses() throws Exception {
        AgentRun run = new AgentRun("includes=fixture.\ntestAnnotations=org.junit.Test\nautoRunDetection=true",
                "org.junit.runner.JUnitCore", "fixture.Sample");
        // fixture.Sample has five tests, and all must pass with advice in place.
        assertTrue(run.output, run.output.contains("OK (5 tests)"));
        assertEquals(run.output, 0, run.exitCode);
        // The merged output must contain no error text from the agent or the run.
        assertFalse(run.output, run.output.contains("Error"));
    }

    @Test
    public void malformedSpecRegexStopsTheStart() throws Exception {
        // "[" opens a character class that is never closed, so compiling the spec's regex throws
        // during the start.
        AgentRun run = new AgentRun("testSpecs=fixture.Sample/[", "org.junit.runner.JUnitCore", "fixture.Sample");
        assertNotEquals(0, run.exitCode);
        assertTrue(run.output, run.output.contains("PatternSyntaxException"));
        // JUnit never runs, so no summary is printed.
        assertFalse(run.output, run.output.contains("OK ("));
    }
}
