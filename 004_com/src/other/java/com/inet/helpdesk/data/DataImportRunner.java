/*
 * Keeps an in-memory registry of device and user import jobs and runs each import on its own
 * background thread. Each executeJob starts a thread that registers a job through createJob, takes
 * a connection from the ConnectionFactory plugin instance and passes both to the importer, which
 * records progress on the job. The shared job list is read and written only inside the
 * synchronized createJob and getJobs, so worker threads creating jobs and callers listing them do
 * not interleave. Jobs that ended more than a day earlier are pruned only when a new job is
 * created.
 */
package com.inet.helpdesk.data;

import com.inet.helpdesk.config.DeviceImportConfigInfo;
import com.inet.helpdesk.config.UserImportConfigInfo;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.DataImportJob;
import com.inet.helpdesk.core.model.dataimport.ConnectionEntry;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.plugin.ServerPluginManager;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import srv.automatic.GeraeteImporter;
import srv.automatic.UserImporter;

public class DataImportRunner
{

    /**
     * Jobs of every uid; an end time of 0 marks a job that has not ended yet.
     */
    private ArrayList<DataImportJob> jobs = new ArrayList<>();

    /**
     * Creates and registers a new job for the given uid.
     * @param uid the uid of the import configuration
     * @return the new job
     */
    public synchronized DataImportJob createJob( String uid )
    {
        long now = System.currentTimeMillis();
        for( Iterator<DataImportJob> iterator = jobs.iterator(); iterator.hasNext(); )
        {
            DataImportJob dataImportJob = iterator.next();
            // Running jobs (end time 0) are never pruned; the comparison is strict, so a job ended
            // at T survives at T + 86,400,000 ms and is removed at T + 86,400,001 ms.
            if( dataImportJob.getEndTime() > 0
                    && dataImportJob.getEndTime() + TimeUnit.MILLISECONDS.convert( 1, TimeUnit.DAYS ) < now )
                // remove all jobs which ended more than one day ago
                iterator.remove();
        }
        DataImportJob job = new DataImportJob();
        job.setUid( uid );
        jobs.add( job );
        return job;
    }

    /**
     * Returns the jobs of the given uid, running jobs first, then by end time descending.
     * @param uid the uid of the import configuration
     * @return the sorted jobs
     */
    public synchronized ArrayList<DataImportJob> getJobs( String uid )
    {
        ArrayList<DataImportJob> result = new ArrayList<>();
        for( DataImportJob job : jobs )
        {
            if( job.getUid().equals( uid ) )
            {
                result.add( job );
            }
        }
        // Equal end times, including two running jobs both at 0, fall back to ascending start
        // time; a running job precedes an ended one; otherwise the later end time comes first, so
        // end times 500, 0, 900 sort as 0, 900, 500.
        Collections.sort( result, new Comparator<DataImportJob>()
        {
            @Override
            public int compare( DataImportJob o1, DataImportJob o2 )
            {
                long e1 = o1.getEndTime();
                long s1 = o1.getStartTime();
                long e2 = o2.getEndTime();
                long s2 = o2.getStartTime();
                if( e1 == e2 )
                {
                    return Long.compare( s1, s2 );
                }
                else if( e1 == 0 && e2 > 0 )
                {
                    return -1;
                }
                else if( e2 == 0 && e1 > 0 )
                {
                    return 1;
                }
                return Long.compare( e2, e1 );
            }
        } );
        return result;
    }

    public void executeJob( DeviceImportConfigInfo deviceConfig, String importName, ConnectionEntry connection )
    {
        new Thread( new Runnable()
        {
            @Override
            public void run()
            {
                // The job is created on the worker thread, so it shows up in getJobs only once the
                // thread has started running.
                DataImportJob job = createJob( deviceConfig.getUid() );
                ConnectionFactory connectionFactory = ServerPluginManager.getInstance()
                        .getSingleInstance( ConnectionFactory.class );
                // The connection is closed by try-with-resources whether runNow returns or throws.
                try (Connection con = connectionFactory.getConnection())
                {
                    new GeraeteImporter().runNow( con, deviceConfig, importName, job );
                }
                catch( Exception e )
                {
                    LogManager.getLogger( "Data Import" ).error( e );
                    // When no user-friendly text can be derived, the generic message is stored so
                    // the job always carries an error after a failure.
                    String message = StringFunctions.getUserFriendlyErrorMessage( e );
                    if( message == null )
                    {
                        message = "Server error!";
                    }
                    job.setError( message );
                    // The importer may fail before it records times; filling the missing start and
                    // end marks the job as ended, so it sorts among finished jobs and becomes
                    // eligible for pruning a day later.
                    if( job.getStartTime() == 0 )
                    {
                        job.setStartTime( System.currentTimeMillis() );
                    }
                    if( job.getEndTime() == 0 )
                    {
                        job.setEndTime( System.currentTimeMillis() );
                    }
                }
            }
        }, "DeviceImport - " + importName ).start();
    }

    /**
     * Same flow as the device import, but runs UserImporter on a thread named with the "UserImport
     * - " prefix.
     */
    public void executeJob( final UserImportConfigInfo userImportConfigInfo, final String importName,
            ConnectionEntry connection )
    {
        new Thread( new Runnable()
        {
            @Override
            public void run()
            {
                DataImportJob job = createJob( userImportConfigInfo.getUid() );
                ConnectionFactory connectionFactory = ServerPluginManager.getInstance()
                        .getSingleInstance( ConnectionFactory.class );
                try (Connection con = connectionFactory.getConnection())
                {
                    new UserImporter().runNow( con, userImportConfigInfo, importName, job );
                }
                catch( Exception e )
                {
                    LogManager.getLogger( "Data Import" ).error( e );
                    String message = StringFunctions.getUserFriendlyErrorMessage( e );
                    if( message == null )
                    {
                        message = "Server error!";
                    }
                    job.setError( message );
                    if( job.getStartTime() == 0 )
                    {
                        job.setStartTime( System.currentTimeMillis() );
                    }
                    if( job.getEndTime() == 0 )
                    {
                        job.setEndTime( System.currentTimeMillis() );
                    }
                }
            }
        }, "UserImport - " + importName ).start();

    }
}
