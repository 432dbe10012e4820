/*
 * Writes one ticket as a ZIP archive to a stream: optionally a PDF of the ticket report, and
 * optionally its attachment files under an attachments folder. Read permission is checked before
 * any byte is written. The ticket's step IDs, bundle steps included, are read first and handed to
 * the attachments loader. createRenderEngine builds and executes the report engine whose page data
 * becomes the PDF entry. The returned flag tells the caller whether any entry was written.
 */
package com.inet.helpdesk.plugins.ticketlist.server.export;

import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketReader;
import com.inet.helpdesk.core.ticketmanager.model.BundleStepsFilter;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.plugins.attachments.server.AttachmentService;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentFileRow;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.helpdesk.plugins.attachments.server.ticketlist.AttachmentData;
import com.inet.helpdesk.plugins.attachments.server.ticketlist.TicketAttachmentsContextDependentLoader;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.plugins.attachments.shared.model.AttachmentKey;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.lib.util.IOFunctions;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.cache.Cache;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nonnull;

public class TicketExporter {

  /**
   * Exports the Ticket to the given stream.
   *
   * @param ticket
   *            Ticket to exort
   * @param outStream
   *            Stream to use
   * @throws IOException
   *             Error writing the report file to the specified stream
   * @throws ReportException
   *             Unable to render the PDF
   * @throws SQLException
   */
  public void exportTicketToStream( @Nonnull TicketVO ticket, @Nonnull OutputStream outStream )
      throws IOException, ReportException, SQLException {
    // Includes both steps and attachments and discards the returned flag.
    exportTicketToStream( ticket, outStream, true, true );
  }

