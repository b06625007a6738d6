package harness.callgraph.instrumentation.advice;

import harness.callgraph.boot.TraceDispatcher;

import net.bytebuddy.asm.Advice;

public class TestConstructorAdvice {

    @Advice.OnMethodEnter
    public static void enter(@Advice.Origin("#t.#m") String method, @SimplifiedSignature String signature) {
        TraceDispatcher.beginTest(method + signature);
    }

    /** Constructor exit advice cannot catch throwables, so this runs on a normal return only. */
    @Advice.OnMethodExit
    public static void exit() {
        TraceDispatcher.endTest();
    }
}
