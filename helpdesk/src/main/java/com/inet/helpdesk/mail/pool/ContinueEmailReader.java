/*
 * Keeps mail accounts connected across calls and imports their new messages on a background task.
 * readMails filters out deactivated accounts, aborts import processors that hang, and starts at
 * most one readMailsImpl loop at a time. That loop reuses or opens each account's connection from
 * the static CACHE, which all instances share. It then either registers an IMAP folder with a
 * shared IdleManager for server push, or polls IMAP and POP3 folders. A static timer task
 * re-checks the watched accounts, and close, timeouts, errors and account changes close the cached
 * connection states.
 */
package com.inet.helpdesk.mail.pool;

import com.inet.cache.MemoryStoreMap;
import com.inet.cache.shutdown.ShutdownManager;
import com.inet.error.ErrorCode;
import com.inet.helpdesk.config.EmailAccount;
import com.inet.helpdesk.config.EmailAccountList;
import com.inet.helpdesk.core.error.HelpDeskServerException;
import com.inet.helpdesk.mail.reader.EmailReader_ErrorHandler;
import com.inet.helpdesk.mail.reader.EmailReader_Main;
import com.inet.helpdesk.mail.reader.EmailReader_MessageProcessor;
import com.inet.logging.LogManager;
import com.inet.mail.api.BaseEmail;
import com.inet.persistence.MaintenanceMode;
import com.inet.thread.ThreadUtils;
import com.inet.thread.timer.DefaultTimer;
import com.inet.thread.timer.DefaultTimerTask;

import jakarta.mail.Folder;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.event.MessageCountAdapter;
import jakarta.mail.event.MessageCountEvent;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.eclipse.angus.mail.imap.IMAPFolder;
import org.eclipse.angus.mail.imap.IdleManager;

import srv.mail.CombinationCheck;
import srv.mail.MailConnectionCreator;

/**
 * Manage permanent email account access.
 *
 */
public class ContinueEmailReader implements Closeable
{
  /**
   * Shared by every instance and keyed by account. The timer task, accountsChanged and close all
   * reach connections through this map, so a state removed here must also be closed by whoever
   * removes it.
   */
  @Nonnull
  private static final MemoryStoreMap<EmailAccount, EmailAccountState> CACHE;
  /**
   * Pause after each polled account, so accounts are not polled back to back within one pass.
   */
  private static final long IMAP_POLLING_DELAY_MS = 500;

  private final CombinationCheck mailCombiner;

  private final boolean useIdle;

  /**
   * Processors currently reading, with their start time. readMails aborts entries older than five
   * minutes.
   */
  private final Set<EmailReader_MessageProcessor> activeProcessors = ConcurrentHashMap.newKeySet();

  /**
   * Set while a readMailsImpl loop is running, so repeated readMails calls never start a second
   * loop.
   */
  private final AtomicBoolean running = new AtomicBoolean();

  private boolean closed;

  /**
   * Last active account list seen by readMails. readMailsImpl iterates it, so readMails must set
   * it before starting the loop.
   */
  private EmailAccountList currentAccounts;

  /**
   * Created lazily by watch on the first IDLE-capable account, then reused for all of this
   * instance's watched folders.
   */
  private IdleManager idleManager;

