/*
 * Runs JUnit under the agent with different selections and checks the runner's printed summary, or
 * the output of a small main class, and the recorded facts.
 */
package harness.callgraph;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SelectionIT {

    private static final String CONFIG = "includes=fixture.\ntestAnnotations=org.junit.Test\nignoreAnnotations=org.junit.Ignore";

    @Test
    public void ignoreAnnotationsHoldBackUnselectedTests() throws Exception {
        // Selected.dropped and Absent.dropped fail whenever they run.
        AgentRun run = new AgentRun(CONFIG + "\nselection=fixture.Selected/kept,fixture.Whole/*",
                "org.junit.runner.JUnitCore", "fixture.Selected", "fixture.Whole", "fixture.Absent");
        // Only Selected.kept and Whole's single test run. The held-back tests, including all of
        // Absent, are not counted.
        assertTrue(run.output, run.output.contains("OK (2 tests)"));
        AgentRun unselected = new AgentRun(CONFIG,
                "org.junit.runner.JUnitCore", "fixture.Selected", "fixture.Whole", "fixture.Absent");
        // Without a selection, all four tests run and both dropped tests fail.
        assertTrue(unselected.output, unselected.output.contains("Tests run: 4,  Failures: 2"));
    }

    @Test
    public void filterAdviceSkipsUnselectedBodies() throws Exception {
        // Specs take the form type/regex and pick the JUnit 3 style test methods here. Only
        // testKept is selected.
        AgentRun run = new AgentRun("includes=fixture.\ntestSpecs=junit.framework.TestCase/^test\n"
                + "filterSpecs=junit.framework.TestCase/^test\nselection=fixture.Legacy/testKept",
                "org.junit.runner.JUnitCore", "fixture.Legacy");
        // The unselected body is skipped and returns normally, so both tests count as passing.
        assertTrue(run.output, run.output.contains("OK (2 tests)"));
        // The selected test still runs its body and gets its own record.
        assertTrue(run.record("fixture.Legacy.testKept()").contains("method\tfixture.Helper.<init>(String)\tfixture/Helper.java"));
    }

    @Test
    public void buildToolRunsTheSelectedClasses() throws Exception {
        // No class is given on the command line, so the run depends on the spec supplying the
        // selected class Whole.
        AgentRun run = new AgentRun("buildToolSpecs=org.junit.runner.JUnitCore\nselection=fixture.Whole/*",
                "org.junit.runner.JUnitCore");
        assertTrue(run.output, run.output.contains("OK (1 test)"));
    }

    @Test
    public void buildToolArgumentsFollowTheSelection() throws Exception {
        // a.B keeps x and y, while c.D's "*" collapses that type to its bare name and drops z.
        // Each value follows the spec's "-t" flag, after the given argument.
        AgentRun run = new AgentRun("buildToolSpecs=fixture.Args/-t\nselection=a.B/x,a.B/y,c.D/z,c.D/*",
                "fixture.Args", "given");
        assertEquals("given -t a.B.x -t a.B.y -t c.D", run.output.trim());
        // An empty selection selects nothing but still adds one argument after the given one.
        AgentRun empty = new AgentRun("buildToolSpecs=fixture.Args\nselection=", "fixture.Args", "given");
        assertEquals("given $^", empty.output.trim());
    }
}
