// Stand-in for the platform's manager of the vetoes against the server start, written from the program's calls; not the maker's code.
package com.inet.plugin.veto;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import com.inet.logging.LogManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManagerListener;

/**
 * Processes the registered {@link VetoPower}s one after the other in the order of their types, and tells the
 * {@link ServerPluginManagerListener}s about each finished veto and at the end with null.
 */
public class VetoManager {

    private static final VetoManager INSTANCE = new VetoManager();

    private volatile VetoType        currentType;

    private volatile VetoSemaphore   currentSemaphore;

    private volatile boolean         running;

    private volatile boolean         started;

    private final Set<VetoType>      processed = new HashSet<>();

    /**
     * @return the instance
     */
    public static VetoManager getInstance() {
        return INSTANCE;
    }

    /**
     * Starts to process the vetoes of the registered veto powers in a thread of its own.
     * @param spm the plugin manager that holds the veto powers and listeners
     */
    public void start( ServerPluginManager spm ) {
        List<VetoPower> powers = new ArrayList<>( spm.get( VetoPower.class ) );
        powers.sort( ( a, b ) -> a.getType().compareTo( b.getType() ) );
        synchronized( processed ) {
            processed.clear();
        }
        currentType = powers.isEmpty() ? null : powers.get( 0 ).getType();
        running = true;
        started = true;
        Thread thread = new Thread( () -> process( spm, powers ), "Veto Manager" );
        thread.setDaemon( true );
        thread.start();
    }

    private void process( ServerPluginManager spm, List<VetoPower> powers ) {
        try {
            for( VetoPower power : powers ) {
                VetoType type = power.getType();
                currentType = type;
                try {
                    VetoSemaphore semaphore = power.checkForVeto();
                    if( semaphore != null ) {
                        currentSemaphore = semaphore;
                        semaphore.waitForCompletion();
                        if( semaphore.getError() != null ) {
                            LogManager.getApplicationLogger().error( semaphore.getError() );
                        }
                    }
                } catch( InterruptedException e ) {
                    Thread.currentThread().interrupt();
                    return;
                } catch( Throwable th ) {
                    LogManager.getApplicationLogger().error( th );
                }
                synchronized( processed ) {
                    processed.add( type );
                }
                currentSemaphore = null;
                currentType = null;
                notifyListeners( spm, type );
            }
        } finally {
            currentType = null;
            currentSemaphore = null;
            running = false;
        }
        notifyListeners( spm, null );
    }

    private static void notifyListeners( ServerPluginManager spm, VetoType type ) {
        for( ServerPluginManagerListener listener : spm.get( ServerPluginManagerListener.class ) ) {
            try {
                listener.vetoFinished( type );
            } catch( Throwable th ) {
                LogManager.getApplicationLogger().error( th );
            }
        }
    }

    /**
     * @return true while a veto blocks the start
     */
    public boolean isCurrentlyVetoed() {
        return started ? running : getCurrentType() != null;
    }

    /**
     * @return the type of the veto that blocks now, or null; before the vetoes start (while the plugins
     *         initialize) the lowest type of the registered veto powers, as all of them are still pending
     */
    @Nullable
    public VetoType getCurrentType() {
        if( !started ) {
            return ServerPluginManager.getInstance().get( VetoPower.class ).stream().map( VetoPower::getType ).min( VetoType::compareTo ).orElse( null );
        }
        return currentType;
    }

    /**
     * @return the status of the veto that blocks now, or null
     */
    @Nullable
    public VetoStatus getCurrentVeto() {
        VetoSemaphore semaphore = currentSemaphore;
        if( semaphore != null ) {
            return semaphore.getStatus();
        }
        VetoType type = currentType;
        return type == null ? null : new VetoStatus( type.getName(), 0 );
    }

    /**
     * @param type a veto type
     * @return true if the veto of this type has finished
     */
    public boolean isAlreadyProcessed( VetoType type ) {
        synchronized( processed ) {
            return processed.contains( type );
        }
    }
}
