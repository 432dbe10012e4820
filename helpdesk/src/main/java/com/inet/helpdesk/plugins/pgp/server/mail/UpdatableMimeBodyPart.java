/*
 * Widens MimeBodyPart's protected updateHeaders to public, so other code can refresh part headers
 * directly.
 */
package com.inet.helpdesk.plugins.pgp.server.mail;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeBodyPart;

/**
 * MimeBodyPart extensions to call updateHeaders manually.
 */
public class UpdatableMimeBodyPart extends MimeBodyPart
{
  @Override
  public void updateHeaders() throws MessagingException
  {
    // Delegates unchanged, so only the visibility differs from the parent method.
    super.updateHeaders();
  }

}
