/*
 * Entry advice that passes the method's first argument, as a resource name, to
 * TraceDispatcher.resource.
 */
package harness.callgraph.instrumentation.advice;

import harness.callgraph.boot.TraceDispatcher;

import net.bytebuddy.asm.Advice;

public class ResourceAdvice {

    @Advice.OnMethodEnter
    public static void enter(@Advice.Argument(0) String name) {
        TraceDispatcher.resource(name);
    }
}
