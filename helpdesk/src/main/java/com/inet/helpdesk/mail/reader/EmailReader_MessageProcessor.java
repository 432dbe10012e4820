package com.inet.helpdesk.mail.reader;

import static com.inet.mail.api.BaseEmail.LOGGER;

import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.config.EmailAccount;
import com.inet.helpdesk.config.EmailProtocol;
import com.inet.helpdesk.core.data.TempDirectory;
import com.inet.helpdesk.core.error.HelpDeskErrorCodes;
import com.inet.helpdesk.core.error.HelpDeskServerException;
import com.inet.helpdesk.plugins.attachments.server.AttachmentsServerPlugin;
import com.inet.mail.api.AttachedFile;
import com.inet.mail.api.BaseEmail;
import com.inet.mail.api.DatePreservedMimeMessage;
import com.inet.mail.api.processor.InMailProcessor;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ServerPluginManager;

import jakarta.mail.Flags;
import jakarta.mail.Flags.Flag;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessageRemovedException;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;

import javax.annotation.Nonnull;

import srv.mail.CombinationCheck;
import srv.mail.MailFileMethods;

/**
 * The part of the EmailReader that worries about reading the mail store, which
 * messages to handle, handling moving processed messages, and updating the user
 * interface.
 */
public class EmailReader_MessageProcessor {

  /**
   * Folder where problematic e-mails are going
   */
  public static final String ERROR_MAILS = "HD_Error_Messages";

  /**
   * Simple methods for loading and saving mails to disk
   */
  private MailFileMethods mailFileMethods = new MailFileMethods();

  /**
   * Reads the raw email data.
   */
  private EmailReader_RawReader rawRaeder = new EmailReader_RawReader(mailFileMethods);

  /**
   * Reads a mail and processes it into a ticket.
   */
  private EmailReader_HDProcessing readLogic = new EmailReader_HDProcessing();

  /**
   * The email account we are reading.
   */
  @Nonnull
  private final EmailAccount emailAccount;

  /**
   * The mail combiner used for reading the mails.
   */
  private final CombinationCheck mailCombiner;

  /**
   * The folder to read.
   */
  private final Folder folder;

  /**
   * The index of the last message the reader has read from the server.
   */
  private int currentMessageIndex;

  /**
   * The last message the reader has read from the server.
   */
  private Message currentMessage;

  /**
   * The current progress of this reader.
   */
  private double progress;

  /**
   * The progress per read mail.
   */
  private double progressPerMail;

  /**
   * Timestamp of the creation of this processor.
   */
  private long time;

  /**
   * Keep track of all the issues ids that had been "touched"/updated in this sync.
   */
  private final Set<Integer> idsOfProcessedTickets = new HashSet<>();

  /**
   * @param emailAccount the account to read
   * @param mailCombiner the mail combiner used for reading the mails.
   * @param folder the folder to read.
   */
  public EmailReader_MessageProcessor(@Nonnull EmailAccount emailAccount, CombinationCheck mailCombiner, Folder folder) {
    super();
    this.emailAccount = emailAccount;
    this.mailCombiner = mailCombiner;
    this.folder = folder;
    this.time = System.currentTimeMillis();
  }

  /**
   * Read the messages from the folder.
   *
   * @return the amount of messages in the folder.
   * @throws MessagingException if the folder cannot be read or messages from the folder cannot be read.
   */
  public int readMessages() throws MessagingException {
    // Jakarta Mail looks up providers and content handlers through the thread context class
    // loader, so it is pointed at the loader that holds the mail API before any message is
    // touched.
    Thread.currentThread().setContextClassLoader(BaseEmail.class.getClassLoader());
    int messageCount = folder.getMessageCount();

    // Each handled mail adds an equal share of 100, for example 4 messages give 25.0 per mail. An
    // empty folder gives 0 rather than the Infinity of 100.0 / 0.
    progressPerMail = (messageCount > 0) ? (100.0d / messageCount) : 0.0d;

    // For IMAP-like stores msgnum stays at 1, because every handled mail is expunged or moved away
    // and the next one moves up to position 1. The count is reread after each mail, and the loop
    // ends when the folder is empty. For POP3, deleted mails only get a flag and keep their
    // numbers, so the index advances instead.
    for (int msgnum = 1; messageCount >= msgnum; ) {
      if (messageCount > 1) {
        LOGGER.info("EMail: " + messageCount + " neue E-Mails in " + emailAccount.getDisplayString());
      } else {
        LOGGER.info("EMail: eine neue E-Mail in " + emailAccount.getDisplayString());
      }
      Message msg = folder.getMessage(msgnum);
      if (!processMails(msg)) {
        break;
      }

      if (emailAccount.getEffectiveProtocol() != EmailProtocol.POP3) {
        messageCount = folder.getMessageCount();
      } else {
        msgnum++;
      }
    }

    // Reached after a full pass and after a stop alike. It resets the stored error text of the
    // account.
    EmailReader_ErrorHandler.saveErrorMessageInEmailAccountIfHasChanged(emailAccount, "");
    // For POP3 this is the count read at the start. Otherwise it is the count read after the last
    // handled mail.
    return messageCount;
  }

