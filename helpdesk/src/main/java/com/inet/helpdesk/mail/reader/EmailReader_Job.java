/*
 * Reads new mail for one account as a managed job. call connects to the account's folder with
 * 30-second timeouts, hands the folder to a message processor, and reports connection or read
 * failures to EmailReader_ErrorHandler. The connected state, the processor and the running flag
 * are shared with terminate, which can run on another thread while call is blocked. terminate
 * aborts the processor, closes the same state and waits up to a minute for call to finish. Both
 * call and terminate run the supplied finallyBlock when they end.
 */
package com.inet.helpdesk.mail.reader;

import com.inet.helpdesk.config.EmailAccount;
import com.inet.helpdesk.core.error.HelpDeskServerException;
import com.inet.helpdesk.mail.pool.EmailAccountState;
import com.inet.helpdesk.plugin.HelpdeskServerPlugin;
import com.inet.mail.api.BaseEmail;
import com.inet.thread.BaseRunnableSession;
import com.inet.thread.RunnableSession;
import com.inet.thread.job.Job;
import com.inet.thread.job.TerminatedBy;
import com.inet.thread.job.manager.JobManager;
import com.inet.thread.job.manager.JobStore;

import jakarta.mail.Folder;
import jakarta.mail.MessagingException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import srv.mail.CombinationCheck;
import srv.mail.MailConnectionCreator;

public class EmailReader_Job implements Job<Void> {

	private final EmailAccount emailAccount;
	private final CombinationCheck mailCombiner;
    @Nullable
	private volatile EmailAccountState status;
    private Folder folder;
    /**
     * True only while call is executing; waitForReadingToStop polls it.
     */
    private volatile boolean running;
	@Nullable
	private EmailReader_MessageProcessor messageProcessor;
	private BaseRunnableSession session = new BaseRunnableSession();
	private JobManager.JobSubmitData<Void> jobData;
	private Runnable finallyBlock;

	public EmailReader_Job(EmailAccount emailAccount, CombinationCheck mailCombiner, Runnable finallyBlock) {
		this.emailAccount = emailAccount;
		this.mailCombiner = mailCombiner;
		this.finallyBlock = finallyBlock;

	}

	@Override
	public java.lang.Void call() throws Exception {
		running = true;
		try {
			// use the class loader of the mail API for this thread
			Thread.currentThread().setContextClassLoader(BaseEmail.class.getClassLoader());
			// Connect to the Mail-Server of the Account
            EmailAccountState connected = MailConnectionCreator.getConnectedFolder(emailAccount, 30000, 30000);
            // Stored before reading starts, so a concurrent terminate can close this connection
            // and unblock a hanging read.
            status = connected;
            folder = connected.getFolder();
            // Must come after folder is assigned, because createMessageProcessor passes folder to
            // the processor.
            messageProcessor = createMessageProcessor();
            messageProcessor.readMessages();
        } catch (HelpDeskServerException connectError) {
            // Normal, non-critical error (probably from mail-server side) - no hanging-mail handling
            String errorMessage = "Error from Mail server: " + connectError.getMessage();
            // Returns true only once the account's consecutive failures exceed the configured
            // threshold. With a threshold of 3, the fourth failure is logged as an error and the
            // earlier ones as warnings.
            boolean notificationWasSend = EmailReader_ErrorHandler.connectFailed(emailAccount, errorMessage);
            if (notificationWasSend) {
                BaseEmail.LOGGER.error(connectError);
            } else {
                BaseEmail.LOGGER.warn(connectError);
            }
            // The error message is saved on the stored account only when it differs from the one
            // already saved.
            EmailReader_ErrorHandler.saveErrorMessageInEmailAccountIfHasChanged(emailAccount, errorMessage);
        } catch (Exception e) {
            if (e instanceof MessagingException messagingException) {
                // The message gets the same server prefix as connect errors, and the original
                // exception is kept as the cause.
                e = new MessagingException("Error from Mail server: " + e.getMessage(), messagingException);
            }
            BaseEmail.LOGGER.error(
                String.format("Exception while reading E-mails from %s. Reading of emails stopped! ",
                    emailAccount.getDisplayString()), (Throwable) e);
            EmailReader_ErrorHandler.unexpectedReadError(emailAccount, e.getMessage());
        } finally {
            // Closes nothing if terminate has already closed the state.
            closeEmailFolderAndStore();
            // Cleared only after the connection is closed, so a waiting terminate sees the stop
            // only once resources are released.
            running = false;
            finallyBlock.run();
        }
        return null;
    }

