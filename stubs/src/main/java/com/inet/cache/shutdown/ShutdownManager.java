// Stand-in for the platform's registry of shutdown work, written from the program's calls; not the maker's code.
package com.inet.cache.shutdown;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.inet.logging.LogManager;

/**
 * Runs the registered work when the JVM shuts down, in the order of {@link ShutdownFinalizer#order()}.
 */
public class ShutdownManager {

    private static final List<ShutdownFinalizer> FINALIZERS = new CopyOnWriteArrayList<>();

    private static volatile boolean              inProgress;

    static {
        Runtime.getRuntime().addShutdownHook( new Thread( ShutdownManager::shutdown, "ShutdownManager" ) );
    }

    /**
     * @param finalizer the work to run at shutdown
     */
    public static void add( ShutdownFinalizer finalizer ) {
        FINALIZERS.add( finalizer );
    }

    /**
     * @return true while the server shuts down
     */
    public static boolean isShutDownInProgress() {
        return inProgress;
    }

    private static void shutdown() {
        inProgress = true;
        List<ShutdownFinalizer> ordered = new ArrayList<>( FINALIZERS );
        ordered.sort( Comparator.comparingInt( ShutdownFinalizer::order ) );
        for( ShutdownFinalizer finalizer : ordered ) {
            try {
                finalizer.onShutdown();
            } catch( Throwable th ) {
                LogManager.getApplicationLogger().error( th );
            }
        }
    }
}
