package com.inet.helpdesk.mail.reader;

import static com.inet.mail.api.BaseEmail.LOGGER;

import com.inet.helpdesk.config.EmailAccount;
import com.inet.helpdesk.config.EmailProtocol;
import com.inet.mail.api.AttachedFile;
import com.inet.mail.api.MailAttachmentUtilities;
import com.inet.mail.api.MailEncodingUtilities;
import com.inet.mail.api.PartHandler;

import jakarta.mail.Address;
import jakarta.mail.Header;
import jakarta.mail.Message;
import jakarta.mail.MessageRemovedException;
import jakarta.mail.MessagingException;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeUtility;
import jakarta.mail.util.SharedByteArrayInputStream;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.CancellationException;

import srv.mail.Mail;
import srv.mail.MailFileMethods;
import srv.mail.MessagePartsChecker;
import srv.mail.TicketIdIdentifier;

/**
 * Reads the raw mail data.
 */
public class EmailReader_RawReader {

  public static final String FROM = "From";

  public static final String CC = "Cc";

  public static final String TO = "To";

  /**
   * Teste E-Mail Groesse bis 750KB
   */
  private static final int CRITICAL_HTML_SIZE = 750000;

  /**
   * Teste E-Mail Groesse bis 25.000 Zeichen
   */
  private static final int CRITICAL_PLAINTEXT_SIZE = 25000;

  /**
   * Simple methods for loading and saving mails to disk
   */
  private MailFileMethods mailFileMethods;

  /**
   * True if the connection is about to be cut, and we should abort the mail reading.
   */
  private boolean connectionCut;

  /**
   * Create a raw reader.
   *
   * @param mailFileMethods the mail file methods
   */
  public EmailReader_RawReader(MailFileMethods mailFileMethods) {
    this.mailFileMethods = mailFileMethods;
  }

  /**
   * Reads and parses a mail, and returns the raw data of that mail.
   *
   * @param msg the mail to read
   * @param emailAccount the mail account it was received on
   * @return the raw mail data
   */
  public RawReadMailData readRawMailData(Message msg, EmailAccount emailAccount) {
    // Reset for every mail so an abort of an earlier mail does not cancel this one.
    connectionCut = false;
    try {
      LOGGER.info("Reading email subject: \"" + msg.getSubject()
          + "\" - at " + (new Date().toString())
          + " size (bytes): " + msg.getSize()
          + " - received at: " + String.valueOf(msg.getReceivedDate()));
    } catch (MessagingException ex) {
      // Header access failed. The raw bytes are parsed again into a new MimeMessage, which
      // replaces msg for the rest of this method. If that also fails, the original msg is used.
      LOGGER.debug(ex);
      try {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        msg.writeTo(bos);
        bos.close();
        SharedByteArrayInputStream bis = new SharedByteArrayInputStream(bos.toByteArray());
        Session session = msg.getSession();
        msg = new MimeMessage(session, bis);
        bis.close();
        LOGGER.info("Reading email subject: \"" + msg.getSubject()
            + "\" - at " + (new Date().toString())
            + " size (bytes): " + msg.getSize()
            + " - received at: " + String.valueOf(msg.getReceivedDate()));
      } catch (Exception didNotWork) {
        LOGGER.error(new Exception("Error from Mail server: " + didNotWork.getMessage(), didNotWork));
      }
    }

    // Order matters. Addresses and content are read before the cancellation check, and date and
    // headers only for mails that were not aborted.
    RawReadMailData result = readFromToAndCC(msg);

    readContentData(msg, emailAccount, result);

    if (connectionCut) {
      throw new CancellationException();
    }

    try {
      // A missing received date (null) falls back to the current time.
      result.setReceiveDate(msg.getReceivedDate().getTime());
    } catch (Exception ex) {
      result.setReceiveDate(System.currentTimeMillis());
    }
    readValuesFromHeader(result, msg);
    return result;
  }

