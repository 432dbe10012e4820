/*
 * Keeps an in-memory list of import job records and runs user or device imports on threads of
 * their own, creating one job record per run. createJob and getJobs are synchronized on the
 * runner, which guards the shared list while worker threads add jobs. Entries that finished more
 * than one day ago are pruned each time a new job is created. Each run records any error on its
 * job and then always hands the job to DataImportFailureNotifier, which registers or removes the
 * failure notification.
 */
package com.inet.helpdesk.data;

import com.inet.helpdesk.config.DeviceImportConfigInfo;
import com.inet.helpdesk.config.UserImportConfigInfo;
import com.inet.helpdesk.core.data.DataImportJob;
import com.inet.helpdesk.core.model.dataimport.ConnectionEntry;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import srv.automatic.GeraeteImporter;
import srv.automatic.UserImporter;

public class DataImportRunner {

    /**
     * Holds the jobs of all imports, told apart only by each job's uid. It is read and changed
     * only inside the synchronized methods.
     */
    private ArrayList<DataImportJob> jobs = new ArrayList<DataImportJob>();

    /**
     * Pruning happens before the new job is added, so the list keeps only unfinished jobs and jobs
     * that ended within the last day.
     */
    public synchronized DataImportJob createJob(String uid) {
        long now = System.currentTimeMillis();
        Iterator<DataImportJob> iterator = jobs.iterator();
        while (iterator.hasNext()) {
            DataImportJob dataImportJob = iterator.next();
            // An end time of zero or less marks a job that has not finished, and such jobs are
            // never pruned, however old they are.
            if (dataImportJob.getEndTime() <= 0) {
                continue;
            }
            // For example, a job ending at time T is removed by the first createJob call made
            // after T + 86,400,000 ms.
            if ((dataImportJob.getEndTime() + TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS)) < now) {
                iterator.remove();
            }
        }
        // The job is added to the list before the importer runs, so getJobs can show it while the
        // import is still in progress.
        DataImportJob job = new DataImportJob();
        job.setUid(uid);
        jobs.add(job);
        return job;
    }

    /**
     * Returns a new list that callers can sort or iterate without holding the lock, though the job
     * objects in it are the stored ones.
     */
    public synchronized ArrayList<DataImportJob> getJobs(String uid) {
        ArrayList<DataImportJob> result = new ArrayList<DataImportJob>();
        for (DataImportJob s : jobs) {
            // Stored jobs must have a non-null uid, because equals is called on each stored uid.
            if (s.getUid().equals(uid)) {
                result.add(s);
            }
        }

        // Unfinished jobs (end time 0) come first, followed by finished ones with the newest end
        // time first. Equal end times, including two unfinished jobs, are ordered by earlier start
        // time. For example, end times 500, 0 and 900 sort as 0, 900, 500.
        Collections.sort(result, new Comparator<DataImportJob>() {

            @Override
            public int compare(DataImportJob o1, DataImportJob o2) {
                long e1 = o1.getEndTime();
                long s1 = o1.getStartTime();

                long e2 = o2.getEndTime();
                long s2 = o2.getStartTime();
                if (e1 == e2) {
                    return Long.compare(s1, s2);
                }
                if (e1 == 0 && e2 > 0) {
                    return -1;
                }
                if (e2 == 0 && e1 > 0) {
                    return 1;
                }
                return Long.compare(e2, e1);
            }
        });

        return result;
    }

    /**
     * Executes a device import job
     *
     * @param deviceConfig The device import config
     * @param importName   The import name
     * @param connection   The remote Connection
     */
    public void executeJob(final DeviceImportConfigInfo deviceConfig, final String importName, ConnectionEntry connection) {
        // Returns as soon as the thread is started, so the outcome can only be seen through the
        // job record and the notification.
        Thread connectionJob = new Thread(new Runnable() {
                                              /**
                                               * Start the thread to import the devices
                                               */
                                              public void run() {
                                                  // The job is created inside the thread, so it
                                                  // appears only once the thread runs. Its uid ties
                                                  // together all runs of the same import.
                                                  DataImportJob job = createJob(deviceConfig.getUid());
                                                  try {
                                                      GeraeteImporter importer = new GeraeteImporter();
                                                      importer.runNow(deviceConfig, importName, job);
                                                  } catch (Exception e) {
                                                      LogManager.getLogger("Data Import").error(e);
                                                      String userFriendlyErrorMessage = StringFunctions.getUserFriendlyErrorMessage(e);
                                                      if (userFriendlyErrorMessage == null) {
                                                          userFriendlyErrorMessage = "Server error!";
                                                      }
                                                      job.setError(userFriendlyErrorMessage);
                                                      job.setExecutionFailed(true);
                                                      if (job.getStartTime() == 0) {
                                                          job.setStartTime(System.currentTimeMillis());
                                                      }
                                                      if (job.getEndTime() == 0) {
                                                          job.setEndTime(System.currentTimeMillis());
                                                      }
                                                  } finally {
                                                      // Runs after both success and failure. A failed job
                                                      // registers the failure notification and a
                                                      // successful one removes it, while a job still
                                                      // marked running is ignored by the notifier.
                                                      DataImportFailureNotifier.updateForDeviceImport(deviceConfig, importName, job);
                                                  }
                                              }
                                          }, "DeviceImport - " + importName);
        connectionJob.start();
    }

    /**
     * Executes a user import job
     *
     * @param userImportConfigInfo The user import config
     * @param importName           The import name
     * @param connection           The remote Connection
     */
    public void executeJob(final UserImportConfigInfo userImportConfigInfo, final String importName, ConnectionEntry connection) {
        // Follows the same flow as the device import, but the user importer is given only the
        // config and the job, not the import name.
        Thread connectionJob = new Thread(new Runnable() {
                                              /**
                                               * Start the thread to import the users
                                               */
                                              public void run() {
                                                  DataImportJob job = createJob(userImportConfigInfo.getUid());
                                                  try {
                                                      UserImporter importer = new UserImporter();
                                                      importer.runNow(userImportConfigInfo, job);
                                                  } catch (Exception e) {
                                                      LogManager.getLogger("Data Import").error(e);
                                                      String userFriendlyErrorMessage = StringFunctions.getUserFriendlyErrorMessage(e);
                                                      if (userFriendlyErrorMessage == null) {
                                                          userFriendlyErrorMessage = "Server error!";
                                                      }
                                                      job.setError(userFriendlyErrorMessage);
                                                      job.setExecutionFailed(true);
                                                      if (job.getStartTime() == 0) {
                                                          job.setStartTime(System.currentTimeMillis());
                                                      }
                                                      if (job.getEndTime() == 0) {
                                                          job.setEndTime(System.currentTimeMillis());
                                                      }
                                                  } finally {
                                                      // The import name is used by the notifier as the
                                                      // display name when the config has no name of its
                                                      // own.
                                                      DataImportFailureNotifier.updateForUserImport(userImportConfigInfo, importName, job);
                                                  }
                                              }
                                          }, "UserImport - " + importName);
        connectionJob.start();
    }

}
