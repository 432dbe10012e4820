package com.inet.helpdesk.plugins.attachments.server;

import com.inet.helpdesk.core.data.ImportedDeviceDeletionListener;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.plugins.attachments.shared.ValidationUtils;

import java.util.List;

/**
 * Removes device attachments for recently deleted devices.
 */
public class AttachmentRemoverForDeletedImportedDevices implements ImportedDeviceDeletionListener
{
  /**
   * Must be set through the setter before devicesDeleted is called.
   */
  private AttachmentRemover attachmentRemover;

  /**
   * Sets the {@link AttachmentRemover} this object should use.
   * 
   * @param attachmentRemover the remover to use, must not be <code>null</code>
   */
  public void setAttachmentRemover( AttachmentRemover attachmentRemover )
  {
    ValidationUtils.throwExceptionIfNull( attachmentRemover, "attachment remover" );
    this.attachmentRemover = attachmentRemover;
  }

  /**
   * Calls {@link AttachmentRemover#removeAllUnrelatedDeviceAttachmentsAndAllUnrelatedAttachmentFiles()}
   */
  @Override
  public void devicesDeleted( List<Integer> deletedDeviceIds ) throws ServerDataException
  {
    // Fails early when the dependency was never set.
    if( attachmentRemover == null )
    {
      throw new IllegalStateException( "mandatory dependency attachmentRemover is not set" );
    }
    // The given ids are not used. The sweep removes every device attachment whose device no longer
    // exists, which covers these ids and any left from earlier deletions.
    attachmentRemover.removeAllUnrelatedDeviceAttachmentsAndAllUnrelatedAttachmentFiles();
  }

}
