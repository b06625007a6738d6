package harness.callgraph.instrumentation.bytebuddy;

import com.github.benmanes.caffeine.cache.Caffeine;

import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.pool.TypePool;

/** Keeps a type-pool cache per class loader; weak keys let unused class loaders be collected. */
public class CaffeineTypePoolCache extends AgentBuilder.PoolStrategy.WithTypePoolCache.Simple {

    public CaffeineTypePoolCache() {
        super(Caffeine.newBuilder().weakKeys().<ClassLoader, TypePool.CacheProvider>build().asMap());
    }
}
