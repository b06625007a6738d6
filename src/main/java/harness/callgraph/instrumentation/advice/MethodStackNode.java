/*
 * Builds the node text that method and constructor advice receive. Extractor wraps the class
 * visitor and records each type's source path in a map that it shares with Factory. Factory's
 * mapping later looks the type up and binds "type.method(params)", followed by a tab and the
 * source path when one was found. Both must be built over the same map instance.
 */
package harness.callgraph.instrumentation.advice;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.concurrent.ConcurrentMap;

import net.bytebuddy.asm.Advice;
import net.bytebuddy.asm.AsmVisitorWrapper;
import net.bytebuddy.description.field.FieldDescription;
import net.bytebuddy.description.field.FieldList;
import net.bytebuddy.description.method.MethodList;
import net.bytebuddy.description.method.ParameterDescription;
import net.bytebuddy.description.annotation.AnnotationDescription;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.implementation.Implementation;
import net.bytebuddy.jar.asm.ClassVisitor;
import net.bytebuddy.pool.TypePool;
import net.bytebuddy.utility.OpenedClassReader;

/**
 * Marks an advice parameter that receives the instrumented method as "type.method(signature)",
 * followed by a tab and its source path when the class file names its source.
 */
@java.lang.annotation.Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface MethodStackNode {

    class Factory implements Advice.OffsetMapping.Factory<MethodStackNode> {

        /**
         * Maps binary type names to source paths, for example fixture.Helper ->
         * fixture/Helper.java. Extractor writes the entries and the mapping reads them.
         */
        private final ConcurrentMap<String, String> sources;

        public Factory(ConcurrentMap<String, String> sources) {
            this.sources = sources;
        }

        @Override
        public Class<MethodStackNode> getAnnotationType() {
            return MethodStackNode.class;
        }

        @Override
        public Advice.OffsetMapping make(ParameterDescription.InDefinedShape target,
                                         AnnotationDescription.Loadable<MethodStackNode> annotation,
                                         AdviceType adviceType) {
            // The mapping is resolved once, while the method is instrumented, so the node becomes
            // a String constant in the advice and is not built on each call.
            return (instrumentedType, instrumentedMethod, assigner, argumentHandler, sort) -> {
                // The internal name of a constructor is <init>, which gives
                // fixture.Helper.<init>(String).
                String node = instrumentedType.getName() + "." + instrumentedMethod.getInternalName()
                        + SimplifiedSignature.SimplifiedSignatureOffsetMapping.of(instrumentedMethod);
                // A miss, for a class file without a SourceFile attribute, leaves the node without
                // the tab and path.
                String source = sources.get(instrumentedType.getName());
                return Advice.OffsetMapping.Target.ForStackManipulation.of(source == null ? node : node + "\t" + source);
            };
        }
    }

    /**
     * Stores the SourceFile name of each instrumented type, with its package as folders. The class
     * reader visits the source before any method, so the Factory finds it when it binds.
     */
    class Extractor extends AsmVisitorWrapper.AbstractBase {

        private final ConcurrentMap<String, String> sources;

        public Extractor(ConcurrentMap<String, String> sources) {
            this.sources = sources;
        }

        @Override
        public ClassVisitor wrap(TypeDescription instrumentedType,
                                 ClassVisitor classVisitor,
                                 Implementation.Context implementationContext,
                                 TypePool typePool,
                                 FieldList<FieldDescription.InDefinedShape> fields,
                                 MethodList<?> methods,
                                 int writerFlags,
                                 int readerFlags) {
            // OpenedClassReader.ASM_API is the ASM version that ByteBuddy itself reads with.
            return new ClassVisitor(OpenedClassReader.ASM_API, classVisitor) {
                @Override
                public void visitSource(String source, String debug) {
                    if (source != null) {
                        String name = instrumentedType.getName();
                        // fixture.Helper with source Helper.java gives "fixture/" plus
                        // "Helper.java". A nested fixture.Outer$Inner with source Outer.java gives
                        // fixture/Outer.java. In the default package, lastIndexOf returns -1, so
                        // no folder is added.
                        sources.put(name, name.substring(0, name.lastIndexOf('.') + 1).replace('.', '/') + source);
                    }
                    // Passing the call on keeps the SourceFile attribute in the written class.
                    super.visitSource(source, debug);
                }
            };
        }
    }
}