  /**
   * Processes the mails
   *
   * @param msg the mail to process
   * @return true if the reading should go on
   * @throws MessagingException
   */
  private boolean processMails(Message msg) throws MessagingException {
    List<InMailProcessor> processors = ServerPluginManager.getInstance().get(InMailProcessor.class);

    // Counts every call, including mails skipped as already deleted.
    currentMessageIndex++;
    currentMessage = msg;

    boolean ok = true;
    Message workfile;

    try {
      // A mail deleted meanwhile is skipped. Expunging removes it from position 1 so the loop can
      // advance. POP3 folders are not expunged here.
      if (currentMessage.isExpunged() || currentMessage.getFlags().contains(Flags.Flag.DELETED)) {
        LOGGER.info("The email has just been deleted from " + emailAccount.getDisplayString());
        if (emailAccount.getEffectiveProtocol() != EmailProtocol.POP3) {
          folder.expunge();
        }
        return true;
      }

      // The processors and the reading see workfile. Flags, expunge and moving below always act on
      // currentMessage, the message from the server.
      workfile = new DatePreservedMimeMessage((MimeMessage) currentMessage);
    } catch (MessagingException ex) {
      if (ex instanceof MessageRemovedException || currentMessage.isExpunged()) {
        LOGGER.info("The email has just been deleted from " + emailAccount.getDisplayString());
        LOGGER.info(ex);
        if (emailAccount.getEffectiveProtocol() != EmailProtocol.POP3) {
          folder.expunge();
        }
        return true;
      }
      // keep working with the origin message
      workfile = currentMessage;
    }

    ReadMailResult actionForMail = readSingleMail(workfile, processors);
    // Progress advances for every read mail, failed ones included.
    progress += progressPerMail;
    updateProgress(progress);

    if (actionForMail == ReadMailResult.ERROR_STOP_READING) {
      return false;
    } else if (actionForMail == ReadMailResult.ERROR_DROP_MAIL || actionForMail == ReadMailResult.SUCCESS_REMOVE_MAIL) {
      // Dropped and successfully processed mails are both removed from the mailbox. For POP3 only
      // the DELETED flag is set here.
      if (!currentMessage.isExpunged()) {
        currentMessage.setFlags(new Flags(Flag.DELETED), true);
        if (emailAccount.getEffectiveProtocol() != EmailProtocol.POP3) {
          folder.expunge();
        }
      }
    } else {
      // Any other result is an error that moves the mail. If the move fails, returning false stops
      // the loop. Otherwise a non-POP3 folder would offer the same mail at position 1 again.
      String problemMessage = actionForMail.getMessage();
      ok = moveProblematicMailToErrorFolder(problemMessage);
      EmailReader_ErrorHandler.readMailFailed(emailAccount, problemMessage);
    }
    // Cleared so tryAbortEmailReading sees no mail in progress.
    currentMessage = null;
    return ok;
  }

  /**
   * Update the progress in the UI for this email account.
   *
   * @param progress to update to.
   */
  void updateProgress(double progress) {
  }

  /**
   * Reads a single mail
   *
   * @param msg the mail to read
   * @param processors the processors that are applied to the mail before reading it
   * @return the action to take for the mail
   */
  private ReadMailResult readSingleMail(Message msg, List<InMailProcessor> processors) {
    ReadMailResult actionForMail;
    try {
      // Processors run in list order, each on the output of the one before. A null result from any
      // of them drops the mail unread.
      for (InMailProcessor processor : processors) {
        msg = processor.process(msg);
        if (msg == null) {
          break;
        }
      }
      if (msg == null) {
        return ReadMailResult.ERROR_DROP_MAIL;
      }
      RawReadMailData readRawMailData = rawRaeder.readRawMailData(msg, emailAccount);
      try {
        actionForMail = readLogic.readMail(readRawMailData, mailCombiner, emailAccount, idsOfProcessedTickets);
        // The result of this move is ignored. actionForMail alone decides what happens to the mail
        // afterwards.
        if (!actionForMail.is_Move_Mail_To_Error_Folder() && readRawMailData.isErrorInAttachments()) {
          moveProblematicMailToErrorFolder("Could not read attachments");
        }
      } finally {
        // Runs even when ticket processing throws, so buffered attachment files of this mail are
        // not left behind.
        deleteReferencedFilesFromDirAttachmentsPuffer(readRawMailData.getAttachments());
      }
    } catch (CancellationException aborted) {
      LOGGER.error(aborted);
      actionForMail = ReadMailResult.ERROR_STOP_READING;
    } catch (final Throwable th) {
      LOGGER.error(th);
      actionForMail = ReadMailResult.ERROR_MOVE_MAIL_TO_ERROR_FOLDER(th.getMessage());
    }
    return actionForMail;
  }

