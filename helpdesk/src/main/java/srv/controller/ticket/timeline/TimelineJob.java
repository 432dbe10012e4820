package srv.controller.ticket.timeline;

/**
 * Job, der vom TimelineJobExecuter zu seinem Ausführungszeitpunkt ausgeführt wird
 */
public interface TimelineJob
{

    /**
     * determines whether the job is still valid
     *
     * @param reload true to read the current state of the job's data first
     * @return true if valid job
     */
    public boolean stillValid( boolean reload );

    /**
     * returns the time off execution out of the job
     *
     * @return the time to execute the job
     */
    public long getExecutionTime();

    /**
     * executes the job
     */
    public void execute();

}
