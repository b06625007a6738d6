/*
 * Entry advice that passes the base bound through HarnessHierarchy to TraceDispatcher.hierarchy
 * each time the method starts.
 */
package harness.callgraph.instrumentation.advice;

import harness.callgraph.boot.TraceDispatcher;

import net.bytebuddy.asm.Advice;

public class HierarchyAdvice {

    @Advice.OnMethodEnter
    public static void enter(@HarnessHierarchy String base) {
        TraceDispatcher.hierarchy(base);
    }
}