  static
  {
    CACHE = new MemoryStoreMap<>(1500, true);
    // When the cache drops an entry on timeout, its connection is closed here so no store or
    // folder is left open without an owner.
    CACHE.addTimeoutListener((key, value) -> {
      EmailAccount emailAccount = (EmailAccount)key;
      EmailAccountState state = (EmailAccountState)value;
      BaseEmail.LOGGER.info("timeout for: " + emailAccount.getDisplayString());
      state.close();
    });
    // Runs every 540000 ms (9 * 60 * 1000), with the same initial delay. The work is handed to
    // MAIL_EVENTS so the timer thread is not blocked by network calls.
    DefaultTimer.getInstance().schedule(new DefaultTimerTask()
    {

      @SuppressWarnings("resource")
      @Override
      public void runImpl() throws Throwable {
        EmailReader_Main.MAIL_EVENTS.execute(() -> {
          try
          {
            // check the watched accounts
            for (EmailAccount emailAccount : CACHE.keySet())
            {
              EmailAccountState state = CACHE.get(emailAccount);
              // check account
              if (state != null)
              {
                // Only watched (IDLE) accounts are checked; polled accounts are reconnected by
                // readMailsImpl itself.
                IdleManager idleManager = state.getIdleManager();
                if (idleManager != null)
                {
                  // Same per-account lock, keyed by the lower-cased account name, that the
                  // messagesAdded task holds. A health check therefore never overlaps a running
                  // import of that folder.
                  try (ThreadUtils.Semaphore semaphoreFolder = ThreadUtils.getSemaphore(emailAccount.getAccount().toLowerCase()))
                  {
                    synchronized (semaphoreFolder)
                    {
                      boolean isOpen;
                      try
                      {
                        // An exception while querying the folder counts as closed, so the state is
                        // discarded rather than re-watched.
                        isOpen = state.getFolder().isOpen();
                      }
                      catch (Exception ex)
                      {
                        BaseEmail.LOGGER.info(ex);
                        isOpen = false;
                      }
                      // check current token
                      boolean isSameAccessToken;
                      try
                      {
                        // A changed token means the connection was opened with an outdated
                        // credential, so it is dropped and the next read reconnects with the new
                        // one.
                        isSameAccessToken = state.isSameAccessToken();
                      }
                      catch (Exception ex)
                      {
                        BaseEmail.LOGGER.info(ex);
                        isSameAccessToken = false;
                      }
                      if (!isOpen || !isSameAccessToken)
                      {
                        CACHE.remove(emailAccount);
                        state.close();
                        // The message is chosen from isOpen: if the folder is open, the drop must
                        // have come from a changed token.
                        BaseEmail.LOGGER.info((isOpen ? "Account has a new access token: " : "Account was not open: ") + emailAccount.getAccount());
                      }
                      else
                      {
                        try
                        {
                          // Re-registers the healthy folder with the idle manager. If that fails,
                          // the state is dropped like a closed one.
                          idleManager.watch(state.getFolder());
                        }
                        catch (Throwable ex)
                        {
                          BaseEmail.LOGGER.info(ex);
                          CACHE.remove(emailAccount);
                          state.close();
                        }
                      }
                    }
                  }
                }
              }
            }
          }
          catch (Throwable th)
          {
            BaseEmail.LOGGER.info(th);
          }
        });
      }
    }, 9 * 60 * 1000, 9 * 60 * 1000);
  }

  /**
   * Creates a new instance.
   *
   * @param mailCombiner {@link CombinationCheck} used to check if some new email is connected to old known one.
   * @param useIdle if true IMAP-IDLE is used if the mail server supports it.
   */
  public ContinueEmailReader(@Nonnull CombinationCheck mailCombiner, boolean useIdle)
  {
    this.mailCombiner = mailCombiner;
    this.useIdle = useIdle;
  }

  /**
   * Closes and removes cached connections whose account is no longer in the given list. Entries
   * for accounts still present are kept, even if their settings object is equal but new.
   */
  private static void accountsChanged(@Nonnull EmailAccountList accounts)
  {
    HashSet<EmailAccount> newAccounts = new HashSet<>(accounts);
    for (Iterator<Map.@Nonnull Entry<EmailAccount, EmailAccountState>> it = CACHE.entrySet().iterator(); it.hasNext();)
    {
      Map.Entry<EmailAccount, EmailAccountState> entry = it.next();
      if (!newAccounts.contains(entry.getKey()))
      {
        entry.getValue().close();
        it.remove();
      }
    }
  }

