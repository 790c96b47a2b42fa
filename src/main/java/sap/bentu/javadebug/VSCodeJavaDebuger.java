/*
 * Starts the java-debug ProtocolServer on standard input and output, with the working directory
 * from the first argument. main sets the logging level from an environment variable, then
 * registers one provider per adapter interface in a ProviderContext before running the server.
 * Source lookup goes through a JavaSourceResolver that indexes the working directory's .java files
 * when it is built. The evaluation, completion and hot-code-replace providers only return empty or
 * failed results.
 */
package sap.bentu.javadebug;

import com.microsoft.java.debug.core.DebugException;
import com.microsoft.java.debug.core.IEvaluatableBreakpoint;
import com.microsoft.java.debug.core.adapter.HotCodeReplaceEvent;
import com.microsoft.java.debug.core.adapter.ICompletionsProvider;
import com.microsoft.java.debug.core.adapter.IEvaluationProvider;
import com.microsoft.java.debug.core.adapter.IHotCodeReplaceProvider;
import com.microsoft.java.debug.core.adapter.IProviderContext;
import com.microsoft.java.debug.core.adapter.ISourceLookUpProvider;
import com.microsoft.java.debug.core.adapter.IVirtualMachineManagerProvider;
import com.microsoft.java.debug.core.adapter.ProtocolServer;
import com.microsoft.java.debug.core.adapter.ProviderContext;
import com.microsoft.java.debug.core.protocol.Types.CompletionItem;
import com.sun.jdi.Bootstrap;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.StackFrame;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Value;
import com.sun.jdi.VirtualMachineManager;
import io.reactivex.Observable;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

public class VSCodeJavaDebuger {

    /**
     * Shared by main and by every JavaSourceResolver built here, so the resolver's FINE messages
     * obey the same level.
     */
    static Logger log = Logger.getLogger("java-debug");

    public static void main(String[] args) {
        // This exit happens before the stderr handler below is attached, so the message reaches
        // only the logger's parent handlers.
        if (args.length < 1) {
            log.log(Level.SEVERE, "Missing command line argument 'working directory' - exiting");
            System.exit(1);
        }

        String logLevel = System.getenv("VSCODE_JAVA_DEBUG_LOG_LEVEL");
        // A StreamHandler starts at level INFO, so FINE or ALL output also needs setLogLevel to
        // lower the handler's level, not just the logger's.
        log.addHandler(new StreamHandler(System.err, new SimpleFormatter()));
        if (logLevel != null && !logLevel.isEmpty()) {
            // An unset or empty variable leaves only SEVERE messages.
            setLogLevel(logLevel);
        } else {
            log.setLevel(Level.SEVERE);
        }
        IProviderContext context = new ProviderContext();
        // Building the provider scans the whole working-directory tree right here, so startup
        // takes longer as the number of .java files grows.
        context.registerProvider(ISourceLookUpProvider.class, new SourceLookupProvider(args[0]));
        context.registerProvider(IVirtualMachineManagerProvider.class, new VMProvider());
        context.registerProvider(IHotCodeReplaceProvider.class, new HotCodeReplaceProvider());
        context.registerProvider(IEvaluationProvider.class, new EvaluationProvider());
        context.registerProvider(ICompletionsProvider.class, new CompletionsProvider());

        ProtocolServer ps = new ProtocolServer(System.in, System.out, context);
        log.log(Level.INFO, "Starting...");
        ps.run();
        // Reached only after run returns.
        ps.stop();

    }

    private static void setLogLevel(String logLevel) {
        Level newLevel;
        // Only these four exact, case-sensitive names are recognised; anything else, such as
        // "WARNING" or "fine", falls back to SEVERE.
        switch (logLevel) {
            case "ALL":
                newLevel = Level.ALL;
                break;
            case "FINE":
                newLevel = Level.FINE;
                break;
            case "INFO":
                newLevel = Level.INFO;
                break;
            case "SEVERE":
                newLevel = Level.SEVERE;
                break;
            default:
                newLevel = Level.SEVERE;

        }
        log.setLevel(newLevel);
        // Handlers filter records separately from the logger, so each one attached here, such as
        // the stderr handler from main, gets the same level.
        for (Handler h : log.getHandlers()) {
            h.setLevel(newLevel);
        }
    }

