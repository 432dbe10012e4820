package srv.controller.ticket.timeline;

import com.inet.helpdesk.core.HDLogger;

import java.util.ArrayList;

/** Klasse welche die Jobs in einem eigenen Thread ausführt um die Anwendung nicht zu verlangsamen */
public class TimelineJobExecuter implements Runnable
{

    private final static TimelineJobExecuter INSTANCE = new TimelineJobExecuter();

    /**
     * Read and written only in addJob under the lock. Once true, no further thread is started.
     */
    private boolean isRunning;

    private ArrayList<TimelineJob> jobs = new ArrayList<TimelineJob>();

    /** Gibt die Standardinstanz des TimelineJobExecuter zurück */
    public static TimelineJobExecuter getInstance()
    {
        return INSTANCE;
    }

    /**
     * Privater Konstruktor, Zugriff nur über getInstance
     */
    private TimelineJobExecuter()
    {
    }

    /** Fügt dem Kalender einen Job hinzu, ist bereits ein gleicher Job (equals) vorhanden
     * wird dieser ersetzt
     *
     * @param job der Job welcher auszuführen ist
     */
    public synchronized void addJob( TimelineJob job )
    {
        // An equal job is removed and the new one appended, so its execution time wins. Removing
        // inside the loop works only because of the break.
        for( TimelineJob compare : jobs )
        {
            if( job.equals( compare ) )
            {
                jobs.remove( compare );
                HDLogger.debug( "Job already in queue " + job );
                break;
            }
        }
        jobs.add( job );
        // falls Executer nicht aktiv Thread erstellen
        HDLogger.debug( "New job for execution " + job );
        if( !isRunning )
        {
            try
            {
                Thread th = new Thread( this, "Timeline executer" );
                HDLogger.debug( "New Timeline executer Thread" );
                th.start();
                // If start throws, this stays false and the next addJob tries again.
                isRunning = true;
            }
            catch( Exception e )
            {
                HDLogger.error( e );
            }
        }
    }

    /**
     * Dauer in ms wie lange der Kalender bei Wartezeit insgesamt maximal warten bis er einen
     * erneuten Check auf neue Informationen führt.
     */
    private static final long WAITING_TIME_PER_JOB_CHECK = 10*1000;

    /** führt Aufgaben des Kalenderjobs aus */
    @Override
    public void run()
    {
        while( true )
        {
            TimelineJob jobToExecute = null;
            synchronized( this )
            {
                TimelineJob job;
                // wait releases the lock, so addJob can run meanwhile. A newly added earlier job
                // is seen at the latest after the 10 s timeout.
                while( ( job = getMostUrgentJob() ) != null )
                {
                    // A job runs only once its time is strictly past.
                    if( job.getExecutionTime() < System.currentTimeMillis() )
                    {
                        jobToExecute = job;
                        jobs.remove( job );
                        HDLogger.debug( "Job execution " + job );
                        break;
                    }
                    try
                    {
                        wait( WAITING_TIME_PER_JOB_CHECK );
                    }
                    catch( InterruptedException e )
                    {
                        HDLogger.error( e );
                    }
                }
                if( jobToExecute == null )
                {
                    try
                    {
                        wait( WAITING_TIME_PER_JOB_CHECK );
                    }
                    catch( InterruptedException e )
                    {
                        HDLogger.error( e );
                    }
                    continue;
                }
            }
            // Runs outside the lock so that addJob is not blocked while a job executes.
            try
            {
                jobToExecute.execute();
            }
            catch( RuntimeException e )
            {
                HDLogger.error( e );
            }
        }
    }

    /** Ermittelt den zeitlich dringendsten Job und entfernt ungültige Jobs;
     *
     * @return der Job mit dem frühesten Ausführungszeitpunkt oder null falls keiner vorhanden
     */
    private TimelineJob getMostUrgentJob()
    {
        TimelineJob mostUrgent = null;
        // Iterating backward lets removal avoid skipping elements. Among equal times the job added
        // last wins.
        for( int i = jobs.size() - 1; i >= 0; i-- )
        {
            TimelineJob aJob = jobs.get( i );
            if( !aJob.stillValid() )
            {
                jobs.remove( aJob );
                HDLogger.debug( "Invalid job removed from queue " + aJob );
            }
            else if( mostUrgent == null || mostUrgent.getExecutionTime() > aJob.getExecutionTime() )
            {
                mostUrgent = aJob;
            }
        }
        return mostUrgent;
    }

}
