/*
 * Configures and installs one Byte Buddy agent that rewrites classes as they load and retransforms
 * those already loaded. Named build-tool classes get their main arguments extended with the test
 * selection. Included or inferred project classes get call-tracing advice, with separate advice
 * for test and test-all methods and constructors. Unselected tests are also annotated with ignore
 * annotations and optionally filtered. Class loaders get resource-lookup advice, and, when
 * enabled, thread and executor methods get always-run advice. The sources map is shared between
 * the stack-node binding and the extractor visitor.
 */
package harness.callgraph.instrumentation.bytebuddy;

import harness.callgraph.boot.TraceDispatcher;
import harness.callgraph.instrumentation.advice.AlwaysRunAdvice;
import harness.callgraph.instrumentation.advice.ConstructorAdvice;
import harness.callgraph.instrumentation.advice.FilterAdvice;
import harness.callgraph.instrumentation.advice.FilterArguments;
import harness.callgraph.instrumentation.advice.HarnessHierarchy;
import harness.callgraph.instrumentation.advice.HierarchyAdvice;
import harness.callgraph.instrumentation.advice.MainExtensionAdvice;
import harness.callgraph.instrumentation.advice.MethodAdvice;
import harness.callgraph.instrumentation.advice.MethodStackNode;
import harness.callgraph.instrumentation.advice.ResourceAdvice;
import harness.callgraph.instrumentation.advice.SimplifiedSignature;
import harness.callgraph.instrumentation.advice.TestAllConstructorAdvice;
import harness.callgraph.instrumentation.advice.TestAllMethodAdvice;
import harness.callgraph.instrumentation.advice.TestConstructorAdvice;
import harness.callgraph.instrumentation.advice.TestMethodAdvice;
import harness.callgraph.logger.Logger;

import java.lang.instrument.Instrumentation;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executor;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.agent.builder.ResettableClassFileTransformer;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.asm.AsmVisitorWrapper;
import net.bytebuddy.asm.MemberAttributeExtension;
import net.bytebuddy.description.NamedElement;
import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.implementation.attribute.AnnotationValueFilter;
import net.bytebuddy.implementation.attribute.MethodAttributeAppender;
import net.bytebuddy.jar.asm.AnnotationVisitor;
import net.bytebuddy.jar.asm.MethodVisitor;
import net.bytebuddy.matcher.ElementMatcher;
import net.bytebuddy.matcher.ElementMatchers;
import net.bytebuddy.matcher.NameMatcher;

import static net.bytebuddy.matcher.ElementMatchers.any;
import static net.bytebuddy.matcher.ElementMatchers.declaresAnnotation;
import static net.bytebuddy.matcher.ElementMatchers.hasSuperType;
import static net.bytebuddy.matcher.ElementMatchers.isDeclaredBy;
import static net.bytebuddy.matcher.ElementMatchers.isInterface;
import static net.bytebuddy.matcher.ElementMatchers.isSubTypeOf;
import static net.bytebuddy.matcher.ElementMatchers.named;
import static net.bytebuddy.matcher.ElementMatchers.namedOneOf;
import static net.bytebuddy.matcher.ElementMatchers.none;
import static net.bytebuddy.matcher.ElementMatchers.not;
import static net.bytebuddy.matcher.ElementMatchers.takesArgument;
import static net.bytebuddy.matcher.ElementMatchers.takesArguments;

public class ByteBuddyInstrumentation {

    /**
     * Maps a type name to method names that get always-run advice; an empty set means every method
     * and constructor of that exact type.
     */
    private static final Map<String, Set<String>> ALWAYS_RUN;


    /**
     * Matches elements whose name starts with any entry of the given set.
     */
    private static <T extends NamedElement> ElementMatcher.Junction<T> nameStartsWith(Set<String> prefix) {
        return new NameMatcher<>(new StringSetMatcherStartsWith(prefix));
    }

