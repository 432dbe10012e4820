/*
 * Decides which attachment rows are shown through a custom editor preview element and returns that
 * element as an HTML snippet. isResponsible accepts rows whose file name passes
 * DocumentTypes.isSupported and that are either device attachments or carry a non-negative step
 * id. getSourceOrContent returns a read-only tag to any signed-in user. getEditableContent also
 * requires write permission on the attachment key before it returns an editable tag. Both paths
 * share buildPreviewTag, which writes the source type, owner id, step id, escaped file name and
 * editable flag as data attributes.
 */
package com.inet.helpdesk.plugins.eurooffice.server.display;

import com.inet.authentication.AccessForbiddenException;
import com.inet.helpdesk.core.attachmentdisplay.AttachmentDisplayProvider;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.plugins.attachments.shared.model.AttachmentKey;
import com.inet.helpdesk.plugins.eurooffice.source.DocumentTypes;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

/**
 * Renders supported document attachments with the editor preview element.
 */
public class EditorAttachmentDisplayProvider implements AttachmentDisplayProvider
{

  private static final Logger LOG = Logger.getLogger( EditorAttachmentDisplayProvider.class.getName() );

  /**
   * Creates the editor preview display provider.
   */
  public EditorAttachmentDisplayProvider()
  {
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nonnull String getType()
  {
    // The content returned for this provider is the HTML tag built below, not a URL, which fits
    // the "htmltext" type.
    return "htmltext";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getSourceOrContent( String type, AttachmentRow row )
  {
    // Without a signed-in account, null is returned and no preview tag is produced.
    if( UserManager.getInstance().getCurrentUserAccount() == null )
    {
      return null;
    }
    return buildPreviewTag( row, false );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isResponsible( String attachmentType, AttachmentRow row )
  {
    if( row == null || row.getFileName() == null )
    {
      return false;
    }
    if( !DocumentTypes.isSupported( row.getFileName() ) )
    {
      return false;
    }
    // Device attachments are accepted whatever their step id; other rows need a step id of 0 or
    // more, so a null or -1 step id rejects them.
    if( AttachmentOwnerType.DeviceAttachment.equals( row.getType() ) )
    {
      return true;
    }
    Integer stepId = row.getStepId();
    return stepId != null && stepId >= 0;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getEditableContent( AttachmentRow row )
  {
    // isResponsible ignores its attachmentType argument, so passing null here is harmless.
    if( row == null || !isResponsible( null, row ) )
    {
      return null;
    }
    UserAccount account = UserManager.getInstance().getCurrentUserAccount();
    if( account == null )
    {
      return null;
    }
    try
    {
      AttachmentKey key = row.getAttachmentKey();
      // A forbidden write is logged at FINE and turned into a null result, so the caller gets no
      // editable content rather than an error.
      key.getType().checkWritePermission( account, key );
    }
    catch( AccessForbiddenException e )
    {
      LOG.log( Level.FINE, "Failed to check attachment edit permission.", e );
      return null;
    }
    return buildPreviewTag( row, true );
  }

  private static @Nonnull String buildPreviewTag( @Nonnull AttachmentRow row, boolean editable )
  {
    // Only device attachments map to "device-attachment"; every other owner type is sent as
    // "ticket-attachment".
    String sourceType = AttachmentOwnerType.DeviceAttachment.equals( row.getType() ) ? "device-attachment" : "ticket-attachment";
    // Only the file name is HTML-encoded; the ids are concatenated as is, so a null step id
    // appears as the text "null".
    return "<eurooffice-attachment-preview" +
        " data-sourcetype=\"" + sourceType + '"' +
        " data-resourceid=\"" + row.getOwnerId() + '"' +
        " data-secondaryid=\"" + row.getStepId() + '"' +
        " data-filename=\"" + StringFunctions.encodeHTML( row.getFileName() ) + '"' +
        " data-editable=\"" + editable + '"' +
        "></eurooffice-attachment-preview>";
  }

}
