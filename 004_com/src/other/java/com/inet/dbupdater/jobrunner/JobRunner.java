package com.inet.dbupdater.jobrunner;

import com.inet.dbupdater.IEventDispatchable;
import com.inet.dbupdater.UpdaterEvent;
import com.inet.dbupdater.UpdaterEventDispatcher;
import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.commands.IComposedCommand;
import com.inet.dbupdater.databases.commands.IDatabaseCommand;
import com.inet.dbupdater.i18n.DbUpdaterLocalizedParameter;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Executes all job commands one after the other. the execution can be stopped by a given execution time.
 */
public class JobRunner {
    /**
     * logger instance for all output
     */
    private static Logger logger = LogManager.getLogger( "DB Updater" );

    /**
     * The list of time where a retry should started. The calling order is in the list
     */
    private List<IDatabaseCommand.TIME> retryPoints = new ArrayList<>();

    /**
     * stop position for execution of the jobs. the job with this stop position will not executed.
     */
    private IDatabaseCommand.TIME stopAt = null;

    /**
     * dispatcher to dispatch events for listener
     */
    private UpdaterEventDispatcher dispatcher;

    /**
     * the database that will updated
     */
    private final DatabaseInfos dbToUpdate;

    /**
     * all Execeptions that catched while jobs running. Than can be used to analyze failures
     */
    private List<Exception> catchedExceptions = new ArrayList<>();

    /**
     * constructor for a JobRunner
     *
     * @param dbToUpdate the database for job execution
     */
    public JobRunner( DatabaseInfos dbToUpdate ) {
        //save the database reference
        this.dbToUpdate = dbToUpdate;
        //init retry points

        retryPoints.add( IDatabaseCommand.TIME.createdata );
        // Only membership is checked; retries happen in the declaration order of TIME, not in the
        // order added here. Failed jobs collected before a retry point rerun there, before that
        // point's own jobs.
        retryPoints.add( IDatabaseCommand.TIME.copydata );
        retryPoints.add( IDatabaseCommand.TIME.createroutines );
        retryPoints.add( IDatabaseCommand.TIME.finalize );
    }

    /**
     * runs the given Jobs
     *
     * @param jobs the jobList to run
     * @return true if all jobs executed normally.
     */
    public boolean runJobs( JobStructure jobs ) {
        // Keeps any dispatcher set by an earlier call.
        this.stopAt = null;
        return runJobs( jobs, false ) == 0;
    }

    /**
     * starts execution of the job list
     *
     * @param jobs       the JobStructure
     * @param stopAt     The Execution time where the execution should stopped
     * @param dispatcher dispatcher to dispatch event listener
     * @return true if all jobs executed normally.
     */
    public boolean runJobs( JobStructure jobs, IDatabaseCommand.TIME stopAt, UpdaterEventDispatcher dispatcher ) {
        this.stopAt = stopAt;
        this.dispatcher = dispatcher;
        return runJobs( jobs, false ) == 0;
    }