  /**
   * loesche referenzierte Dateien, wenn Puffer-Dir
   */
  private void deleteReferencedFilesFromDirAttachmentsPuffer(List<AttachedFile> attachmentFiles) {
    for (AttachedFile att : attachmentFiles) {
      File file = att.getFile();
      File parentFile = file.getParentFile();
      if (null != parentFile) {
        // Only files whose parent directory matches the attachments buffer are deleted. Attachment
        // files stored elsewhere are kept.
        if (TempDirectory.ATTACHMENTS_PUFFER.endsWith(parentFile.toPath())) {
          try {
            file.delete();
          } catch (Exception ex) {
            AttachmentsServerPlugin.LOGGER.error(new HelpDeskServerException(ex,
                HelpDeskErrorCodes.ATTACHMENT_FILE_ERROR));
          }
        }
      }
    }
  }

  /**
   * Move the current message to the error folder.
   *
   * @param errorAdditionals the additional error text if text cannot be retrieved from current message.
   * @return true if the message has been moved.
   */
  private boolean moveProblematicMailToErrorFolder(String errorAdditionals) {
    return moveProblematicMailToErrorFolder(currentMessage, errorAdditionals);
  }

  /**
   * Move the message to the error folder.
   *
   * @param message the message to move.
   * @param errorAdditionals the additional error text if text cannot be retrieved from current message.
   * @return true if the message has been moved.
   */
  boolean moveProblematicMailToErrorFolder(Message message, String errorAdditionals) {
    if (emailAccount.getEffectiveProtocol() == EmailProtocol.POP3) {
      // Write a file in a directory in Attachment directory in POP 3 case
      PersistenceEntry errorMails = AppDataLocation.getAttachmentDirectory().resolve(ERROR_MAILS);
      PersistenceEntry file = errorMails.resolve(System.currentTimeMillis() + ".mim");
      try {
        mailFileMethods.writePartToFile(file, message, false, null, null);
        // POP3 has no server folders, so the mail is saved as a file and then flagged for
        // deletion.
        message.setFlags(new Flags(Flag.DELETED), true);
        return true;
      } catch (Throwable ex) {
        try {
          LOGGER.error(
              "Emailreader: : Message: \"" + message.getSubject() + "\" failed to save in " + ERROR_MAILS);
        } catch (Exception errx) {
          LOGGER.error(ex);
        }
        return false;
      }
    } else {
      // Create a folder depending from global folder but not for POP 3 Host
      try {
        // This IMAP folder name differs from ERROR_MAILS, which names only the POP3 directory.
        String errorFolderName = "HD Error Messages";
        // First tries a sibling of the read folder. If that cannot be created, it tries a
        // subfolder of it. If both fail the copy below throws, and false is returned.
        Folder errorFolder = folder.getParent().getFolder(errorFolderName);
        if (!errorFolder.exists()) {
          if (!errorFolder.create(Folder.HOLDS_MESSAGES)) {
            errorFolder = folder.getFolder(errorFolderName);
            if (!errorFolder.exists()) {
              if (!errorFolder.create(Folder.HOLDS_MESSAGES)) {
                LOGGER.error("Cannot create folder for error message!!");
              }
            }
          }
        }
        Message[] msgsToCopy = {message};
        // The DELETED flag is cleared first so the copy in the error folder is not created already
        // flagged.
        message.setFlags(new Flags(Flag.DELETED), false);
        folder.copyMessages(msgsToCopy, errorFolder);
        message.setFlags(new Flags(Flag.DELETED), true);
        folder.expunge();
        return true;
      } catch (Throwable errx2) {
        LOGGER.error(errx2);
        return false;
      }
    }
  }

  /**
   * Abort the reading of the current message if any. This will also move the corresponding email to the error folder.
   */
  public void tryAbortEmailReading() {
    // Read once into a local, since the reading thread may set currentMessage to null at any time.
    Message message = currentMessage;
    if (message == null) {
      LOGGER.warn("No mail is being read");
      return;
    }
    LOGGER.info("Try abort email reading");
    // The raw reader then throws CancellationException at its next check, which ends the folder
    // pass.
    rawRaeder.abortReading();
    if (mailFileMethods.isOutputStreamUsed()) {
      try {
        LOGGER.error("Killing Outputstream!");
        mailFileMethods.closeOutputStream();
      } catch (Throwable e) {
        LOGGER.error(e);
      }
    }
    // The aborted mail is moved here, because the reading loop stops without moving it.
    moveProblematicMailToErrorFolder(message, "Forced interruption of the import process");
  }

  /**
   * @return the currentMessageIndex
   */
  public int getCurrentMessageIndex() {
    return currentMessageIndex;
  }

  /**
   * @return the emailAccount
   */
  public @Nonnull EmailAccount getEmailAccount() {
    return emailAccount;
  }

  /**
   * @return the time
   */
  public long getTime() {
    return time;
  }
}
