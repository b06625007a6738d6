/*
 * Opens a record named after the constructor's type on entry and writes it on exit. That exit has
 * no onThrowable, so it runs only on a normal return.
 */
package harness.callgraph.instrumentation.advice;

import harness.callgraph.boot.TraceDispatcher;

import net.bytebuddy.asm.Advice;

public class TestAllConstructorAdvice {

    @Advice.OnMethodEnter
    public static void enter(@Advice.Origin("#t") String type) {
        TraceDispatcher.beginTest(type);
    }

    @Advice.OnMethodExit
    public static void exit() {
        TraceDispatcher.endTest();
    }
}
