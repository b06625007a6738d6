package harness.callgraph.instrumentation.bytebuddy;

import net.bytebuddy.asm.Advice;
import net.bytebuddy.description.annotation.AnnotationDescription;
import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.implementation.bytecode.assign.Assigner;

/**
 * Binds the "value" of the sdkHierarchy annotation on the instrumented method as a String constant.
 * It is only resolved for methods that the hierarchy matcher found carrying that annotation.
 */
public class HierarchyBaseBinding implements Advice.OffsetMapping {

    private final String sdkHierarchy;

    public HierarchyBaseBinding(String sdkHierarchy) {
        this.sdkHierarchy = sdkHierarchy;
    }

    @Override
    public Target resolve(TypeDescription instrumentedType,
                          MethodDescription instrumentedMethod,
                          Assigner assigner,
                          Advice.ArgumentHandler argumentHandler,
                          Sort sort) {
        AnnotationDescription annotation = instrumentedMethod.getDeclaredAnnotations().stream()
                .filter(it -> it.getAnnotationType().getName().equals(sdkHierarchy))
                .findFirst().orElseThrow();
        return Target.ForStackManipulation.of(annotation.getValue("value").resolve(String.class));
    }
}
