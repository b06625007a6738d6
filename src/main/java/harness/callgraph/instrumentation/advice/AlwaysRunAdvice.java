package harness.callgraph.instrumentation.advice;

import harness.callgraph.boot.TraceDispatcher;

import net.bytebuddy.asm.Advice;

/** Also applied to constructors, such as those of org.reflections.Reflections. */
public class AlwaysRunAdvice {

    @Advice.OnMethodEnter
    public static void enter() {
        TraceDispatcher.alwaysRun();
    }
}