    static class VMProvider implements IVirtualMachineManagerProvider {
        public VirtualMachineManager getVirtualMachineManager() {
            // Hands the adapter the JDK's default JDI manager for launching and attaching.
            return Bootstrap.virtualMachineManager();
        }
    }

    // Stand-in: this adapter offers no hot code replace, so no class is ever redefined.
    static class HotCodeReplaceProvider implements IHotCodeReplaceProvider {
        /**
         * The consumer is never stored, so no redefinition is ever reported to it.
         */
        public void onClassRedefined(Consumer<List<String>> consumer) {
        }

        public CompletableFuture<List<String>> redefineClasses() {
            return CompletableFuture.completedFuture(Collections.emptyList());
        }

        public Observable<HotCodeReplaceEvent> getEventHub() {
            // Observable.never emits nothing and never completes.
            return Observable.never();
        }
    }

    // Stand-in: this adapter offers no expression evaluation; every evaluate or invoke fails.
    static class EvaluationProvider implements IEvaluationProvider {
        public boolean isInEvaluation(ThreadReference thread) {
            return false;
        }

        public CompletableFuture<Value> evaluate(String expression, ThreadReference thread, int depth) {
            return notSupported();
        }

        public CompletableFuture<Value> evaluate(String expression, ObjectReference thisContext, ThreadReference thread) {
            return notSupported();
        }

        public CompletableFuture<Value> evaluateForBreakpoint(IEvaluatableBreakpoint breakpoint, ThreadReference thread) {
            return notSupported();
        }

        public CompletableFuture<Value> invokeMethod(ObjectReference thisContext, String methodName, String methodSignature,
                                                     Value[] args, ThreadReference thread, boolean invokeSuper) {
            return notSupported();
        }

        public void clearState(ThreadReference thread) {
        }

        /**
         * The future is already completed exceptionally, so a caller's join or get throws right
         * away with the UnsupportedOperationException as its cause.
         */
        private static CompletableFuture<Value> notSupported() {
            return CompletableFuture.failedFuture(new UnsupportedOperationException("Expression evaluation is not supported"));
        }
    }

    // Stand-in: this adapter offers no code completion; the answer is always an empty list.
    static class CompletionsProvider implements ICompletionsProvider {
        public List<CompletionItem> codeComplete(StackFrame frame, String snippet, int line, int column) {
            return Collections.emptyList();
        }
    }

    static class SourceLookupProvider implements ISourceLookUpProvider {
        /**
         * Used only in a log message and to build the resolver.
         */
        String workingDir;

        SourceLookupProvider(String workingDir) {
            this.workingDir = workingDir;
            this.resolver = new JavaSourceResolver(workingDir, log);
        }

        private JavaSourceResolver resolver;

        @Override
        public String[] getFullyQualifiedName(String uri, int[] lines, int[] columns) throws DebugException {
            log.log(Level.FINE, "getFullyQualifiedName");
            // The first call also fixes the resolver's client-to-server path mapping. A URI that
            // is neither indexed nor an rt: URL gives null.
            String fqn = resolver.toClassName(uri);
            String[] ret = new String[lines.length];

            // Resolution is per file, so every requested line gets the same name, and the array
            // has lines.length entries, null when fqn is null.
            for (int i = 0; i < ret.length; i++) {
                ret[i] = fqn;
            }
            return ret;
        }

        @Override
        public String getSourceContents(String uri) {
            log.log(Level.SEVERE, "getSourceContents " + uri);
            // Logged at SEVERE so it still shows at the default level; the caller always gets this
            // placeholder text, never file contents.
            return "<missing source>";
        }

        @Override
        public String getSourceFileURI(String fullyQualifiedName, String sourcePath) {
            // sourcePath appears only in this log. Lookup uses the top-level class, so "a.B$C"
            // resolves as "a.B", and an unindexed name gets a generated rt: URL.
            log.log(Level.FINE, "getSourceFileURI " + fullyQualifiedName + ", " + workingDir + sourcePath);
            return resolver.toUrl(fullyQualifiedName);
        }

        @Override
        public boolean supportsRealtimeBreakpointVerification() {
            // Always answers true.
            log.log(Level.FINE, "supportsRealtimeBreakpointVerification");
            return true;
        }
    }
}
