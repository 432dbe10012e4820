/*
 * Runs a JobStructure's composed commands grouped by execution time, walking the TIME values in
 * declaration order and optionally stopping at a given time. A failed job at an ordinary time is
 * queued and re-run once, in a recursive pass, when the next retry point (createdata, copydata,
 * createroutines, finalize) is reached. A failure at init or addstructure ends the run at once.
 * Progress goes to an optional UpdaterEventDispatcher, and exceptions that get no retry collect in
 * a list that lives as long as the runner. The public entry points report success only when the
 * failure count is zero.
 */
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
import java.util.List;
import java.util.stream.Collectors;

public class JobRunner {

    private static Logger logger = LogManager.getLogger("DB Updater"); //$NON-NLS-1$
	
	/**
	 * Times at which queued failures are re-run; filled once by the constructor.
	 */
	private List<IDatabaseCommand.TIME> retryPoints = new ArrayList<IDatabaseCommand.TIME>();
	
	
	/**
	 * Time at which the walk stops; null runs every time value. It also limits the sizes taken
	 * from totalSize.
	 */
	private IDatabaseCommand.TIME stopAt = null;
	
	private UpdaterEventDispatcher dispatcher;
	
	private List<Exception> catchedExceptions = new ArrayList<Exception>();
	private final DatabaseInfos dbToUpdate;
	
	public JobRunner(DatabaseInfos dbToUpdate) {
		this.dbToUpdate = dbToUpdate;
		retryPoints.add(IDatabaseCommand.TIME.createdata);
		retryPoints.add(IDatabaseCommand.TIME.copydata);
		retryPoints.add(IDatabaseCommand.TIME.createroutines);
		retryPoints.add(IDatabaseCommand.TIME.finalize);
	}
	
	public boolean runJobs(JobStructure jobs) {
		// Only stopAt is reset; a dispatcher set by an earlier call of the three-argument overload
		// stays in use.
		stopAt = null;
		return runJobs(jobs, false) == 0;
	}
	
	public boolean runJobs(JobStructure jobs, IDatabaseCommand.TIME stopAt, UpdaterEventDispatcher dispatcher) {
		this.stopAt = stopAt;
		this.dispatcher = dispatcher;
		return runJobs(jobs, false) == 0;
	}
	
