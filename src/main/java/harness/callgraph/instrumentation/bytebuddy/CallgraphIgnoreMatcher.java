package harness.callgraph.instrumentation.bytebuddy;

import java.util.Arrays;
import java.util.HashSet;

import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.matcher.NameMatcher;

/**
 * Types that are never instrumented: the agent's own and the libraries that it carries. Unlike
 * ByteBuddy's default ignore it keeps the bootstrap loader's types, where the resource and
 * always-run advice go.
 */
public class CallgraphIgnoreMatcher extends NameMatcher<TypeDescription> {

    public CallgraphIgnoreMatcher() {
        super(new StringSetMatcherStartsWith(new HashSet<>(Arrays.asList(
                "harness.callgraph.",
                "net.bytebuddy.",
                "com.github.benmanes.caffeine."))));
    }
}
