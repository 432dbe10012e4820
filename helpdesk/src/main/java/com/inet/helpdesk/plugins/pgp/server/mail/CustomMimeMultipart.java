package com.inet.helpdesk.plugins.pgp.server.mail;

import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.ParseException;

/**
 * Mime multipart with a custom content type that keeps the default boundary of {@link MimeMultipart}.
 */
public class CustomMimeMultipart extends MimeMultipart
{

  /**
   * @param contentType a content type. Its boundary is replaced with the default boundary from {@link MimeMultipart}
   * @throws ParseException - if the contentType header can not be parsed
   */
  public CustomMimeMultipart( String contentType ) throws ParseException
  {
    ContentType customContentType = new ContentType( contentType );
    ContentType defaultContentType = new ContentType( super.getContentType() );
    customContentType.setParameter( "boundary", defaultContentType.getParameter( "boundary" ) );
    this.contentType = customContentType.toString();
  }
}
