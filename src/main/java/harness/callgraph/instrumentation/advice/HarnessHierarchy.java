package harness.callgraph.instrumentation.advice;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks an advice parameter that receives the hierarchy base; HierarchyBaseBinding supplies it. */
@java.lang.annotation.Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface HarnessHierarchy {
}
