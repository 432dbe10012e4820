// Stand-in for the platform's manager of jobs, written from the program's calls; not the maker's code.
package com.inet.thread.job.manager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import com.inet.logging.LogManager;
import com.inet.thread.NamedThreadFactory;
import com.inet.thread.SessionLocal;
import com.inet.thread.job.Job;
import com.inet.thread.job.TerminatedBy;

/**
 * Runs jobs in a thread pool and ends them on request.
 */
public class JobManager {

    private static final JobManager          INSTANCE = new JobManager();

    private final ExecutorService            executor = Executors.newCachedThreadPool( new NamedThreadFactory( "Job-" ) );

    private final Map<UUID, JobSubmitData<?>> running = new ConcurrentHashMap<>();

    /**
     * The data of a submitted job.
     * @param <T> the result type
     */
    public static class JobSubmitData<T> {

        private final UUID      uuid = UUID.randomUUID();

        private final Job<T>    job;

        private Future<T>       future;

        JobSubmitData( Job<T> job ) {
            this.job = job;
        }

        /** @return the id of the job */
        public UUID getUuid() {
            return uuid;
        }
    }

    /**
     * @return the instance
     */
    public static JobManager instance() {
        return INSTANCE;
    }

    /**
     * Starts a job.
     * @param <T> the result type
     * @param job the job
     * @return the data of the job
     */
    public <T> JobSubmitData<T> submitManagedJob( Job<T> job ) {
        JobSubmitData<T> data = new JobSubmitData<>( job );
        running.put( data.uuid, data );
        JobStore.register( job );
        data.future = executor.submit( () -> {
            SessionLocal.setSession( job.getSession() );
            try {
                return job.call();
            } catch( Throwable th ) {
                LogManager.getApplicationLogger().error( th );
                throw th;
            } finally {
                running.remove( data.uuid );
                JobStore.unregister( job );
                SessionLocal.allRemoveThreadFromSession();
            }
        } );
        return data;
    }

    /**
     * Ends a running job.
     * @param uuid the id of the job
     */
    public void terminateJob( UUID uuid ) {
        JobSubmitData<?> data = running.remove( uuid );
        if( data != null ) {
            try {
                data.job.terminate( TerminatedBy.REQUEST );
            } finally {
                if( data.future != null ) {
                    data.future.cancel( true );
                }
            }
        }
    }
}
