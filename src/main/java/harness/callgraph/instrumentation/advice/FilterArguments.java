/*
 * Declares a parameter annotation for Byte Buddy advice and, nested in it, the offset mapping that
 * fills such a parameter with a String array built from a selection map. ForPrefixedValue turns
 * each selected class or method into one array entry, optionally preceded by a prefix entry.
 * resolve hands the same prebuilt array-creating bytecode to every advised method.
 */
package harness.callgraph.instrumentation.advice;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.bytebuddy.asm.Advice;
import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.type.TypeDefinition;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.implementation.bytecode.StackManipulation;
import net.bytebuddy.implementation.bytecode.assign.Assigner;
import net.bytebuddy.implementation.bytecode.collection.ArrayFactory;
import net.bytebuddy.implementation.bytecode.constant.TextConstant;

@Documented
@java.lang.annotation.Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface FilterArguments {

    /** Binds a constant string array of the selected tests, each entry optionally preceded by the given prefix. */
    class ForPrefixedValue implements Advice.OffsetMapping {

        /**
         * Bytecode that allocates the String array and stores each constant into it; it is built
         * once in the constructor and reused by each resolve call.
         */
        private final StackManipulation manipulation;

        public ForPrefixedValue(String prefix, Map<String, Set<String>> selection) {
            List<StackManipulation> tests = new ArrayList<>();
            // An empty selection still yields a non-empty array: with prefix "P" it becomes ["P",
            // "$^"], and without a prefix only the placeholder remains.
            if (selection.isEmpty()) {
                if (prefix != null) {
                    tests.add(new TextConstant(prefix));
                }
                // Placeholder pattern that matches no test name when nothing is selected.
                tests.add(new TextConstant("$^"));
            } else {
                for (Map.Entry<String, Set<String>> entry : selection.entrySet()) {
                    // A "*" in a class's set selects the whole class, so only the class name is
                    // emitted and any other names in that set are ignored.
                    if (entry.getValue().contains("*")) {
                        if (prefix != null) {
                            tests.add(new TextConstant(prefix));
                        }
                        tests.add(new TextConstant(entry.getKey()));
                    } else {
                        // One entry per selected method, joined as class plus "." plus method;
                        // e.g. prefix "P" with {"a.B": {"*"}, "a.C": {"x"}} gives "P", "a.B", "P",
                        // "a.C.x", ordered by map and set iteration.
                        for (String value : entry.getValue()) {
                            if (prefix != null) {
                                tests.add(new TextConstant(prefix));
                            }
                            tests.add(new TextConstant(entry.getKey() + "." + value));
                        }
                    }
                }
            }
            // Elements keep list order, so a prefix always sits directly before the entry it
            // belongs to.
            manipulation = ArrayFactory.forType(TypeDefinition.Sort.describe(String.class)).withValues(tests);
        }

        @Override
        public Advice.OffsetMapping.Target resolve(TypeDescription instrumentedType,
                                                   MethodDescription instrumentedMethod,
                                                   Assigner assigner,
                                                   Advice.ArgumentHandler argumentHandler,
                                                   Advice.OffsetMapping.Sort sort) {
            return new Advice.OffsetMapping.Target.ForStackManipulation(manipulation);
        }
    }
}
