package com.inet.helpdesk.mail.pool;

import com.inet.helpdesk.core.error.HelpDeskErrorCodes;
import com.inet.helpdesk.core.error.HelpDeskServerException;
import com.inet.mail.api.BaseEmail;

import jakarta.mail.Folder;
import jakarta.mail.MessagingException;
import jakarta.mail.Store;
import jakarta.mail.event.ConnectionEvent;
import jakarta.mail.event.ConnectionListener;
import jakarta.mail.event.MessageCountListener;

import java.io.Closeable;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.eclipse.angus.mail.imap.IMAPStore;
import org.eclipse.angus.mail.imap.IdleManager;

/**
 * Access to open mail server connections.
 */
public class EmailAccountState implements Closeable
{
  @Nonnull
  private final Store store;

  @Nonnull
  private final Folder folder;

  private final boolean supportsIDLE;

  private boolean wasClosed;

  private boolean isFolderOpen;

  /**
   * Lower than any UIDNEXT, so the first poll always reads.
   */
  private long lastUID = Long.MIN_VALUE;

  private IdleManager manager;

  private MessageCountListener listener;

  private AtomicBoolean watchRunning = new AtomicBoolean();

  private final Supplier<String> passwordFactory;

  private final String lastAccessToken;

  /**
   * Create a new instance.
   * 
   * @param store the connected mail store
   * @param passwordFactory supplier of the current access token, can be null
   * @throws MessagingException if the folder cannot be accessed
   * @throws HelpDeskServerException if the INBOX does not exist
   */
  public EmailAccountState(@Nonnull Store store, @Nullable Supplier<String> passwordFactory) throws MessagingException, HelpDeskServerException
  {
    super();
    this.store = store;
    this.passwordFactory = passwordFactory;
    // Captured once. isSameAccessToken compares it with the supplier's current value, and a null
    // supplier always counts as the same token.
    this.lastAccessToken = passwordFactory != null ? passwordFactory.get() : null;
    // Decided once per connection. Non-IMAP stores never use IDLE.
    supportsIDLE = store instanceof IMAPStore && ((IMAPStore)store).hasCapability("IDLE");
    Folder folder = store.getFolder("INBOX");
    if (!folder.exists())
    {
      throw new HelpDeskServerException("Error from Mail server: Connect failed: 'INBOX' does not exist.",
          HelpDeskErrorCodes.MAIL_ACCOUNT_OPEN_ERROR);
    }
    // A new state always starts with the folder open READ_WRITE.
    folder.open(Folder.READ_WRITE);
    this.folder = folder;
    isFolderOpen = true;
    // Shared by store and folder. Any close or disconnect marks the state closed and drops the
    // manager, so the reader reconnects and the timer skips it.
    final var listener = new ConnectionListener()
    {

      @Override
      public void opened(ConnectionEvent e)
      {
        // nothing to do
      }

      @Override
      public void disconnected(ConnectionEvent e)
      {
        wasClosed = true;
        manager = null;
        BaseEmail.LOGGER.debug("Disconnected: " + String.valueOf(folder));
      }

      @Override
      public void closed(ConnectionEvent e)
      {
        wasClosed = true;
        manager = null;
        BaseEmail.LOGGER.debug("Closed: " + String.valueOf(folder));
      }
    };
    store.addConnectionListener(listener);
    folder.addConnectionListener(listener);
  }

  /**
   * @return true, if the underlying IMAP Server supports IMAP IDLE command
   */
  public boolean supportsIDLE()
  {
    return supportsIDLE;
  }

  boolean isClosed()
  {
    return wasClosed;
  }

  /**
   * Closes store and folder.
   */
  @Override
  public void close()
  {
    // Each step ignores its own failure, so the store is closed even when closing the folder
    // fails. The listener is detached before the folder closes.
    wasClosed = true;
    try
    {
      isFolderOpen = false;
      if (listener != null)
      {
        folder.removeMessageCountListener(listener);
        listener = null;
      }
      folder.close();
    }
    catch (MessagingException | IllegalStateException e)
    {
      // ignore this
    }
    try
    {
      store.close();
    }
    catch (MessagingException | IllegalStateException e)
    {
      // ignore this
    }
    manager = null;
  }

  /**
   * @return if the folder is open
   */
  boolean isFolderOpen()
  {
    return isFolderOpen;
  }

  /**
   * Close the folder.
   * 
   * @throws MessagingException if closing fails
   */
  void closeFolder() throws MessagingException
  {
    if (isFolderOpen)
    {
      // Cleared before closing, so a failed close still counts as closed. IllegalStateException
      // from an already closed folder is ignored.
      isFolderOpen = false;
      try
      {
        folder.close();
      }
      catch (IllegalStateException e)
      {
        // ignore this
      }
    }
  }

  /**
   * Open the folder, the folder on startup was always opened.
   * 
   * @throws MessagingException if opening fails
   */
  void openFolder() throws MessagingException
  {
    isFolderOpen = true;
    folder.open(Folder.READ_WRITE);
  }

  /**
   * @return the INBOX folder of this account.
   */
  public @Nonnull Folder getFolder()
  {
    return folder;
  }

  /**
   * @return the lastUID
   */
  long getLastUID()
  {
    return lastUID;
  }

  /**
   * @param lastUID the lastUID to set
   */
  void setLastUID(long lastUID)
  {
    this.lastUID = lastUID;
  }

  void setIdleManager(IdleManager manager, MessageCountListener listener)
  {
    this.manager = manager;
    this.listener = listener;
    // close() removes this listener again.
    folder.addMessageCountListener(listener);
  }

  @Nullable
  IdleManager getIdleManager()
  {
    return manager;
  }

  AtomicBoolean getWatchRunning()
  {
    return watchRunning;
  }

  boolean isSameAccessToken()
  {
    if (passwordFactory != null)
    {
      if (!Objects.equals(lastAccessToken, passwordFactory.get()))
      {
        return false;
      }
    }
    return true;
  }

}
