package com.inet.helpdesk.plugins.quickticket.client.shared;

import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.TicketTextFunctions;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.plugins.attachments.server.AttachmentService;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentFileRow;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentFilePathBuilder;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.plugins.attachments.shared.model.AttachmentKey;
import com.inet.helpdesk.plugins.quickticket.AddQuickTicketAttachmentsActionExtensionFactory;
import com.inet.helpdesk.plugins.quickticket.QuickTicketServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.api.TicketFieldRendererId;
import com.inet.helpdesk.plugins.ticketlist.api.data.SavedAttachmentData;
import com.inet.helpdesk.shared.rpc.LargeContent;
import com.inet.http.ClientMessageException;
import com.inet.http.upload.AttachmentDescription;
import com.inet.lib.util.StringFunctions;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.http.upload.AttachmentType;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.Part;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Utils for all QuickTicket handler functions
 *
 */
public class QuickTicketHandlerUtils
{
  /**
   * Extract all attachments from the request and use them for the action
   * 
   * @param req Contains attachment data
   * @return List containing the contents of the attachments
   */
  @SuppressFBWarnings( value = "SERVLET_CONTENT_TYPE", justification = "Check for uploads from the client. Manipulation only results in ignoring attachments. No security problem here." )
  public static LinkedList<LargeContent> extractAttachmentData( HttpServletRequest req )
  {
    // Stays empty when the request is not multipart or has no part named attachment0.
    LinkedList<LargeContent> attachmentsData = new LinkedList<>();
    try
    {
      int i = 0;
      String contentType = req.getContentType();
      // The content type does not change between rounds, so this check only decides whether any
      // part is read at all.
      while( contentType != null && contentType.startsWith( "multipart" ) )
      {
        // Parts are read as attachment0, attachment1, … in order, and reading stops at the first
        // missing index. A gap such as attachment0 then attachment2 drops everything after the
        // gap.
        Part part = req.getPart( "attachment" + i++ );
        if( part == null )
        {
          break;
        }
        // The stream is opened only when the provider is asked for it. A failure there is logged
        // and yields null instead of throwing.
        LargeContent lc = new LargeContent( new LargeContent.InputStreamProvider()
        {
          @Override
          public InputStream getStream()
          {
            try
            {
              return part.getInputStream();
            }
            catch( Exception e )
            {
              HDLogger.error( e );
              return null;
            }
          }

          @Override
          public long getSize()
          {
            return part.getSize();
          }
        } );
        // The submitted file name may later be replaced by the name from the matching description.
        lc.setName( part.getSubmittedFileName() );
        attachmentsData.add( lc );
      }
    }
    catch( IOException | ServletException se )
    {
      HDLogger.error( se );
      // Any IO or servlet failure while reading parts becomes a client message carrying the
      // original exception text.
      throw new ClientMessageException( se.getMessage() );
    }
    return attachmentsData;
  }

  /**
   * Extract the step text and type from the group field values
   * 
   * @param values Group field values
   * @return Created ReaStepTextVO
   */
  public static ReaStepTextVO extractStepText( Map<String, String> values )
  {
    // Returns null for a null map or when no htmleditor value is present.
    if( values != null && values.containsKey( TicketFieldRendererId.htmleditor.name() ) )
    {
      // Both entries are removed from the caller's map, so later handling of the group fields no
      // longer sees them.
      String stepContent = values.remove( TicketFieldRendererId.htmleditor.name() );
      // A missing value or anything other than "true" (ignoring case) counts as plain text.
      boolean htmlContent = Boolean.valueOf( values.remove( TicketFieldRendererId.htmlcontent.name() ) );
      if( htmlContent )
      {
        // Attachment paths are corrected before the HTML is prepared for saving.
        stepContent = TicketTextFunctions.prepareHtmlTextForSaving( TicketTextFunctions.correctAttachmentPathesForServer( stepContent ) );
      }
      else
      {
        stepContent = TicketTextFunctions.convertToPlainText( stepContent );
      }
      return ReaStepTextVO.of( stepContent, htmlContent );
    }
    return null;
  }

  /**
   * Fills the AttachmentData ExtensionArgument for existing attachments with the respective
   * names
   * 
   * @param extArgs {@link ExtensionArguments} for saving the AttachmentData
   * @param existingAttachments Attachment data of already existing attachments
   */
  public static void fillAttachmentNamesOfExistingAttachments( ExtensionArguments extArgs, List<SavedAttachmentData> existingAttachments )
  {
    if( existingAttachments != null && !existingAttachments.isEmpty() )
    {
      // Names go into a set, so duplicate file names collapse into one. For a null or empty list
      // nothing is put into extArgs.
      Set<String> attachmentNames = existingAttachments.stream().map( SavedAttachmentData::getFileName ).collect( Collectors.toSet() );
      AddQuickTicketAttachmentsActionExtensionFactory.AddQuickTicketAttachmentsExtensionData attachmentsExtensionData = new AddQuickTicketAttachmentsActionExtensionFactory.AddQuickTicketAttachmentsExtensionData( attachmentNames );
      extArgs.put( AddQuickTicketAttachmentsActionExtensionFactory.EXTARG_QT_ATT_NAMES, attachmentsExtensionData );
    }
  }

