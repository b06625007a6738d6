package harness.callgraph.instrumentation.advice;

import harness.callgraph.boot.TraceDispatcher;

import net.bytebuddy.asm.Advice;

public class TestMethodAdvice {

    /**
     * "#t.#m" gives fixture.Sample.first, and the signature adds "()", so the record is
     * fixture.Sample.first().
     */
    @Advice.OnMethodEnter
    public static void enter(@Advice.Origin("#t.#m") String method, @SimplifiedSignature String signature) {
        TraceDispatcher.beginTest(method + signature);
    }

    /** A failing test ends its record too. */
    @Advice.OnMethodExit(onThrowable = Throwable.class)
    public static void exit() {
        // This also runs when the test throws.
        TraceDispatcher.endTest();
    }
}
