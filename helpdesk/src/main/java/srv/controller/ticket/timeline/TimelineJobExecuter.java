/*
 * Runs timeline jobs one at a time on a single background thread, earliest execution time first.
 * addJob queues a job, replacing an equal queued one, starts the worker thread once and wakes it.
 * run loops forever: under the instance lock it asks getMostUrgentJob for a due job, otherwise
 * waiting for the delay that method stores. Each job is rechecked with stillValid before it runs,
 * and exceptions are logged so the loop keeps going.
 */
package srv.controller.ticket.timeline;

import java.util.ArrayList;

public class TimelineJobExecuter implements Runnable
{
  private static final TimelineJobExecuter INSTANCE = new TimelineJobExecuter();

  private ArrayList<TimelineJob> jobs = new ArrayList<TimelineJob>();

  private boolean isRunning;

  /**
   * Written by getMostUrgentJob and used by run's wait, in milliseconds until the earliest job is
   * due.
   */
  private long wait_time_until_next_job;

  public static TimelineJobExecuter getInstance()
  {
    return INSTANCE;
  }

  private TimelineJobExecuter()
  {
  }

  public synchronized void addJob( TimelineJob job )
  {
    // An equal queued job is removed first, so the newly added one, with its execution time,
    // replaces it.
    for( TimelineJob compare : jobs )
    {
      if( job.equals( compare ) )
      {
        jobs.remove( compare );
        TimelineDataHandlerImpl.LOGGER.debug( "Job already in queue " + job );
        break;
      }
    }
    jobs.add( job );
    TimelineDataHandlerImpl.LOGGER.debug( "New job for execution " + job );

    if( !isRunning )
    {
      try
      {
        Thread th = new Thread( this, "Timeline executer" );
        TimelineDataHandlerImpl.LOGGER.debug( "New Timeline executer Thread" );
        th.start();
        isRunning = true;
      }
      catch( Exception e )
      {
        TimelineDataHandlerImpl.LOGGER.error( e );
      }
    }
    // Wakes the worker so it recomputes its wait, since the new job may be due sooner.
    notify();
  }

  @Override
  public void run()
  {
    while( true )
    {
      TimelineJob job;

      synchronized( this )
      { // wait until there is a job
        while( ( job = getMostUrgentJob() ) == null )
        {
          try
          {
            // wait releases the lock, letting addJob add a job and notify.
            wait( wait_time_until_next_job );
          }
          catch( Exception e )
          {
            TimelineDataHandlerImpl.LOGGER.error( e );
          }
        }
      }

      try
      {
        // Executing outside the lock keeps addJob from blocking during a long job.
        if( job.stillValid( true ) )
        {
          job.execute();
        }
      }
      catch( Exception e )
      {
        TimelineDataHandlerImpl.LOGGER.error( e );
      }
    }
  }

  private synchronized TimelineJob getMostUrgentJob()
  {
    while( jobs.size() > 0 )
    {
      TimelineJob mostUrgent = null;

      for( int i = 0; i < jobs.size(); i++ )
      {
        TimelineJob aJob = jobs.get( i );

        // The strict comparison keeps the first of several jobs with equal execution time.
        if( mostUrgent == null || mostUrgent.getExecutionTime() > aJob.getExecutionTime() )
        {
          mostUrgent = aJob;
        }
      }

      long timeToExecute = mostUrgent.getExecutionTime() - System.currentTimeMillis();
      if( timeToExecute <= 0 )
      {
        jobs.remove( mostUrgent );

        // A due job that is no longer valid is dropped and the search repeats on the remaining
        // jobs.
        if( !mostUrgent.stillValid( true ) )
        {
          TimelineDataHandlerImpl.LOGGER.debug( "Invalid job removed from queue " + mostUrgent );
          continue;
        }
        TimelineDataHandlerImpl.LOGGER.debug( "Job execution " + mostUrgent );
        return mostUrgent;
      }

      wait_time_until_next_job = timeToExecute;
      TimelineDataHandlerImpl.LOGGER.debug( "Wait until next job:" + timeToExecute );
      return null;
    }
    TimelineDataHandlerImpl.LOGGER.debug( "sleep until next job" );
    // With an empty queue the worker sleeps 100000000 ms, about 27.8 hours, unless addJob notifies
    // it sooner.
    wait_time_until_next_job = 100000000l;
    return null;
  }
}