  /**
   * Sync the data from all {@link AttachmentDescription} with the {@link LargeContent}
   * 
   * @param attachmentsDescr The {@link AttachmentDescription}s to pair with the available
   *          {@link LargeContent}s
   * @param attachmentsData The created {@link LargeContent}s for the attachments
   * @return A List containing all {@link LargeContent}s after syncing them with the
   *         {@link AttachmentDescription}s, or null if the data does not match the descriptions
   */
  public static List<LargeContent> syncAttachmentDescriptionsWithAttachmentData( List<AttachmentDescription> attachmentsDescr,
                                                                                 LinkedList<LargeContent> attachmentsData )
  {
    // Descriptions and data are paired by position, so there must be at least as many data entries
    // as descriptions. Extra data entries are not used.
    if( attachmentsDescr == null || attachmentsDescr.isEmpty() || attachmentsData == null || attachmentsData.size() < attachmentsDescr.size() )
    {
      return null;
    }

    List<LargeContent> attachmentsWithData = new ArrayList<>( attachmentsDescr.size() );
    for( AttachmentDescription attachmentDescription : attachmentsDescr )
    {
      // Each taken entry is removed from the caller's list, and any unused entries remain in it.
      LargeContent currentContent = attachmentsData.removeFirst();
      // The type is mapped by enum constant name. A description type without a same-named
      // AttachmentType makes valueOf throw IllegalArgumentException.
      currentContent.setContentType( AttachmentType.valueOf( attachmentDescription.getAttachmentType().name() ) );
      currentContent.setLastModified( attachmentDescription.getLastModified() );
      currentContent.setName( attachmentDescription.getName() );
      attachmentsWithData.add( currentContent );
    }
    return attachmentsWithData;
  }

  /**
   * Converts all {@link SavedAttachmentData} to LargeContents
   * 
   * @param attachmentsDescr data for the attachments on the hard disk
   * @return the LargeContent attachments
   */
  public static List<LargeContent> convertToLargeContent( List<SavedAttachmentData> attachmentsDescr )
  {
    // Never returns null; a null input gives an empty list.
    List<LargeContent> attachmentsWithData = new ArrayList<>( attachmentsDescr == null ? 0 : attachmentsDescr.size() );

    if( attachmentsDescr != null )
    {
      for( SavedAttachmentData savedAttachmentData : attachmentsDescr )
      {
        try
        {
          LargeContent currentContent = convertToLargeContent( savedAttachmentData );
          if( currentContent != null )
          {
            attachmentsWithData.add( currentContent );
          }
        }
        catch( SQLException e )
        {
          // we only want to return all successfully converted attachments => ignore SQL exceptions
        }

      }
    }

    return attachmentsWithData;
  }

  /**
   * Returns null when the data is null or when the row, the stored file or the persistence entry
   * cannot be found. The key path has the form
   * Attachments/<subcontext>/<ownerId>/<stepId>/<fileName>/.
   */
  private static LargeContent convertToLargeContent( SavedAttachmentData attachmentData ) throws SQLException
  {
    if( attachmentData != null )
    {
      // get attachment controller/service to access the attachments
      AttachmentService attService = ServerPluginManager.getInstance().getSingleInstance( AttachmentService.class );

      // Build attachment key (for file lookup) from attachment data
      AttachmentKey key = AttachmentFilePathBuilder.convertRestfulPathToKey( "Attachments/" + AttachmentOwnerType.getTypeForId( attachmentData.getTypeId() ).getAttachmentSubContext()
                                                                             + "/" + attachmentData.getOwnerId() + "/" + attachmentData.getStepId() + "/"
                                                                             + attachmentData.getFileName() + "/" );

      // find the attachment to get the relative path and file checksum
      AttachmentRow row = attService.getAttachment( key );
      if( row != null )
      {
        // The stored file is looked up by the row's checksum and length, not by its name.
        AttachmentFileRow file = attService.getAttachmentFile( row.getChecksum(), row.getFileLength() );

        if( file != null )
        {
          // create persistence entry (to fetch real file content) from these information
          PersistenceEntry entry = AppDataLocation.getAttachmentFile( file.getFilePath() );
          if( entry != null )
          {
            // create large content
            LargeContent lc = new LargeContent( new LargeContent.InputStreamProvider()
            {
              @Override
              public InputStream getStream()
              {
                try
                {
                  return entry.getInputStream();
                }
                catch( Exception e )
                {
                  HDLogger.error( e );
                  return null;
                }
              }

              @Override
              public long getSize()
              {
                // The size comes from the attachment row and not from the persistence entry.
                return row.getFileLength();
              }
            } );

            // Saved attachments are always typed as a plain Attachment.
            lc.setContentType( AttachmentType.valueOf( AttachmentType.Attachment.name() ) );
            lc.setLastModified( attachmentData.getLastModified() );
            lc.setName( attachmentData.getFileName() );

            return lc;
          }
        }
      }
    }

    return null;
  }

  /**
   * Generate error message for a specific action
   * 
   * @param actionDisplayName The name of the action that threw an error
   * @param actionIndex The index of the action that threw an error
   * @param message The error message that should be displayed
   * @return The error message with additional information about the action
   */
  public static String generateErrorMsgForAction( String actionDisplayName, @Nullable Integer actionIndex, String message )
  {
    // The message is returned unchanged when there is neither a display name nor an index.
    if( !StringFunctions.isEmpty( actionDisplayName ) || actionIndex != null )
    {
      String actionName = "";
      // The index is zero-based but shown one-based. For example, index 0 with name "Close" gives
      // "1. Close", index 2 without a name gives "3", and a null index with "Close" gives "Close".
      int actionIndexInt = actionIndex == null ? -1 : actionIndex + 1;
      if( actionIndexInt > 0 )
      {
        actionName += actionIndexInt;
      }
      if( !StringFunctions.isEmpty( actionDisplayName ) )
      {
        if( actionIndex != null )
        {
          actionName += ". ";
        }
        actionName += actionDisplayName;
      }

      // The built action name and the original message are passed as arguments to the localized
      // template.
      message = QuickTicketServerPlugin.CLIENT_MSG.getMsg( "quickticket.error.withaction", actionName, message );
    }
    return message;
  }
}
