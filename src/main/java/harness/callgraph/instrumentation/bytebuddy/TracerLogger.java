/*
 * A listener that ByteBuddy calls on transformation errors. It writes the type name and the stack
 * trace to agent.log and leaves every other event to Adapter's empty methods.
 */
package harness.callgraph.instrumentation.bytebuddy;

import harness.callgraph.logger.Logger;

import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.utility.JavaModule;

/** Logs each type that failed to transform, with its exception. */
public class TracerLogger extends AgentBuilder.Listener.Adapter {

    private final Logger logger;

    public TracerLogger(Logger logger) {
        this.logger = logger;
    }

    @Override
    public void onError(String typeName, ClassLoader classLoader, JavaModule module, boolean loaded, Throwable throwable) {
        // Logger.log appends this entry to the file at once, under a lock shared with other
        // logging threads.
        logger.log("Failed to transform " + typeName, throwable);
    }
}