  /**
   * Read the entire mail accounts.
   * <p>
   * The method returns immediately and run the mail import in the back thread. <br>
   * Waits forever on IDLE for new mails.
   *
   * @param accounts the mail accounts to import
   */
  public void readMails(@Nonnull EmailAccountList accounts)
  {
    // A stopped reader also tears down its connections, instead of merely skipping the import.
    if (isStopped())
    {
      close();
      return;
    }
    EmailAccountList activeAccounts = accounts.stream().filter(ea -> !ea.isDeactivated())
        .collect(Collectors.toCollection(EmailAccountList::new));
    // Compares the whole filtered list, so cached connections are pruned only when the active set
    // actually changes.
    if (!Objects.equals(activeAccounts, currentAccounts))
    {
      currentAccounts = activeAccounts;
      accountsChanged(activeAccounts);
    }
    long currentTime = System.currentTimeMillis();
    for (EmailReader_MessageProcessor p : Set.copyOf(activeProcessors))
    {
      // Example: a processor started at t=0 is aborted once the current time exceeds 300000 ms.
      if (currentTime > p.getTime() + 5 * 60 * 1000)
      {
        // Stop processor if they take more than 5 minutes to read the mails.
        activeProcessors.remove(p);
        p.tryAbortEmailReading();
        EmailReader_ErrorHandler.stopHangingMail(p.getEmailAccount(), "Forced interruption of the import process");
      }
    }
    // The flag is cleared in finally, so a loop that ends by exception still lets the next
    // readMails call start a new one.
    if (running.compareAndSet(false, true))
    {
      EmailReader_Main.MAIL_EVENTS.execute(() -> {
        try
        {
          readMailsImpl();
        }
        finally
        {
          running.set(false);
        }
      });
    }
  }

  private void readMailsImpl()
  {
    int idleClientCount = 0;
    // Starting 5000 ms in the past makes the first computed delay zero or less, so the first pass
    // runs immediately.
    long lastIterationTime = System.currentTimeMillis() - 5000;
    // Repeats until every active account is counted as using IDLE or the reader stops. With an
    // empty account list it exits at once.
    while (idleClientCount < currentAccounts.size() && !isStopped())
    {
      idleClientCount = 0;
      long currentTime = System.currentTimeMillis();
      // Keeps passes at least 5000 ms apart. Example: the last pass started at t=0 and now is
      // t=1200, so it sleeps 3800 ms.
      long delay = 5000 + lastIterationTime - currentTime;
      if (delay > 0 && delay(delay))
      {
        return;
      }
      lastIterationTime = currentTime;
      for (EmailAccount emailAccount : currentAccounts)
      {
        if (isStopped())
        {
          break;
        }
        EmailAccountState accountState = CACHE.get(emailAccount);
        if (accountState == null || accountState.isClosed())
        {
          try
          {
            // Both arguments are 30_000 (30 seconds). On success the new state is cached for later
            // passes and for the timer task.
            accountState = MailConnectionCreator.getConnectedFolder(emailAccount, 30_000, 30_000);
            CACHE.put(emailAccount, accountState);
          }
          catch (HelpDeskServerException connectError)
          {
            String errorMessage = "Error from Mail server: " + connectError.getMessage();
            boolean notificationWasSend = EmailReader_ErrorHandler.connectFailed(emailAccount, errorMessage);
            if (notificationWasSend)
            {
              int errorCount = EmailReader_ErrorHandler.getFailedCount(emailAccount, true);
              // Logs the full error only when the square root of the count is an odd whole number,
              // for example at counts 1, 9, 25 and 49. A count of 4 gives 2 and a count of 2 gives
              // a fraction, so neither logs.
              if (errorCount > 0 && Math.sqrt(errorCount) % 2 == 1)
              {
                errorCount = EmailReader_ErrorHandler.getFailedCount(emailAccount, false);
                BaseEmail.LOGGER.error("Fail count: " + errorCount + " ", connectError);
              }
            }
            else
            {
              BaseEmail.LOGGER.warn(connectError);
            }
            // One error message on account status (not in protocol).
            EmailReader_ErrorHandler.saveErrorMessageInEmailAccountIfHasChanged(emailAccount, errorMessage);
            // A failed connection skips only this account; the others in the pass are still read.
            continue;
          }
        }

        try
        {
          Folder folder = accountState.getFolder();
          if (folder instanceof IMAPFolder)
          {
            if (useIdle && accountState.supportsIDLE())
            {
              // use mail server push
              idleClientCount++;
              // An account already registered with the idle manager is served by push, so this
              // pass neither reads nor registers it again.
              if (accountState.getIdleManager() != null)
              {
                // do not read if idle is used.
                continue;
              }
              watch(emailAccount, accountState);
            }
            else
            {
              // use polling
              if (useIdle && accountState.isFolderOpen())
              {
                BaseEmail.LOGGER
                    .warn("The mail server does not support IDLE (push), fallback to continue reading for: " + emailAccount.getDisplayString());
              }

              // read only if the next UID has changed since the last read
              long currentUidNext = ((IMAPFolder)folder).getUIDNext();
              // lastUID starts at Long.MIN_VALUE, so the first poll always reads. Later polls read
              // only after the server has assigned new UIDs.
              if (currentUidNext > accountState.getLastUID())
              {
                if (!accountState.isFolderOpen())
                {
                  accountState.openFolder();
                }
                useMessageProcessor(emailAccount, folder, proc -> proc.readMessages());
                accountState.setLastUID(currentUidNext);
              }
              // The folder is closed after every poll and reopened only when new mail shows up in
              // UIDNext.
              accountState.closeFolder();
              if (delay(IMAP_POLLING_DELAY_MS))
              {
                return;
              }
            }
          }
          else
          {
            // for POP3
            if (!accountState.isFolderOpen())
            {
              // Non-IMAP folders have no UIDNext check, so every pass opens the folder and reads
              // it.
              accountState.openFolder();
            }
            useMessageProcessor(emailAccount, folder, proc -> proc.readMessages());
            accountState.closeFolder();
            if (delay(IMAP_POLLING_DELAY_MS))
            {
              return;
            }
          }
        }
        catch (MessagingException e)
        {
          BaseEmail.LOGGER.error(
              String.format("Exception while reading E-mails from %s. Reading of emails stopped! ", emailAccount.getDisplayString()), e);
          EmailReader_ErrorHandler.unexpectedReadError(emailAccount, "Error from Mail server: " + e.getMessage());
          // Removing and closing the state makes the next pass find no cache entry and reconnect
          // from scratch.
          CACHE.remove(emailAccount);
          accountState.close();
        }
      }
    }
  }

