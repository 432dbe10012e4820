package com.inet.helpdesk.core.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runs a task for each part of a list, e.g. to keep the count of values in an SQL "IN" list small.
 */
public class SubListTaskExecutor
{
    /**
     * A task for a part of a list
     * @param <T> the type of the values
     */
    @FunctionalInterface
    public interface SubListExecutionTask<T>
    {
        /**
         * @param subList the part of the list
         * @throws Exception if the task fails
         */
        void execute( List<T> subList ) throws Exception;
    }

    /**
     * Runs the task for each part of the list, one after the other.
     * @param list the list
     * @param subListSize the largest size of a part, at least 1
     * @param task the task
     * @param <T> the type of the values
     * @throws Exception the first error of the task; the remaining parts are not run
     */
    public <T> void executeForEachSubList( List<T> list, int subListSize, SubListExecutionTask<T> task ) throws Exception
    {
        for( List<T> part : split( list, subListSize ) )
        {
            task.execute( part );
        }
    }

    /**
     * Runs the task for each part of the list at the same time and waits for all.
     * @param list the list
     * @param subListSize the largest size of a part, at least 1
     * @param task the task
     * @param timeoutMillis how long to wait for all parts
     * @param <T> the type of the values
     * @throws Exception the first error of the task, or a {@link TimeoutException} if the parts take longer
     */
    public <T> void executeParallelForEachSubList( List<T> list, int subListSize, SubListExecutionTask<T> task, long timeoutMillis ) throws Exception
    {
        List<List<T>> parts = split( list, subListSize );
        if( parts.size() <= 1 )
        {
            executeForEachSubList( list, subListSize, task );
            return;
        }
        ExecutorService executor = Executors.newFixedThreadPool( Math.min( parts.size(), Runtime.getRuntime().availableProcessors() ) );
        try
        {
            List<Future<Void>> futures = new ArrayList<>();
            for( List<T> part : parts )
            {
                futures.add( executor.submit( () -> {
                    task.execute( part );
                    return null;
                } ) );
            }
            long end = System.currentTimeMillis() + timeoutMillis;
            for( Future<Void> future : futures )
            {
                try
                {
                    future.get( Math.max( 0, end - System.currentTimeMillis() ), TimeUnit.MILLISECONDS );
                }
                catch( ExecutionException ex )
                {
                    Throwable cause = ex.getCause();
                    throw cause instanceof Exception ? (Exception)cause : ex;
                }
            }
        }
        finally
        {
            executor.shutdownNow();
        }
    }

    private static <T> List<List<T>> split( List<T> list, int subListSize )
    {
        int size = Math.max( 1, subListSize );
        List<List<T>> parts = new ArrayList<>();
        for( int i = 0; i < list.size(); i += size )
        {
            parts.add( new ArrayList<>( list.subList( i, Math.min( list.size(), i + size ) ) ) );
        }
        return parts;
    }
}