    static {
        ALWAYS_RUN = new HashMap<>();
        ALWAYS_RUN.put(Thread.class.getName(), Collections.singleton("start"));
        ALWAYS_RUN.put(Executor.class.getName(), new HashSet<>(Arrays.asList(
                "submit",
                "invoke",
                "invokeAll",
                "invokeAny",
                "execute"
        )));
        // An empty set marks every method of the named type as always-run.
        ALWAYS_RUN.put("org.reflections.Reflections", Collections.emptySet());
        ALWAYS_RUN.put("sun.reflect.Reflection", Collections.emptySet());
    }

    /**
     * Type-name prefixes of classes that receive tracing advice.
     */
    private final Set<String> includes;

    /**
     * Fully qualified annotation names: test annotations mark test methods, test-all annotations
     * get their own advice, and ignore annotations are added to unselected tests.
     */
    private final Set<String> testAnnotations;
    private final Set<String> testAllAnnotations;
    private final Set<String> ignoreAnnotations;

    /**
     * Specs of the form "Type" or "Type/regex", selecting methods declared by subtypes of Type
     * whose internal name matches regex.
     */
    private final Set<String> testSpecs;
    private final Set<String> filterSpecs;

    /**
     * Specs of the form "ClassName" or "ClassName/prefix"; the prefix goes before each selected
     * entry appended to that class's main arguments.
     */
    private final Set<String> buildToolSpecs;

    /**
     * Annotation names that, on a test or test-all method, add hierarchy or always-run advice.
     */
    private final String sdkHierarchy;
    private final String sdkAlwaysRun;

    private final boolean autoRunDetection;
    private final boolean packageInference;

    /**
     * Class name to selected method names, with "*" selecting the whole class; null turns off both
     * main-argument extension and test suppression.
     */
    private final Map<String, Set<String>> selection;

    public ByteBuddyInstrumentation(Set<String> includes,
                                    Set<String> testAnnotations,
                                    Set<String> testAllAnnotations,
                                    Set<String> ignoreAnnotations,
                                    Set<String> testSpecs,
                                    Set<String> filterSpecs,
                                    Set<String> buildToolSpecs,
                                    String sdkHierarchy,
                                    String sdkAlwaysRun,
                                    boolean autoRunDetection,
                                    boolean packageInference,
                                    Map<String, Set<String>> selection) {
        this.includes = includes;
        this.testAnnotations = testAnnotations;
        this.testAllAnnotations = testAllAnnotations;
        this.ignoreAnnotations = ignoreAnnotations;
        this.testSpecs = testSpecs;
        this.filterSpecs = filterSpecs;
        this.buildToolSpecs = buildToolSpecs;
        this.sdkHierarchy = sdkHierarchy;
        this.sdkAlwaysRun = sdkAlwaysRun;
        this.autoRunDetection = autoRunDetection;
        this.packageInference = packageInference;
        this.selection = selection;
    }

