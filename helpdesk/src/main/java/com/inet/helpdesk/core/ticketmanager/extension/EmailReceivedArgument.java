package com.inet.helpdesk.core.ticketmanager.extension;

import com.inet.mail.api.AttachedFile;

import java.util.List;

/**
 * This is passed together with NEWIMPORTEDTICKET and NEWONLINETICKET for tickets received via mail.
 */
public interface EmailReceivedArgument
{
  /**
   * @return list of all attachments of the original mail
   */
  List<AttachedFile> getAttachments();

}
