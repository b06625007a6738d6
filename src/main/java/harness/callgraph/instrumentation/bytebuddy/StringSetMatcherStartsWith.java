/*
 * Scans the prefixes in order and returns true at the first match. An empty set matches nothing,
 * and an empty prefix matches every name.
 */
package harness.callgraph.instrumentation.bytebuddy;

import java.util.Set;

import net.bytebuddy.matcher.ElementMatcher;

/** Matches a name that starts with any string of the set. */
public class StringSetMatcherStartsWith implements ElementMatcher<String> {

    /**
     * The set is kept as given, without a copy.
     */
    private final Set<String> prefixes;

    public StringSetMatcherStartsWith(Set<String> prefixes) {
        this.prefixes = prefixes;
    }

    @Override
    public boolean matches(String target) {
        // The iteration order changes only which prefix matches first, never the result.
        for (String prefix : prefixes) {
            if (target.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