    /**
     * Builds every matcher and advice up front, then chains the type transformations and installs
     * them on the given Instrumentation. The filtered thread-local is handed only to the
     * transformer decorator.
     */
    public void instrument(ThreadLocal<Boolean> filtered, Logger logger, Instrumentation instrumentation) {

        // One map instance is passed to both MethodStackNode.Factory and
        // MethodStackNode.Extractor, so both work on shared state.
        ConcurrentMap<String, String> sources = new ConcurrentHashMap<>();

        // All advice below shares these custom bindings, so the advice classes can use the bound
        // annotations on their parameters.
        Advice.WithCustomMapping advice = Advice.withCustomMapping()
                .bind(new MethodStackNode.Factory(sources))
                .bind(SimplifiedSignature.class, new SimplifiedSignature.SimplifiedSignatureOffsetMapping())
                .bind(HarnessHierarchy.class, new HierarchyBaseBinding(sdkHierarchy));

        Advice methodAdvice = advice.to(MethodAdvice.class);

        Advice testMethodAdvice = advice.to(TestMethodAdvice.class);
        Advice testAllMethodAdvice = advice.to(TestAllMethodAdvice.class);

        Advice constructorAdvice = advice.to(ConstructorAdvice.class);
        Advice testConstructorAdvice = advice.to(TestConstructorAdvice.class);
        Advice testAllConstructorAdvice = advice.to(TestAllConstructorAdvice.class);

        Advice resourceAdvice = advice.to(ResourceAdvice.class);

        Advice hierarchyAdvice = advice.to(HierarchyAdvice.class);

        Advice alwaysRunAdvice = advice.to(AlwaysRunAdvice.class);

        Advice filterAdvice = advice.to(FilterAdvice.class);

        ElementMatcher.Junction<MethodDescription> testMethod = testSpecs.stream()
                .map(spec -> {
                    // The limit of 2 keeps any further "/" inside the regex; e.g. "a.Base/test.*"
                    // yields type a.Base and regex "test.*".
                    String[] split = spec.split(Pattern.quote("/"), 2);
                    ElementMatcher.Junction<MethodDescription> matcher = isDeclaredBy(hasSuperType(named(split[0])));
                    if (split.length > 1) {
                        // asPredicate uses find, so the regex may match any part of the internal
                        // name, not only the whole name.
                        Predicate<String> regex = Pattern.compile(split[1]).asPredicate();
                        matcher = matcher.and(method -> regex.test(method.getInternalName()));
                    }
                    return matcher;
                })
                .reduce(ElementMatcher.Junction::or).orElse(none())
                .or(declaresAnnotation(annotation -> testAnnotations.contains(annotation.getAnnotationType().getName())));

        ElementMatcher.Junction<MethodDescription> testAllMethod = declaresAnnotation(annotation -> testAllAnnotations.contains(annotation.getAnnotationType().getName()));

        // Only test or test-all methods that also declare the configured hierarchy annotation
        // receive hierarchy advice.
        ElementMatcher<MethodDescription> hierarchy = testMethod.or(testAllMethod)
                .and(declaresAnnotation(annotation -> annotation.getAnnotationType().getName().equals(sdkHierarchy)));

        ElementMatcher<MethodDescription> alwaysRun = testMethod.or(testAllMethod)
                .and(declaresAnnotation(annotation -> annotation.getAnnotationType().getName().equals(sdkAlwaysRun)));

        // Built like the test-method matcher but without the annotation branch; it is used only to
        // narrow which unselected tests get filter advice.
        ElementMatcher.Junction<MethodDescription> filterMethods = filterSpecs.stream()
                .map(spec -> {
                    String[] split = spec.split(Pattern.quote("/"), 2);
                    ElementMatcher.Junction<MethodDescription> matcher = isDeclaredBy(hasSuperType(named(split[0])));
                    if (split.length > 1) {
                        Predicate<String> regex = Pattern.compile(split[1]).asPredicate();
                        matcher = matcher.and(method -> regex.test(method.getInternalName()));
                    }
                    return matcher;
                }).reduce(ElementMatcher.Junction::or).orElse(none());

        // Package inference accepts a class by where its code was loaded from, regardless of its
        // name. Without inference, or when domain, code source, location or file is missing, it
        // rejects.
        AgentBuilder.RawMatcher inferenceMatcher = (typeDescription, classLoader, module, classBeingRedefined, protectionDomain) -> {
            if (packageInference && protectionDomain != null) {
                CodeSource source = protectionDomain.getCodeSource();
                if (source != null) {
                    URL location = source.getLocation();
                    if (location != null) {
                        String file = location.getFile();
                        if (file != null) {
                            int index = file.indexOf("/bazel-out/");
                            // Accepts a path containing "/bazel-out/" with no "/bin/external/"
                            // after it, or any file: URL that names a directory. For example,
                            // ".../bazel-out/x/bin/app/lib.jar" passes, and
                            // ".../bazel-out/x/bin/external/dep/lib.jar" fails unless it is a
                            // directory.
                            return (index != -1 && file.indexOf("/bin/external/", index) == -1)
                                    || "file".equals(location.getProtocol())
                                    && Files.isDirectory(Paths.get(URI.create(location.toString())));
                        }
                    }
                }
            }
            return false;
        };

        // A spec with no "/" maps to a null prefix, so ForPrefixedValue adds no prefix entries for
        // that class.
        Map<String, String> buildToolPrefixes = new HashMap<>();
        for (String spec : buildToolSpecs) {
            String[] split = spec.split("/", 2);
            buildToolPrefixes.put(split[0], split.length == 1 ? null : split[1]);
        }

        // WEAK location lookup holds class loaders weakly. RETRANSFORMATION makes installOn also
        // rewrite classes loaded before the agent.
        AgentBuilder agentBuilder = new AgentBuilder.Default()
                .with(AgentBuilder.LocationStrategy.ForClassLoader.WEAK)
                .with(new CaffeineTypePoolCache())
                .with(AgentBuilder.RedefinitionStrategy.RETRANSFORMATION)
                .with(new AgentBuilder.TransformerDecorator() {
                    @Override
                    public ResettableClassFileTransformer decorate(ResettableClassFileTransformer resettableClassFileTransformer) {
                        return new FilterActivatingTransformer(resettableClassFileTransformer, filtered);
                    }
                })
                .disableClassFormatChanges()
                .with(AgentBuilder.TypeStrategy.Default.DECORATE)
                .ignore(new CallgraphIgnoreMatcher())
                .with(new TracerLogger(logger))
                .assureReadEdgeTo(instrumentation, TraceDispatcher.class)
                .type(namedOneOf(buildToolPrefixes.keySet().toArray(new String[0])))
                .transform((builder, typeDescription, classLoader, module, protectionDomain) -> {
                    if (selection != null) {
                        String prefix = buildToolPrefixes.get(typeDescription.getName());
                        builder = builder.visit(new AsmVisitorWrapper.ForDeclaredMethods()
                                .method(named("main").and(takesArguments(String[].class)),
                                        Advice.withCustomMapping()
                                                .bind(FilterArguments.class, new FilterArguments.ForPrefixedValue(prefix, selection))
                                                .to(MainExtensionAdvice.class)));
                    }
                    return builder;
                })
                .type(nameStartsWith(includes)).or(inferenceMatcher)
                .transform((builder, typeDescription, classLoader, module, protectionDomain) -> {
                    builder = builder.visit(new MethodStackNode.Extractor(sources));
                    builder = builder.visit(new AsmVisitorWrapper.ForDeclaredMethods()
                            .method(testMethod, testMethodAdvice));
                    builder = builder.visit(new AsmVisitorWrapper.ForDeclaredMethods()
                            .constructor(testMethod, testConstructorAdvice));
                    builder = builder.visit(new AsmVisitorWrapper.ForDeclaredMethods()
                            .method(testAllMethod, testAllMethodAdvice));
                    builder = builder.visit(new AsmVisitorWrapper.ForDeclaredMethods()
                            .constructor(testAllMethod, testAllConstructorAdvice));
                    // The test and test-all advice cover the complementary set, so each method or
                    // constructor gets exactly one of the tracing advices.
                    builder = builder.visit(new AsmVisitorWrapper.ForDeclaredMethods()
                            .method(not(testMethod.or(testAllMethod)), methodAdvice));
                    builder = builder.visit(new AsmVisitorWrapper.ForDeclaredMethods()
                            .constructor(not(testMethod.or(testAllMethod)), constructorAdvice));
                    // Hierarchy and always-run advice are layered on top of the tracing advice for
                    // the matching test methods.
                    builder = builder.visit(new AsmVisitorWrapper.ForDeclaredMethods()
                            .method(hierarchy, hierarchyAdvice));
                    builder = builder.visit(new AsmVisitorWrapper.ForDeclaredMethods()
                            .method(alwaysRun, alwaysRunAdvice));
                    // Suppression happens only when a selection exists and this class is not
                    // wholly selected with "*". A null set means none of the class's tests were
                    // selected, so every test method qualifies.
                    if (selection != null) {
                        Set<String> selections = selection.get(typeDescription.getName());
                        if (selections == null || !selections.contains("*")) {
                            // Unselected tests get the ignore annotations added and are routed through the filter advice.
                            builder = builder.visit(new AsmVisitorWrapper.ForDeclaredMethods().method(testMethod.and(selections == null
                                            ? any()
                                            : not(namedOneOf(selections.toArray(new String[0])))),
                                    new MemberAttributeExtension.ForMethod().attribute(new MethodAttributeAppender.Factory() {
                                        @Override
                                        public MethodAttributeAppender make(TypeDescription instrumentedType) {
                                            return new MethodAttributeAppender() {
                                                @Override
                                                public void apply(MethodVisitor methodVisitor,
                                                                  MethodDescription methodDescription,
                                                                  AnnotationValueFilter annotationValueFilter) {
                                                    // An ignore annotation is added only if the method
                                                    // does not already declare it, so a retransformation
                                                    // or an existing annotation does not produce
                                                    // duplicates.
                                                    for (String ignoreAnnotation : ignoreAnnotations) {
                                                        if (methodDescription.getDeclaredAnnotations().stream().noneMatch(annotationDescription -> annotationDescription.getAnnotationType().getName().equals(ignoreAnnotation))) {
                                                            // Converts the dotted name to a descriptor, e.g.
                                                            // "a.b.Skip" becomes "La/b/Skip;". The true flag
                                                            // makes the annotation visible at runtime.
                                                            AnnotationVisitor av = methodVisitor.visitAnnotation("L" + ignoreAnnotation.replace('.', '/') + ";", true);
                                                            av.visit("value", "Test execution suppressed by Harness test intelligence.");
                                                            av.visitEnd();
                                                        }
                                                    }
                                                }
                                            };
                                        }
                                    })).method(testMethod.and(filterMethods).and(selections == null ? any() : not(namedOneOf(selections.toArray(new String[0])))), filterAdvice));
                        }
                    }
                    return builder;
                }).type(isSubTypeOf(ClassLoader.class))
                .transform((builder, typeDescription, classLoader, module, protectionDomain) -> {
                    // Every class loader subtype gets resource advice on its getResource-prefixed
                    // methods whose first parameter is a String.
                    builder = builder.visit(new AsmVisitorWrapper.ForDeclaredMethods()
                            .method(ElementMatchers.nameStartsWith("getResource").and(takesArgument(0, String.class)), resourceAdvice));
                    return builder;
                });
        // Each entry adds its own type transformation. The lambdas capture their loop entry, so
        // each one uses its own method names.
        if (autoRunDetection) {
            for (Map.Entry<String, Set<String>> entry : ALWAYS_RUN.entrySet()) {
                // An empty set matches only the exactly named type, and advises all its
                // invokables.
                if (entry.getValue().isEmpty()) {
                    agentBuilder = agentBuilder.type(named(entry.getKey()))
                            .transform((builder, typeDescription, classLoader, module, protectionDomain) -> {
                                builder = builder.visit(new AsmVisitorWrapper.ForDeclaredMethods()
                                        .invokable(any(), alwaysRunAdvice));
                                return builder;
                            });
                } else {
                    // A non-empty set matches concrete subtypes, such as any class implementing
                    // Executor, and advises only the listed method names.
                    agentBuilder = agentBuilder.type(not(isInterface()).and(hasSuperType(named(entry.getKey()))))
                            .transform((builder, typeDescription, classLoader, module, protectionDomain) -> {
                                builder = builder.visit(new AsmVisitorWrapper.ForDeclaredMethods()
                                        .invokable(namedOneOf(entry.getValue().toArray(new String[0])), alwaysRunAdvice));
                                return builder;
                            });
                }
            }
        }
        // Nothing is instrumented until this call; earlier type and transform calls only describe
        // the agent.
        agentBuilder.installOn(instrumentation);
    }
}
