package com.inet.helpdesk.plugins.pgp.server.mail;

import java.util.Date;

import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

/**
 * MimeMessage for the result of an decrypted mail. But this mail need to get a orginal receive date.
 */
public class DecryptedMimeMessage extends MimeMessage
{
  private Date receivedData;

  /**
   * Create a instance
   *
   * @param session      the session if known, else null
   * @param receivedDate the original receive date
   */
  public DecryptedMimeMessage( Session session, Date receivedDate )
  {
    super( session );
    this.receivedData = receivedDate;
  }

  @Override
  public Date getReceivedDate() throws MessagingException
  {
    return receivedData;
  }
}