  /**
   * Exports the Ticket to the given stream.
   *
   * @param ticket
   *            Ticket to exort
   * @param outStream
   *            Stream to use
   * @param includeSteps
   *            include ticket steps?
   * @param includeAttachments
   *            include attachments?
   * @throws IOException
   *             Error writing the report file to the specified stream
   * @throws ReportException
   *             Unable to render the PDF
   * @throws SQLException
   * @return Whether or not anything was exported
   */
  public boolean exportTicketToStream( @Nonnull TicketVO ticket, @Nonnull OutputStream outStream,
                                       boolean includeSteps, boolean includeAttachments )
    throws IOException, ReportException, SQLException
  {
    // The check runs before the ZIP stream is created, so a user without read access gets a
    // ClientMessageException and nothing reaches outStream.
    if( !TicketManager.getTicketPermissionChecker().checkCurrentUserCanReadTicket( ticket.getID() ) )
    {
      throw new ClientMessageException( TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.export.noaccesstoticket" ) );
    }
    boolean hadAnyEntries = false;
    // Try-with-resources finishes and closes the archive on every path; closing a ZipOutputStream
    // also closes outStream.
    try( ZipOutputStream zipStream = new ZipOutputStream(outStream) )
    {

      UserManager userManager = UserManager.getInstance();
      UserAccount currentUserAccount = userManager.getCurrentUserAccount();

      TicketReader ticketReader = TicketManager.getReader();
      // The steps are read even when includeSteps is false, because their IDs are still needed for
      // loading attachments.
      List<ReaStepVO> reaStepVOs = ticketReader.getReaStepsForTicket( ticket.getID(), BundleStepsFilter.WITH_BUNDLE_STEPS );

      Set<Integer> availableStepsIds = reaStepVOs.stream().map( step -> step.getID() ).collect( Collectors.toSet() );

      if( includeSteps )
      {
        Engine eng = createRenderEngine( ticket, currentUserAccount );

        // pdf generieren
        ZipEntry zre = new ZipEntry( ticket.getID() + ".pdf" );
        try
        {
          zre.setTime( System.currentTimeMillis() );

          zipStream.putNextEntry( zre );
          // Set once the entry is opened, before any page data is written, so a failure while
          // writing still leaves the flag true.
          hadAnyEntries = true;
          // Engine pages are numbered from 1, and the byte data of every page is appended to the
          // same entry in order.
          for( int i = 1 ; i <= eng.getPageCount() ; i++ )
          {
            zipStream.write( eng.getPageData( i ) );
          }
        }
        finally
        {
          zipStream.closeEntry();
        }
      }

      // attachments auslesen
      ServerPluginManager spm = ServerPluginManager.getInstance();
      // Attachments are written only when the attachments plugin is loaded and the caller asked
      // for them.
      if( spm.isPluginLoaded( "attachments" ) && includeAttachments )
      {
        TicketAttachmentsContextDependentLoader.TicketAttachmentsContextDependentLoaderResult result =
            new TicketAttachmentsContextDependentLoader().load( ticket, availableStepsIds );
        ArrayList<AttachmentData> attachments = result.getAttachments();
        // Duplicates are removed before writing; ZipOutputStream rejects a repeated entry name
        // with a ZipException.
        attachments.removeIf( a -> a.isDuplicate() );

        AttachmentService attService = ServerPluginManager.getInstance().getSingleInstance( AttachmentService.class );

        if( !attachments.isEmpty() )
        {
          for( AttachmentData att : attachments )
          {
            String fileName = att.getFileName();
            // A null or -1 additional ID or step ID adds no folder. Example: step 12, additional
            // 3, file a.txt gives attachments/12/3/a.txt, and step -1 gives attachments/3/a.txt.
            if( att.getAdditionalId() != null && att.getAdditionalId().intValue() != -1 )
            {
              fileName = att.getAdditionalId() + "/" + fileName;
            }
            if( att.getStepId() != null && att.getStepId().intValue() != -1 )
            {
              fileName = att.getStepId() + "/" + fileName;
            }

            ZipEntry ze = new ZipEntry( "attachments/" + fileName );

            // The key uses the plain file name, not the folder-prefixed path built for the ZIP
            // entry.
            AttachmentKey key =
                new AttachmentKey( AttachmentOwnerType.getTypeForId( att.getTypeId() ),
                                   att.getOwnerId(), att.getStepId(), att.getAdditionalId(),
                                   att.getFileName() );
            AttachmentRow attachment = attService.getAttachment( key );
            // Attachments with no stored row or no file row are skipped without an entry, so they
            // never set hadAnyEntries.
            if( attachment != null )
            {
              AttachmentFileRow attachmentFile =
                  attService.getAttachmentFile( attachment.getChecksum(), attachment.getFileLength() );
              if( attachmentFile != null )
              {
                try
                {
                  PersistenceEntry file = AppDataLocation.getAttachmentFile( attachmentFile.getFilePath() );

                  // Time and size come from the attachment data, not from the stored file.
                  ze.setTime( att.getLastModified() );
                  ze.setSize( att.getFileLength() );

                  zipStream.putNextEntry( ze );
                  hadAnyEntries = true;
                  try( InputStream attStream = file.getInputStream() )
                  {
                    IOFunctions.copyData( attStream, zipStream );
                  }
                }
                finally
                {
                  // The entry is closed even when the copy fails, and the exception then leaves
                  // through the outer try.
                  zipStream.closeEntry();
                }
              }
            }
          }
        }
      }
    }
    // False only when neither the PDF entry nor any attachment entry was opened.
    return hadAnyEntries;
  }

  /**
   * Render a the ticket report in an engine
   *
   * @param ticket
   *            the ticket for the report
   * @param currentUserAccount
   *            the user for rights
   * @return the executed engine
   */
  Engine createRenderEngine(TicketVO ticket, UserAccount currentUserAccount) throws ReportException
  {
    Properties props = new Properties();
    props.setProperty( "export_fmt", "pdf" );
    // Locale and time zone come from the client bound to the current thread, so the report follows
    // the requesting client's settings.
    props.setProperty( "locale", ClientLocale.getThreadLocale().toString() );
    props.setProperty( "timezone", ClientTimezone.getTimeZone().getID() );
    props.setProperty( "report", "ticketlist_inquirydetails.rpt" );
    props.setProperty( "promptticketid", "" + ticket.getID() );
    // The report gets the help desk user ID mapped from the account, not the account ID itself.
    props.setProperty( "promptuserid", "" + HDUsersAndGroups.getUserID( currentUserAccount.getID() ) );
    props.setProperty( "promptstepids", "" );
    // The properties pass the cache's properties checker before an engine is created from them.
    Cache.getPropertiesChecker().checkProperties( props, null );
    Engine eng = Cache.getEngineFactory().createEngine( props );
    // The engine is executed here, so callers can read the page count and page data at once.
    eng.execute();
    return eng;
  }
}
