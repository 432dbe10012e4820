package com.inet.helpdesk.plugins.pgp.server.mail;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

/**
 * MimeBodyPart extensions to call updateHeaders manually.
 */
public class UpdatableMimeBodyPart extends MimeBodyPart
{
  @Override
  public void updateHeaders() throws MessagingException
  {
    super.updateHeaders();
  }

}
