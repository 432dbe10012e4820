package com.inet.helpdesk.mail.reader;

import com.inet.cache.shutdown.ShutdownFinalizer;
import com.inet.cache.shutdown.ShutdownManager;
import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.EmailAccount;
import com.inet.helpdesk.config.EmailAccountList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.mail.pool.ContinueEmailReader;
import com.inet.mail.api.BaseEmail;
import com.inet.persistence.MaintenanceMode;
import com.inet.thread.NamedThreadFactory;
import com.inet.thread.job.manager.JobManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import srv.WriteThreadDump;
import srv.mail.CombinationCheck;
import srv.mail.MailConnectionErrorNotification;

/**
 * Processes the fetching of Mails according to the specified behaviour
 * <ul>
 *   <li>push = Uses a {@link ContinueEmailReader} with idle</li>
 *   <li>continous = Uses a {@link ContinueEmailReader} without idle</li>
 *   <li>polling = one {@link EmailReader_Job} per account on every call.</li>
 * </ul>
 */

public class EmailReader_Main
{

  // Set default properties to be able to read the messages afterwards automatically if possible
  static
  {
    // Set once when the class is loaded, so they are in place before readMails first runs.
    System.setProperty( "mail.mime.encodefilename", "true" );
    System.setProperty( "mail.mime.encodeparameters", "false" );
    System.setProperty( "mail.mime.charset", "UTF-8" );
    System.setProperty( "mail.mime.decodetext.strict", "false" );
    System.setProperty( "mail.mime.base64.ignoreerrors",  "true" );
  }

  /**
   * The mail accounts to be read for each {@link EmailAccount#getAccount() mail-address}.
   */
  public static final ConfigValue<EmailAccountList> MAIL_ACCOUNTS = new ConfigValue<>( HDConfigKeys.MAIL_ACCOUNTS );

  public static final String SYNC_CONTINOUS = "continous";

  /**
   * Will use polling
   */
  public static final String SYNC_POLLING = "polling";

  /**
   * Will use push
   */
  public static final String SYNC_PUSH = "push";

  /**
   * True if the reading of mails is completely disabled, false if mails are fetched.
   */
  public static final ConfigValue<Boolean> MAIL_ACCOUNTS_DISABLED = new ConfigValue<Boolean>( HDConfigKeys.MAIL_ACCOUNTS_DISABLED )
  {
    // Closing the continuous reader makes the next readMails create a new one that honours the new
    // value.
    @Override
    protected void setValue( @Nullable String strValue ) throws IllegalArgumentException
    {
      super.setValue( strValue );
      closeContinueEmailReader();
    }
  };

  /**
   * Sets the way how the mails are fetched from the server.
   */
  public static final ConfigValue<String> MAIL_ACCOUNTS_SYNC = new ConfigValue<String>( HDConfigKeys.MAIL_ACCOUNTS_SYNC )
  {
    @Override
    protected void setValue( @Nullable String strValue ) throws IllegalArgumentException
    {
      super.setValue( strValue );
      closeContinueEmailReader();
    }
  };

  /**
   * Shared, unbounded pool that runs the MailErrorHandler instances created by
   * EmailReader_ErrorHandler.
   */
  public static final ExecutorService MAIL_EVENTS = Executors.newCachedThreadPool( new NamedThreadFactory( "Email-Reader-" ) );

  @Nonnull
  private final CombinationCheck mailCombiner = new CombinationCheck();
  private final Map<String, EmailReader_Job> activeJobs = new HashMap<>();
  private final Map<String, Integer> hangingJobsWithMessageIndexOfLastIteration = new HashMap<>();
  private boolean lastIsDebug;
  /**
   * Read and replaced only while holding the ContinueEmailReader.class lock.
   */
  private static ContinueEmailReader continueEmailReader;

  static
  {
    ShutdownManager.add( new ShutdownFinalizer()
    {
      @Override
      public void onShutdown()
      {
        closeContinueEmailReader();
      }

      @Override
      public int order()
      {
        return Integer.MIN_VALUE;
      }
    } );
  }

