/*
 * Entry advice for methods that passes their MethodStackNode text to TraceDispatcher.method.
 */
package harness.callgraph.instrumentation.advice;

import harness.callgraph.boot.TraceDispatcher;

import net.bytebuddy.asm.Advice;

public class MethodAdvice {

    @Advice.OnMethodEnter
    public static void enter(@MethodStackNode String node) {
        TraceDispatcher.method(node);
    }
}
