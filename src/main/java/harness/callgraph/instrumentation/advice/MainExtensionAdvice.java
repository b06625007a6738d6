/*
 * Entry advice that appends the FilterArguments array to main's String[] argument; with readOnly
 * false, ["a"] plus ["P","x"] becomes ["a","P","x"].
 */
package harness.callgraph.instrumentation.advice;

import net.bytebuddy.asm.Advice;

public class MainExtensionAdvice {

    @Advice.OnMethodEnter
    public static void enter(@Advice.Argument(value = 0, readOnly = false) String[] args,
                             @FilterArguments String[] filter) {
        String[] augmented = new String[args.length + filter.length];
        System.arraycopy(args, 0, augmented, 0, args.length);
        System.arraycopy(filter, 0, augmented, args.length, filter.length);
        args = augmented;
    }
}