  /**
   * Reads the mails of all active accounts according to the configured sync mode.
   * <p>
   * Does nothing if the reading of mails is disabled, the maintenance mode is active or a shutdown is in progress.
   */
  public void readMails() {
    if(MAIL_ACCOUNTS_DISABLED.get()) {
      return;
    }

    if (MaintenanceMode.getState() != MaintenanceMode.NONE || ShutdownManager.isShutDownInProgress()) {
      return;
    }

    mailCombiner.cleanUp();

    EmailAccountList accounts = MAIL_ACCOUNTS.get();
    boolean newIsDebug = BaseEmail.LOGGER.isDebug();
    if (lastIsDebug != newIsDebug) {
      lastIsDebug = newIsDebug;
      closeContinueEmailReader(); // we have to create a new instance, because the debugging state is saved in the IMAPFolder
    }
    boolean idle = false;
    switch (MAIL_ACCOUNTS_SYNC.get()) {
      // Falls through on purpose: push only sets idle and then uses the continuous branch.
      case SYNC_PUSH:
        idle = true;
      case SYNC_CONTINOUS:
        ContinueEmailReader continueEmailReader;
        // Creation happens under the lock so only one reader exists. readMails runs outside the
        // lock.
        synchronized (ContinueEmailReader.class) {
          continueEmailReader = EmailReader_Main.continueEmailReader;
          if (continueEmailReader == null) {
            // idle takes effect only at creation. A mode change goes through MAIL_ACCOUNTS_SYNC,
            // which closes the reader so it is recreated.
            EmailReader_Main.continueEmailReader = continueEmailReader = new ContinueEmailReader(mailCombiner, idle);
          }
        }
        continueEmailReader.readMails(accounts);
        break;
      case SYNC_POLLING:
      // Any unknown sync value is treated as polling.
      default:
        for (EmailAccount account : accounts) {
          if(account.isDeactivated()) {
            continue;
          }

          String accountId = account.getID();

          //check if job is currently in progress
          JobManager jobManager = JobManager.instance();
          synchronized (activeJobs) {
            // At most one job per account ID. A new job is submitted only after the previous one's
            // callback removed it.
            if (!activeJobs.containsKey(accountId)) {
              // Runs when the job ends. It frees the account slot and, once no polling job is
              // left, clears unused connection errors.
              EmailReader_Job emailReader_Job = new EmailReader_Job(account, mailCombiner, () -> {
                synchronized (activeJobs) {
                  activeJobs.remove(accountId);
                  hangingJobsWithMessageIndexOfLastIteration.remove(accountId);
                  if(activeJobs.isEmpty()) {
                    //all jobs finished
                    MailConnectionErrorNotification.clearUnusedErrors();
                  }
                }
              });
              activeJobs.put(accountId, emailReader_Job);
              JobManager.JobSubmitData<Void> jobSubmitData = jobManager.submitManagedJob(emailReader_Job);
              emailReader_Job.setJobData(jobSubmitData);
            } else {
              // if the job has not progressed since the last iteration it will be terminated
              EmailReader_Job hangingJob = activeJobs.get(accountId);

              BaseEmail.LOGGER.error(
                String.format("Email reading process for account %s is still running!", account.getDisplayString()));
              Integer lastMessageIndexOfIteration = hangingJobsWithMessageIndexOfLastIteration.get(accountId);
              // A job counts as hanging when its message index is unchanged across two consecutive
              // calls. For example, index 5 is recorded on one call, and index 5 seen again on the
              // next call terminates the job. The first sighting only records the index.
              if (lastMessageIndexOfIteration != null && hangingJob.getCurrentMessageIndex() == lastMessageIndexOfIteration) {
                BaseEmail.LOGGER.error(
                  String.format("Try terminate Email-Reading process for account %s!", account.getDisplayString()));

                // The entry stays in activeJobs until the terminated job's finallyBlock removes
                // it.
                jobManager.terminateJob(hangingJob.getJobData().getUuid());
                // logging threaddump to debug
                new WriteThreadDump();
              }
              // remember the message index of this iteration
              else {
                hangingJobsWithMessageIndexOfLastIteration.put(accountId, hangingJob.getCurrentMessageIndex());
              }
            }
          }
        }
        break;
    }

  }

  /**
   * Closes the current continuous email reader, if there is one.
   */
  private static void closeContinueEmailReader()
  {
    // The field is swapped out under the lock and the reader is closed outside it, so a slow close
    // does not block other callers of the lock.
    ContinueEmailReader continueEmailReader;
    synchronized (ContinueEmailReader.class)
    {
      continueEmailReader = EmailReader_Main.continueEmailReader;
      EmailReader_Main.continueEmailReader = null;
    }
    if(continueEmailReader != null) {
      continueEmailReader.close();
    }
  }

}
