package harness.callgraph.instrumentation.bytebuddy;

import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

import net.bytebuddy.agent.builder.ResettableClassFileTransformer;

/**
 * Sets filtered on the thread while a class is transformed, so the resource lookups that the
 * transformation makes are not recorded.
 */
public class FilterActivatingTransformer extends ResettableClassFileTransformer.WithDelegation {

    private final ThreadLocal<Boolean> filtered;

    public FilterActivatingTransformer(ResettableClassFileTransformer classFileTransformer, ThreadLocal<Boolean> filtered) {
        super(classFileTransformer);
        this.filtered = filtered;
    }

    /**
     * The module is passed on, so the read edge to the dispatcher is added to the transformed module.
     */
    @Override
    public byte[] transform(Module module,
                            ClassLoader loader,
                            String className,
                            Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain,
                            byte[] classfileBuffer) throws IllegalClassFormatException {
        Boolean old = filtered.get();
        filtered.set(Boolean.TRUE);
        try {
            return classFileTransformer.transform(module, loader, className, classBeingRedefined, protectionDomain, classfileBuffer);
        } finally {
            filtered.set(old);
        }
    }
}