    @Nonnull
    EmailReader_MessageProcessor createMessageProcessor() {
        return new EmailReader_MessageProcessor(emailAccount, mailCombiner, folder) {

            @Override
            void updateProgress(double progress) {
                // The double progress value is cut to an int before it is reported to the job
                // store.
                JobStore.get(EmailReader_Job.this).getJobProgressUpdater().updateProgress((int) progress);
            }
        };
    }

    /**
     * Synchronized, and status is read and cleared under the lock, so a state is closed at most
     * once even if call and terminate race.
     */
    private synchronized void closeEmailFolderAndStore() {
        //closing of the IMAP-Folder/MailStore
        EmailAccountState state = status;
        status = null;
        // status stays null if connecting threw before it was assigned, and is cleared once closed.
        if (state != null) {
            try {
                state.close();
            } catch (Throwable mex) {
                BaseEmail.LOGGER.error((Throwable) mex);
            }
        }
	}

	@Override
	public RunnableSession getSession() {
		return session;
	}

	@Override
	public int estimatedMemory() {
		return 1;
	}

	@Override
	public long memorySize() {
		return 1024 * 1024;
	}

	@Override
	public long swapSize() {
		return 0;
	}

	@Override
    @SuppressWarnings("squid:S2142")
    public void terminate(TerminatedBy terminatedBy) {
        // Copied to a local variable once, so the null check and the abort use the same processor
        // even if the field changes meanwhile.
        final EmailReader_MessageProcessor messageProcessor = this.messageProcessor;
		try {
			// try to stop the messageProcessor if it is blocked on Email-Reading
			BaseEmail.LOGGER.error(String.format("Terminate Email-Reading process for account %s!",
                emailAccount.getDisplayString()));
            if (messageProcessor != null) {
                messageProcessor.tryAbortEmailReading();
            }
			// Closing the folder and store from this thread is what unblocks a reading thread
			// stuck on I/O.
			closeEmailFolderAndStore();
            EmailReader_ErrorHandler.stopHangingMail(emailAccount, "Forced interruption of the import process");
            // wait until the reading has stopped
			waitForReadingToStop(60000);
        } finally {
            finallyBlock.run();
        }
        BaseEmail.LOGGER.error(
            String.format("Termination of hanging E-mail process for account %s ended", emailAccount.getDisplayString()));
	}

	/**
	 * Waits until the mail processor stopped by checking the {@link #running} flag.
	 * 
	 * @param timeout timeout in milliseconds
	 */
    private void waitForReadingToStop(long timeout) {
		// Polls every 100 ms until the deadline. With the 60000 ms used by terminate, that is at
		// most about 600 checks.
		long deadline = System.currentTimeMillis() + timeout;
		while (System.currentTimeMillis() < deadline) {
			if (!running) {
				BaseEmail.LOGGER.debug("Stopped " + name());
				return;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				BaseEmail.LOGGER.error(e);
			}
        }
        // Reached only if running was still true when the deadline passed.
        BaseEmail.LOGGER.fatal(String.format("Timed out waiting for %s to stop ", name()));
	}

	@Override
	public long objectHandles() {
		return 10000;
	}

	@Override
	public String name() {
		return HelpdeskServerPlugin.MSG_SERVER.getMsg("emailreader.job.name", emailAccount.getDisplayString());
	}

	@Override
	public String jobType() {
		return HelpdeskServerPlugin.MSG_SERVER.getMsg("emailreader.job.type");
	}

	public int getCurrentMessageIndex() {
        EmailReader_MessageProcessor messageProcessor = this.messageProcessor;
        // Returns 0 before the processor exists, so a job stuck while connecting reports the same
        // index on every check.
        return messageProcessor == null ? 0 : messageProcessor.getCurrentMessageIndex();
	}

	@Override
	public JobManager.JobSubmitData<Void> getJobData() {
		return jobData;
	}

	@Override
	public void setJobData(JobManager.JobSubmitData<Void> jobData) {
		this.jobData = jobData;
	}

}
