package harness.callgraph.instrumentation.advice;

import harness.callgraph.boot.TraceDispatcher;

import net.bytebuddy.asm.Advice;

/** Records a test-all method, such as a @BeforeClass method, under its type's name. */
public class TestAllMethodAdvice {

    @Advice.OnMethodEnter
    public static void enter(@Advice.Origin("#t") String type) {
        TraceDispatcher.beginTest(type);
    }

    @Advice.OnMethodExit(onThrowable = Throwable.class)
    public static void exit() {
        TraceDispatcher.endTest();
    }
}
