/*
 * Produces the erased parameter types' simple names, comma-joined in parentheses. The result is
 * available both as an advice binding and through the static of method that MethodStackNode
 * reuses.
 */
package harness.callgraph.instrumentation.advice;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.stream.Collectors;

import net.bytebuddy.asm.Advice;
import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.implementation.bytecode.assign.Assigner;

/**
 * Marks an advice parameter that receives the parameter types' simple names in parentheses, e.g.
 * "(int,String[])".
 */
@java.lang.annotation.Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface SimplifiedSignature {

    class SimplifiedSignatureOffsetMapping implements Advice.OffsetMapping {

        static String of(MethodDescription method) {
            // Erasure drops generics, so a List<String> parameter shows as List, and a method with
            // no parameters gives "()". Simple names drop packages, so overloads whose parameters
            // differ only by package get the same text.
            return method.getParameters().asTypeList().asErasures().stream()
                    .map(TypeDescription::getSimpleName)
                    .collect(Collectors.joining(",", "(", ")"));
        }

        @Override
        public Advice.OffsetMapping.Target resolve(TypeDescription instrumentedType,
                                                   MethodDescription instrumentedMethod,
                                                   Assigner assigner,
                                                   Advice.ArgumentHandler argumentHandler,
                                                   Advice.OffsetMapping.Sort sort) {
            // This is resolved once per instrumented method and embedded in the advice as a String
            // constant.
            return Advice.OffsetMapping.Target.ForStackManipulation.of(of(instrumentedMethod));
        }
    }
}
