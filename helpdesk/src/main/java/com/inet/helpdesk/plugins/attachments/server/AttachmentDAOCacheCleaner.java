package com.inet.helpdesk.plugins.attachments.server;

import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;

import javax.annotation.Nonnull;

/**
 * Lets code that changes attachments drop the cached file names of one owner, so the next lookup
 * reloads them.
 */
public interface AttachmentDAOCacheCleaner
{

  /**
   * Clears the cache for the given owner id
   * 
   * @param attOwnerType the attachments type
   * @param attOwnerID the owner id
   */
  void clearAttachmentFileNames( AttachmentOwnerType attOwnerType, @Nonnull Integer attOwnerID );

}