  /**
   * Fills the given result with content data from the mail.
   *
   * @param msg the mail to read the content of
   * @param emailAccount the mail account it came from
   * @param result the raw data to fill
   */
  private void readContentData(Message msg, EmailAccount emailAccount, RawReadMailData result) {
    try { // Read the Mail
      ArrayList<PartHandler> parts = new ArrayList<>();
      MailAttachmentUtilities.fetchParts(msg, parts, false);

      MessagePartsChecker partChecker = new MessagePartsChecker(mailFileMethods, EmailReader_HDProcessing.EMAIL_MESSAGES,
          EmailReader_HDProcessing.IGNORE_MAP, CRITICAL_PLAINTEXT_SIZE, CRITICAL_HTML_SIZE);
      // One-element array used as an output parameter for the mail text.
      String[] mailData = new String[1];
      MessagePartsChecker.CheckPartsResult checkPartResult = partChecker.checkParts(parts, mailData,
          result.getAttachments(), emailAccount.getEffectiveProtocol() != EmailProtocol.POP3,
          TicketIdIdentifier.idsString[0]);
      result.setContent(mailData[0]);

      result.setMailType( MailType.of(checkPartResult.getMailType()));
      result.setAcknowledgeString(checkPartResult.getAcknowledge());
      result.setPossibleTicketIdFromAttachment(checkPartResult.getPossibleId());
      result.setErrorInAttachments(checkPartResult.isErrorInAttachment());

      result.setSubject(MailEncodingUtilities.tryEncoding(msg.getSubject(), true, false));
    } catch (Exception er2) {
      // Fallback when the parts cannot be read. The whole mail is attached as a .mim file, and the
      // acknowledge string carries the error.
      result.setMailType(MailType.TEXT);
      // An abort takes precedence over the fallback, so nothing is written for a cancelled mail.
      if (connectionCut) {
        throw new CancellationException();
      }
      LOGGER.error(er2);
      // E-Mail konnte nicht gelesen werden -> als Message.mim speichern
      result.setAcknowledgeString("Error: " + er2);
      AttachedFile anlage = new AttachedFile(MailAttachmentUtilities.getFileName("Message", ".mim",
          result.getAttachments()));
      anlage.setFile(mailFileMethods.getFile(anlage.getFileName()));

      // The text returned by the write becomes the content only when no content was set before.
      if (result.getContent() == null) {
        result.setContent(mailFileMethods.writeToFile(anlage.getFile(), msg, true));
      } else {
        mailFileMethods.writeToFile(anlage.getFile(), msg, false);
      }

      result.getAttachments().add(anlage);
    }
    // Guarantees a non-null content, empty when nothing could be read.
    if (result.getContent() == null) {
      result.setContent("");
    }
  }

  /**
   * Read the values of the mails "From, Cc and To" into the raw mail data.
   *
   * @param msg the mail to read
   * @return the data read from the mail.
   */
  private RawReadMailData readFromToAndCC(Message msg) {
    RawReadMailData result = new RawReadMailData();
    try {
      Address[] froms = null;
      String senderMail = null;
      String senderName = null;

      try {
        froms = msg.getFrom();
      } catch (MessageRemovedException mre) {
        LOGGER.error(mre);
      }
      if ((froms != null) && (froms.length > 0)) {
        // The cast throws when the array is not an InternetAddress[]. The outer catch then reads
        // the addresses from the raw headers.
        InternetAddress address = ((InternetAddress[]) froms)[0];
        senderMail = address.getAddress();
        if (senderMail != null) {
          // Strip everything up to the last '=' from the sender address
          if (senderMail.indexOf('=') > -1) {
            // For example "a=b=c" becomes "c". An address without '=' is kept as is.
            senderMail = senderMail.substring(senderMail.lastIndexOf('=') + 1);
          }
          // Limited to the first 99 characters.
          if (senderMail.length() > 99) {
            senderMail = senderMail.substring(0, 99);
          }
          senderName = address.getPersonal();
          if (senderName == null) {
            senderName = senderMail;
          }
        }
      }

      result.setSenderMail(senderMail);
      result.setSenderName(senderName);
      result.setReceiverMail(Mail.getAddressString(msg.getRecipients(Message.RecipientType.TO)));
      result.setReceiverCCMail(Mail.getAddressString(msg.getRecipients(Message.RecipientType.CC)));
      // Checkpoint so an abort during address reading cancels the mail.
      if (connectionCut) {
        throw new CancellationException();
      }

    } catch (Exception er2) {
      LOGGER.error(er2);
      if (connectionCut) {
        throw new CancellationException();
      }
      try {
        // Fallback that parses the raw From, To and Cc headers by hand. Only the address part is
        // kept for To and Cc.
        String[] from = getAddressFromHeader(msg, FROM);
        result.setSenderMail(from[0]);
        result.setSenderName(from[1]);
        result.setReceiverMail(getAddressFromHeader(msg, TO)[0]);
        result.setReceiverCCMail(getAddressFromHeader(msg, CC)[0]);
      }
      catch (Exception innerException) {
        LOGGER.error(innerException);
      }

    }
    return result;
  }

