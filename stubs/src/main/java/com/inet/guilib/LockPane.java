// Stand-in for the platform's component locking, written from the program's calls; not the maker's code.
package com.inet.guilib;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.Window;
import java.util.concurrent.ExecutionException;

import javax.swing.JRootPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;

/**
 * Runs an {@link AsyncWorker} in a background thread while the root pane of a component is locked by a
 * {@link LockingGlassPane}. The worker's onSuccess / onFailure run on the event dispatch thread.
 */
public class LockPane {

    private LockPane() {
    }

    /**
     * @param comp a component, may be null
     * @return the root pane of the component (or of its window), or null
     */
    public static JRootPane getRootPane( Component comp ) {
        if( comp == null ) {
            return null;
        }
        if( comp instanceof RootPaneContainer ) {
            return ( (RootPaneContainer)comp ).getRootPane();
        }
        JRootPane root = SwingUtilities.getRootPane( comp );
        if( root == null ) {
            Window window = SwingUtilities.getWindowAncestor( comp );
            if( window instanceof RootPaneContainer ) {
                root = ( (RootPaneContainer)window ).getRootPane();
            }
        }
        return root;
    }

    /**
     * Starts the worker; the component stays locked until it has ended.
     * @param comp the component to lock
     * @param worker the job
     * @return the handle of the job
     */
    public static WorkerPool call( Component comp, AsyncWorker<?, ?> worker ) {
        return callInPool( comp, worker );
    }

    /**
     * Starts the worker in a background thread; the component stays locked until it has ended.
     * @param comp the component to lock
     * @param worker the job
     * @return the handle of the job
     */
    public static WorkerPool callInPool( Component comp, final AsyncWorker<?, ?> worker ) {
        final WorkerPool pool = new WorkerPool( worker );
        final Lock lock = new Lock( getRootPane( comp ), worker );
        worker.setWhenDone( () -> {
            lock.release();
            pool.unlocked();
        } );
        if( EventQueue.isDispatchThread() ) {
            lock.lock();
        } else {
            SwingUtilities.invokeLater( lock::lock );
        }
        worker.execute();
        return pool;
    }

    /**
     * Runs the worker and waits for it; on the event dispatch thread the component is locked and the events
     * go on being dispatched in the meantime. onSuccess / onFailure are called before this returns.
     * @param comp the component to lock
     * @param worker the job
     * @param <T> the result type
     * @return the result of the worker
     * @throws Exception what the worker threw
     */
    public static <T> T callAndWait( Component comp, final AsyncWorker<T, ?> worker ) throws Exception {
        if( !EventQueue.isDispatchThread() ) {
            T result;
            try {
                result = worker.call();
            } catch( Exception e ) {
                worker.onFailure( e );
                throw e;
            }
            worker.onSuccess( result );
            return result;
        }
        final SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
        worker.addPropertyChangeListener( e -> {
            if( "state".equals( e.getPropertyName() ) && e.getNewValue() == SwingWorker.StateValue.DONE ) {
                loop.exit();
            }
        } );
        callInPool( comp, worker );
        loop.enter();
        try {
            return worker.get();
        } catch( ExecutionException e ) {
            Throwable th = e.getCause();
            if( th instanceof Exception ) {
                throw (Exception)th;
            }
            throw e;
        }
    }

    /**
     * The glass pane of one root pane while a worker runs.
     */
    private static class Lock {
        private final JRootPane root;

        private final AsyncWorker<?, ?> worker;

        private Component previous;

        private LockingGlassPane pane;

        private Timer timer;

        private boolean released;

        Lock( JRootPane root, AsyncWorker<?, ?> worker ) {
            this.root = root;
            this.worker = worker;
        }

        void lock() {
            if( root == null || released || root.getGlassPane() instanceof LockingGlassPane ) {
                return;
            }
            previous = root.getGlassPane();
            pane = new LockingGlassPane();
            pane.setMessage( worker.getMessage() );
            root.setGlassPane( pane );
            pane.setVisible( true );
            if( worker.getType() != AsyncWorker.Type.OFF ) {
                timer = new Timer( Math.max( 0, worker.getSleepTime() ), e -> pane.setDimmed( true ) );
                timer.setRepeats( false );
                timer.start();
            }
        }

        void release() {
            released = true;
            if( timer != null ) {
                timer.stop();
            }
            if( pane != null && root.getGlassPane() == pane ) {
                pane.setVisible( false );
                root.setGlassPane( previous );
                previous.setVisible( false );
            }
        }
    }
}
