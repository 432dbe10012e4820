package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

/**
 * Client request data when client tries to display an attachments in a specific way, e.g. PDF viewer...
 */
@JsonData
public class AttachmentDisplayRequest
{

  private String attachmentPath;

  /**
   * Only Json deserialization fills attachmentPath; with no setter, it keeps exactly what the
   * client sent.
   */
  private AttachmentDisplayRequest()
  {
    //Json
  }

  /**
   * @return undecoded attachment path as sent by the client, e.g. the content of an <code>&lt;a href&gt;</code> tag. It may contain a query part and URL encoded characters.
   */
  public String getAttachmentPath()
  {
    return attachmentPath;
  }
}