  /**
   * @param msg Das zu lesende Mail
   * @param headerName Header-String
   * @return Array mit den Elementen <TT>Adresse</TT> und <TT>Personalie oder
   *         Adresse</TT>
   */
  private static String[] getAddressFromHeader(Message msg, String headerName) throws MessagingException {
    // Returns {address, name}, both null when no header line matches. If several lines match, the
    // last one wins. For example, "N" <a@b> gives {"a@b", "N"}, <a@b> gives {"a@b", "a"}, and a
    // bare a@b gives {"a@b", "a"}. The name needs a closing quote at least two characters after
    // the opening one.
    final String[] headerArray = msg.getHeader(headerName);
    final String[] retVal = new String[] { null, null };
    if (headerArray != null) {
      LOGGER.debug("Header \"" + headerName + "\" lines: " + headerArray.length);
      for (int i = 0; i < headerArray.length; i++) {
        String headerLine = headerArray[i];
        LOGGER.debug((i + 1) + ". Header: -" + headerLine + "-");
        if ((headerLine.indexOf('<') > -1) && (headerLine.indexOf('>') > headerLine.indexOf('<'))) {
          retVal[0] = headerLine.substring(headerLine.indexOf('<') + 1, headerLine.indexOf('>'));
          // gibt es evtl. auch eine Personalie?
          final int perso = headerLine.indexOf('"');
          if ((perso > -1) && (headerLine.indexOf('"', perso + 2) > -1)) {
            retVal[1] = headerLine.substring(perso + 1, headerLine.indexOf('"', perso + 2));
          } else if (retVal[0].indexOf('@') > -1) {
            retVal[1] = retVal[0].substring(0, retVal[0].indexOf('@'));
          } else {
            retVal[1] = retVal[0];
          }
        } else if ((headerLine.indexOf('"') == -1) && (headerLine.indexOf('@') > -1)) {
          retVal[0] = headerLine.trim();
          if (retVal[0].indexOf('@') > -1) {
            retVal[1] = retVal[0].substring(0, retVal[0].indexOf('@'));
          } else {
            retVal[1] = retVal[0];
          }
        }
      }
    } else {
      LOGGER.debug("No result for: getHeader(\"" + headerName + "\")");
    }
    return retVal;
  }

  /**
   * Cut the connection of the current process.
   */
  public void abortReading() {
    this.connectionCut = true;
  }

  /**
   * Parses the Header Fields in key/value pairs and adds them to the result.
   *
   * @param result the raw mail data.
   * @param part the Part to take the values from.
   */
  private static void readValuesFromHeader(RawReadMailData result, Part part) {
    Map<String, String> headerMap = result.getHeaderValues();
    try {
      LOGGER.debug("PART: " + part.getClass().getName());
      Enumeration<Header> allHeaders = part.getAllHeaders();
      while (allHeaders.hasMoreElements()) {
        Header header = allHeaders.nextElement();
        if (null != header) {
          String value = MimeUtility.decodeText(header.getValue());
          LOGGER.debug("HEADER: -" + header.getName() + "-" + value);
          // Two headers are stored under fixed keys, and all others under their lower-cased name.
          // A repeated header name keeps only its last value.
          if ("X-SendIdent".equalsIgnoreCase(header.getName())) {
            headerMap.put("foreign key", value);
          } else if ("X-SendReference".equalsIgnoreCase(header.getName())) {
            headerMap.put("local key", value);
          } else {
            headerMap.put(header.getName().toLowerCase(), value);
          }
        }
      }
    } catch (Exception ex) {
      LOGGER.error(ex);
    }
  }
}