  /**
   * Wait a time.
   *
   * @param millis time to wait
   * @return true if interrupted.
   */
  private static boolean delay(long millis)
  {
    try
    {
      // Returns true only on interrupt and restores the thread's interrupt flag, so callers return
      // and the flag stays visible to the executor.
      Thread.sleep(millis);
      return false;
    }
    catch (InterruptedException ex)
    {
      BaseEmail.LOGGER.warn(ex);
      Thread.currentThread().interrupt();
      return true;
    }
  }

  /**
   * Create account specific MessageProcessor.
   *
   * @param emailAccount the email account to read
   * @param folder the folder to read
   * @return the message processor
   */
  @Nonnull
  EmailReader_MessageProcessor createMessageProcessor(@Nonnull EmailAccount emailAccount, @Nonnull Folder folder)
  {
    return new EmailReader_MessageProcessor(emailAccount, mailCombiner, folder);
  }

  /**
   * Create a message processor and call the consumer with it. After that the processor will be inactive but still will process its internal
   * data.
   *
   * @param emailAccount the email account to read
   * @param folder the folder to read
   * @param exec the action to run with the message processor
   * @throws MessagingException if the action fails
   */
  private void useMessageProcessor(@Nonnull EmailAccount emailAccount, @Nonnull Folder folder,
                                   @Nonnull MessageProcessorExecutable exec) throws MessagingException
  {
    EmailReader_MessageProcessor proc = createMessageProcessor(emailAccount, folder);
    try
    {
      // Registering before the action lets readMails find and abort a hanging read. The finally
      // block removes the processor, even when the read throws.
      activeProcessors.add(proc);
      exec.execute(proc);
    }
    finally
    {
      activeProcessors.remove(proc);
    }
  }

  private boolean isStopped() {
    // Any of these conditions stops the loop and the next readMails call.
    return closed ||
        EmailReader_Main.MAIL_ACCOUNTS_DISABLED.get() ||
        MaintenanceMode.getState() != MaintenanceMode.NONE ||
        ShutdownManager.isShutDownInProgress();
  }