    /**
     * runs the given Jobs<br/> 
     * 1. execute all given commands<br/> 
     * 2. if there are failed commands and it is not any repair try, than collect the failed commands and execute it at the next repair point
     * ... this will repair any issues in wrong ordering<br/>
     *
     * @param jobs the jobs
     * @return failed jobcount
     */
    private int runJobs( JobStructure jobs, boolean isRetry ) {
        //states for job executions stati 
        int successTotal = 0;
        int failTotal = 0;
        int retrysPassed = 0;

        //the size of jobs from job list
        if( !isRetry && dispatcher != null ) {
            // The job count grows once per top-level run; retries reuse jobs already counted.
            dispatcher.setJobCount( dispatcher.getJobCount() + jobs.totalSize( stopAt ) );
        }

        /*
         * all failed commands will be stored in this temp list to retry at next repair point
         */
        JobStructure retry = new JobStructure();

        //we have to traverse the TIMES enum in the declared order        
        for( IDatabaseCommand.TIME executionTime : IDatabaseCommand.TIME.values() ) {
            //check if current simulated time is a retry point and count all retry points
            boolean isRetryPoint = false;
            // The retry check comes before the stop check, so jobs waiting for retry still run
            // when stopAt equals a retry point.
            if( retryPoints.contains( executionTime ) ) {
                retrysPassed++;
                isRetryPoint = true;
                //we are allowed to run all failed  commands
                if( !isRetry && retry.totalSize( stopAt ) > 0 ) {
                    //here we are running failed commands at current time point and clear the retry 
                    logger.info( "Retrying failed jobs" );
                    // The nested run has isRetry set, so its failures are logged and counted at
                    // once and never collected again.
                    int failed = runJobs( retry, true );
                    failTotal += failed;
                    // Retried jobs that did not fail count as successes.
                    successTotal += retry.totalSize( stopAt ) - failed;
                    retry = new JobStructure(); //starts fresh for next respun
                }
            }

            // The stopAt time and all later times are not executed; a null stopAt runs every time.
            if( executionTime == stopAt ) {
                break;
            }

            //prepare the database before the structure is altered
            if( executionTime == IDatabaseCommand.TIME.alterstructure ) {
                try {
                    // A failed preparation is logged only; the alter jobs still run.
                    dbToUpdate.prepareAlter();
                } catch( SQLException e ) {
                    logger.warn( "Prepare alter failed: " + e.getMessage() );
                }
            }

            //log the information about jobs that were added
            boolean printErrors = retrysPassed > retryPoints.size() || isRetry || isRetryPoint;
            LinkedHashMap<String, IComposedCommand> jobGroup = jobs.get( executionTime );
            int jobCount = jobGroup != null ? jobGroup.size() : 0;
            logger.info( "Running " + jobCount + " job" + ( ( jobCount != 1 ) ? "s" : "" ) + " for execution time " + executionTime );

            //execute all jobs for current execution time
            if( jobGroup != null ) {
                int success = 0;
                int fail = 0;
                for( IComposedCommand job : jobGroup.values() ) {
                    //throw jobchange event for listeners    
                    try {
                        //the parameter for translation                            
                        if( dispatcher != null ) {
                            // Events number jobs from the dispatcher's current job plus one.
                            dispatcher.notifyListeners( new UpdaterEvent( dispatcher.getCurrentJob() + 1, "runningJob",
                                    new Object[]{ new DbUpdaterLocalizedParameter( "executionTime." + executionTime ) } ) );
                        }
                        //set the dispatcher for dispatch events if job implements it so
                        if( job instanceof IEventDispatchable ) {
                            //set the dispatcher
                            ( (IEventDispatchable)job ).setDispatcher( dispatcher );
                        }

                        //execute the command
                        if( job.execute() >= 0 ) {
                            success++;
                        } else {
                            //increment fails because failed on first try on a retryPoint, else we will adds this failure in following retry if it also fails
                            if( printErrors || IDatabaseCommand.TIME.init.equals( job.getEvaluationTime() )
                                    || IDatabaseCommand.TIME.addstructure.equals( job.getEvaluationTime() ) ) {
                                logger.error( "Execution of command '" + job + "' failed." );
                                failTotal++;
                            }
                            fail++;
                            if( !isRetry && !isRetryPoint && !IDatabaseCommand.TIME.init.equals( job.getEvaluationTime() )
                                    && !IDatabaseCommand.TIME.addstructure.equals( job.getEvaluationTime() ) ) {
                                //add these failed commands to retry the next retry point
                                retry.add( job );
                            }

                            // A failure at init or addstructure ends the whole run, skipping the
                            // remaining jobs, later times and pending retries.
                            if( IDatabaseCommand.TIME.init.equals( job.getEvaluationTime() ) || IDatabaseCommand.TIME.addstructure.equals( job.getEvaluationTime() ) ) {
                                //currently we are at init and alters of structure, these commands have to pass, else we can't 
                                //continue because the structure is corrupted.
                                return fail + failTotal;
                            }

                        }
                    } catch( SQLException e ) {
                        //db indepentended log the error and adds a fail
                        if( printErrors || IDatabaseCommand.TIME.init.equals( job.getEvaluationTime() )
                                || IDatabaseCommand.TIME.addstructure.equals( job.getEvaluationTime() ) ) {
                            logger.error( "Runner got Exception" );
                            logger.error( e );
                            logger.error( "Execution of command '" + job + "' failed." );

                            failTotal++;
                        }
                        fail++;
                        // Exceptions are kept only when the job will not be retried; nothing is
                        // kept for jobs that fail by result value.
                        if( isRetry || isRetryPoint || IDatabaseCommand.TIME.init.equals( job.getEvaluationTime() )
                                || IDatabaseCommand.TIME.addstructure.equals( job.getEvaluationTime() ) ) {
                            //keep the exception as indicator for the client
                            catchedExceptions.add( e );
                        } else {
                            //add these failed commands to retry the next retry point
                            retry.add( job );
                        }

                        //currently we are at init and alters of structure, these commands have to pass, else we can't 
                        //continue because the structure is corrupted.
                        if( IDatabaseCommand.TIME.init.equals( job.getEvaluationTime() ) || IDatabaseCommand.TIME.addstructure.equals( job.getEvaluationTime() ) ) {
                            return fail + failTotal;
                        }
                    }
                }

                successTotal += success;

                //log summary
                logger.info( "Successful " + success + ", failed " + fail );
            }
        }

        // Jobs collected for retry but never rerun, for example when stopAt comes before the next
        // retry point, count as failures.
        failTotal += retry.totalSize( stopAt );
        if( !isRetry ) {
            //only retry has done before this may show the real result
            logger.info( "Overall result of job execution: " );
            logger.info( "Successful " + successTotal + ", failed " + failTotal );
        } else {
            logger.info( "Retry done, summary: Successful " + successTotal + ", failed " + failTotal );
        }
        return failTotal;
    }

    /**
     * the Catched exceptions
     *
     * @return the execeptions
     */
    public List<Exception> getCatchedExceptions() {
        // The list grows across all runs of this runner and is never cleared here.
        return catchedExceptions;
    }

}