	/**
	 * Returns the number of failed jobs. isRetry marks the recursive pass that re-runs queued
	 * jobs; that pass never queues again and treats every failure as final.
	 */
	private int runJobs(JobStructure jobs, boolean isRetry) {
		int successTotal = 0;
		int failTotal = 0;
		int retrysPassed = 0;
		// Only the top-level pass raises the job count, so retried jobs are not counted twice.
		if (!isRetry && dispatcher != null) {
			dispatcher.setJobCount(dispatcher.getJobCount() + jobs.totalSize(stopAt));
		}
		
		JobStructure retry = new JobStructure();
		
		for (IDatabaseCommand.TIME executionTime : IDatabaseCommand.TIME.values()) {
			boolean isRetryPoint = false;
			if (retryPoints.contains(executionTime)) {
				retrysPassed++;
				isRetryPoint = true;

				// Queued jobs are re-run before the stopAt check, so failures queued before the
				// stop point still get their retry. Example: retry holds 3 jobs and 1 fails again,
				// adding 1 to failTotal and 2 to successTotal.
				if (!isRetry) {
					if (retry.totalSize(stopAt) > 0)	{
						logger.info("Retrying failed jobs");
						int failed = runJobs(retry, true);

						failTotal += failed;
						successTotal += retry.totalSize(stopAt) - failed;
						
						retry = new JobStructure();
					}
				}
			}
			if (executionTime == this.stopAt) {
				break;
			}

			// before structure modifications
			if (executionTime == IDatabaseCommand.TIME.alterstructure) {
				try {
					dbToUpdate.prepareAlter();
				} catch (SQLException e) {
					logger.warn("Prepare alter failed: " + e.getMessage());
				}
			}
			
			
			// In a retry pass or at a retry-point time no later retry would pick a failure up, so
			// failures there are final, logged as errors and counted at once.
			boolean printErrors = retrysPassed > retryPoints.size() || isRetry || isRetryPoint;
			List<IComposedCommand> jobGroup = jobs.get(executionTime);
			if (jobGroup != null) {
				// Futile jobs are dropped before counting, so they are neither run nor reported.
				jobGroup = jobGroup.stream().filter( j -> !j.isFutile()).collect(Collectors.toList());
			}

			int jobCount = jobGroup != null ? jobGroup.size() : 0;
			logger.info("Running " + jobCount + " job" + (jobCount != 1 ? "s": "") + " for execution time " + executionTime);
			if (jobGroup != null && jobCount > 0) {
				int success = 0;
				int fail = 0;
				for (IComposedCommand job : jobGroup) {
					try {
						if (dispatcher != null) {
							// The event number is one past the dispatcher's current job.
							dispatcher.notifyListeners(new UpdaterEvent(dispatcher.getCurrentJob() + 1, "runningJob",
									new Object[] { new DbUpdaterLocalizedParameter("executionTime."
											+ executionTime.toString()) }));
						}
						if (job instanceof IEventDispatchable) {
							((IEventDispatchable) job).setDispatcher(dispatcher);
						}
						if (job.execute() >= 0) {
							success++;
						} else {
							// Failures at init or addstructure are final in any pass and at any
							// time.
							if (printErrors || IDatabaseCommand.TIME.init.equals(job.getEvaluationTime())
									|| IDatabaseCommand.TIME.addstructure.equals(job.getEvaluationTime())) {
								logger.error("Execution of command '" + job.getCommandKey() + "' failed.");
								failTotal++;
							} else {
								logger.warn("Execution of command '" + job.getCommandKey() + "' failed and will be retried.");
							}
							fail++;
							// A job is queued only when a later retry can still take it; a queued
							// failure is counted by the retry pass that re-runs it, not here.
							if (!(isRetry || isRetryPoint) && !(IDatabaseCommand.TIME.init.equals(job.getEvaluationTime()) || IDatabaseCommand.TIME.addstructure.equals(job.getEvaluationTime()))) {
								retry.add(job);
							}
							if (IDatabaseCommand.TIME.init.equals(job.getEvaluationTime()) || IDatabaseCommand.TIME.addstructure.equals(job.getEvaluationTime())) {
								// A failure at init or addstructure aborts the whole run, skipping
								// later times and pending retries.
								return fail + failTotal;
							}
						}
					} catch (SQLException e) {
						if (printErrors || IDatabaseCommand.TIME.init.equals(job.getEvaluationTime())
								|| IDatabaseCommand.TIME.addstructure.equals(job.getEvaluationTime())) {
							logger.error("Runner got Exception");
							logger.error(e);
							logger.error("Execution of command '" + job.getCommandKey() + "' failed.");
							failTotal++;
						} else {
							logger.warn("Runner got Exception. Command '" + job.getCommandKey() + "' failed and will be retried.");
						}
						fail++;
						if (!(isRetry || isRetryPoint) && !(IDatabaseCommand.TIME.init.equals(job.getEvaluationTime()) || IDatabaseCommand.TIME.addstructure.equals(job.getEvaluationTime()))) {
							retry.add(job);
						} else {
							// Exceptions of jobs that get no retry are kept for
							// getCatchedExceptions; the list is never cleared, so it accumulates
							// across runs.
							catchedExceptions.add(e);
						}
						if (IDatabaseCommand.TIME.init.equals(job.getEvaluationTime()) || IDatabaseCommand.TIME.addstructure.equals(job.getEvaluationTime())) {
							return fail + failTotal;
						}
					}
				}
				successTotal += success;
				logger.info("Successful " + success + ", failed " + fail);
			}
		}
		// Jobs still queued here, failed after the last retry point reached or left behind by
		// stopAt, count as failures.
		failTotal += retry.totalSize(stopAt);
		if (!isRetry) {
			logger.info("Overall result of job execution: " );
			logger.info("Successful " + successTotal + ", failed " + failTotal);
		} else {
			logger.info("Retry done, summary: " + "Successful " + successTotal + ", failed " + failTotal);
		}
		return failTotal;
	}
	
	/**
	 * Returns the runner's own list, not a copy.
	 */
	public List<Exception> getCatchedExceptions() {
		return catchedExceptions;
	}

}