  /**
   * Close all current connections.
   */
  @Override
  public void close()
  {
    closed = true;
    // Snapshot and clear first, so other users of the cache no longer see these states while they
    // are being closed.
    @Nonnull HashMap<EmailAccount, EmailAccountState> copy = new HashMap<>(CACHE);
    CACHE.clear();
    Runnable closeConnections = () -> {
      for (Map.Entry<EmailAccount, EmailAccountState> entry : copy.entrySet())
      {
        entry.getValue().close();
      }
      IdleManager manager = idleManager;
      if (manager != null)
      {
        manager.stop();
      }
    };
    // During shutdown the executor may not run queued work, so connections are closed on the
    // calling thread instead.
    if (ShutdownManager.isShutDownInProgress())
    {
      closeConnections.run();
    }
    else
    {
      EmailReader_Main.MAIL_EVENTS.execute(closeConnections);
    }
  }

  private void watch(@Nonnull EmailAccount emailAccount, @Nonnull EmailAccountState accountState) throws MessagingException
  {
    IdleManager manager = idleManager;
    if (manager == null)
    {
      // Double-checked creation under this instance's monitor ensures that concurrent callers
      // share one IdleManager.
      synchronized (this)
      {
        manager = idleManager;
        if (manager == null)
        {
          try
          {
            BaseEmail.LOGGER.info("IMAP IDLE Manager started");
            Properties props = new Properties();
            props.setProperty("mail.debug", String.valueOf(BaseEmail.LOGGER.isDebug()));
            Session session = Session.getInstance(props);
            session.setDebugOut(LogManager.getLogStream());
            idleManager = manager = new IdleManager(session, EmailReader_Main.MAIL_EVENTS);
          }
          catch (IOException ex)
          {
            throw (RuntimeException)ErrorCode.throwAny(ex);
          }
        }
      }
    }
    Folder folder = accountState.getFolder();
    // Reads mail that already exists before watching, since push only reports messages added after
    // registration.
    useMessageProcessor(emailAccount, folder, proc -> proc.readMessages());

    MessageCountAdapter listener = new MessageCountAdapter()
    {

      @Nonnull
      private String threadName = "Email-Reader-" + emailAccount.getDisplayString();

      @SuppressWarnings("resource")
      @Override
      public void messagesAdded(MessageCountEvent ev)
      {
        // Only one import task per account is queued at a time; notifications arriving while one
        // runs are left to that task.
        if (accountState.getWatchRunning().compareAndSet(false, true))
        {
          EmailReader_Main.MAIL_EVENTS.execute(() -> {
            Thread thread = Thread.currentThread();
            String oldName = thread.getName();
            thread.setName(threadName);
            // The 100 ms pause lets messages arriving in a burst be read in a single pass.
            delay(100); // wait in case more than one message arrives
            try (ThreadUtils.Semaphore semaphoreFolder = ThreadUtils.getSemaphore(emailAccount.getAccount().toLowerCase()))
            {
              synchronized (semaphoreFolder)
              {
                // Expunges the folder before each read.
                folder.expunge();
                useMessageProcessor(emailAccount, folder, proc -> proc.readMessages());
                // Registers the folder with the idle manager again after the read, so later
                // arrivals are reported as well.
                idleManager.watch(folder);
              }
            }
            catch (Throwable ex1)
            {
              BaseEmail.LOGGER.error(ex1);
              // On any failure the state is dropped, so a later readMails pass reconnects.
              CACHE.remove(emailAccount);
              accountState.close();
            }
            finally
            {
              thread.setName(oldName);
              accountState.getWatchRunning().set(false);
            }
          });
        }
      }
    };
    // The listener is attached before the folder is watched, so no arrival is reported before it
    // exists.
    accountState.setIdleManager(manager, listener);
    manager.watch(folder);
    BaseEmail.LOGGER.info("watch for: " + emailAccount.getDisplayString());
  }

  @FunctionalInterface
  private interface MessageProcessorExecutable
  {
    void execute(@Nonnull EmailReader_MessageProcessor processor) throws MessagingException;
  }
}
