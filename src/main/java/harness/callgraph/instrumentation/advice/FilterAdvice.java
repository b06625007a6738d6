package harness.callgraph.instrumentation.advice;

import net.bytebuddy.asm.Advice;

/** Skips the body of an unselected test, for runners that do not read ignore annotations. */
public class FilterAdvice {

    @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
    public static boolean enter() {
        return true;
    }
}
