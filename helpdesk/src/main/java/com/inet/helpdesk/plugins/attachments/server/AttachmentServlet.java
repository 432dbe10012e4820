/*
 * Serves attachment content over HTTP under /Attachments, for logged-in users only. The path after
 * the context is turned into an attachment key, and a path that does not parse is instead tried as
 * a file in the temporary attachment directory. For a valid key, the owner type checks permission,
 * the DAO set by setAttachmentDAO finds the file row, and the stored file is streamed with a MIME
 * type taken from the attachment name. A zipentry parameter on a zip attachment streams a single
 * entry instead, and a download parameter adds a content disposition with the file name.
 */
package com.inet.helpdesk.plugins.attachments.server;

import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.core.data.TempDirectory;
import com.inet.helpdesk.core.error.HelpDeskErrorCodes;
import com.inet.helpdesk.core.error.HelpDeskServerException;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentFileRow;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentFilePathBuilder;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.plugins.attachments.shared.model.AttachmentKey;
import com.inet.http.PluginServlet;
import com.inet.http.utils.MimeTypes;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.persistence.PersistenceEntry;
import com.inet.shared.servlet.ServletUtils;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Servlet that allows to download attachments.
 */
public class AttachmentServlet extends HttpServlet implements PluginServlet
{
  /**
   * Context for the server.
   */
  public static final String CONTEXT = "/Attachments";

  /**
   * Must be set through setAttachmentDAO before any request arrives.
   */
  private AttachmentDAO attachmentDAO;

  @Override
  public String getPathSpec()
  {
    return CONTEXT;
  }

  public void setAttachmentDAO( AttachmentDAO attachmentDAO )
  {
    this.attachmentDAO = attachmentDAO;
  }

  @Override
  public void service( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
  {
    // Anonymous requests are refused before the path is examined.
    if( UserManager.getInstance().getCurrentUserAccountID() == null )
    {
      throw new AccessDeniedException();
    }

    String pathInfo = request.getPathInfo();

    if( StringFunctions.isEmpty( pathInfo ) )
    {
      AttachmentsServerPlugin.LOGGER.warn( "Attachment path not provided" );
      ServletUtils.sendFileNotExist( request, response );
      return;
    }

    AttachmentKey key;
    try
    {
      // An unparsable path is tried as a temp file. The parse error is logged and not-found is
      // sent only if that also fails.
      key = AttachmentFilePathBuilder.convertRestfulPathToKey( pathInfo );
    }
    catch( IllegalArgumentException ex )
    {
      if( !sendTempAttachmentFile( request, response ) )
      {
        AttachmentsServerPlugin.LOGGER.warn( ex );
        ServletUtils.sendFileNotExist( request, response );
      }
      return;
    }

    // The owner type performs the permission check, before any database lookup.
    key.getType().checkPermission( UserManager.getInstance().getCurrentUserAccount(), key );

    AttachmentFileRow attachmentFileRow = null;
    try
    {
      attachmentFileRow = attachmentDAO.getAttachmentFile( key );
    }
    catch( SQLException e )
    {
      AttachmentsServerPlugin.LOGGER.error( new HelpDeskServerException( e, HelpDeskErrorCodes.ATTACHMENT_DATABASE_ERROR ) );
      throw new IOException( e );
    }
    if( attachmentFileRow == null )
    {
      AttachmentsServerPlugin.LOGGER.warn( "Attachment not found for path " + request.getPathInfo() );
      ServletUtils.sendFileNotExist( request, response );
      return;
    }
    String realFilePath = attachmentFileRow.getFilePath();
    // A missing row and a row whose file is gone from storage both produce the same not-found
    // response.
    PersistenceEntry file = AppDataLocation.getAttachmentFile( realFilePath );
    if( !file.exists() )
    {
      AttachmentsServerPlugin.LOGGER.warn( "Attachment not found for path " + request.getPathInfo() );
      ServletUtils.sendFileNotExist( request, response );
      return;
    }

    String zipEntry = request.getParameter( "zipentry" );

    // Entry mode applies only when the attachment name maps to application/zip; otherwise the
    // parameter is ignored and the whole file is sent.
    if( !StringFunctions.isEmpty( zipEntry ) && "application/zip".equals( MimeTypes.getMimeType( key.getFileName() ) ) )
    {
      // CP437 decodes entry names that lack the zip UTF-8 flag.
      try ( ZipInputStream zipStream = new ZipInputStream( file.getInputStream(), Charset.forName( "CP437" ) ) )
      {
        ZipEntry entry = null;
        // Entries are read in order, and the first whose full name matches exactly is sent with
        // the stream positioned at its data.
        while( (entry = zipStream.getNextEntry()) != null )
        {
          if( !zipEntry.equals( entry.getName() ) )
          {
            continue;
          }
          String fileName = entry.getName();
          // Only the part after the last slash names the download and picks the MIME type, for
          // example docs/report.pdf becomes report.pdf.
          int index = fileName.lastIndexOf( '/' );
          if( index >= 0 )
          {
            fileName = fileName.substring( index + 1 );
          }
          if( request.getParameter( "download" ) != null )
          {
            ServletUtils.setContentDisposition( response, fileName, false );
          }
          String mimeType = MimeTypes.getMimeType( fileName );
          // The time and size come from the entry header, and getSize returns -1 when the size is
          // not known there.
          ServletUtils.sendStaticContent( mimeType, entry.getTime(), (int)entry.getSize(), zipStream, request, response );
          return;
        }
      }
      // Reached when no entry name matched.
      AttachmentsServerPlugin.LOGGER.warn( "Attachment not found for path " + request.getPathInfo() + " and entry " + zipEntry );
      ServletUtils.sendFileNotExist( request, response );
      return;
    }

    String fileName = key.getFileName();
    if( request.getParameter( "download" ) != null )
    {
      ServletUtils.setContentDisposition( response, fileName, false );
    }
    String mimeType = MimeTypes.getMimeType( fileName );
    try ( InputStream input = file.getInputStream() )
    {
      // The length comes from the file row and the last-modified time from the stored file.
      ServletUtils.sendStaticContent( mimeType, file.lastModified(), (int)attachmentFileRow.getFileLength(), input, request, response );
    }
    catch( FileNotFoundException ex )
    {
      AttachmentsServerPlugin.LOGGER.warn( "Attachment not found for path " + request.getPathInfo() );
      ServletUtils.sendFileNotExist( request, response );
    }
  }

  /**
   * Sends a file from the temporary attachments directory if the requested path points into it.
   * 
   * @param request
   * @param response
   * @return true if the file was sent
   * @throws IOException
   */
  private boolean sendTempAttachmentFile( HttpServletRequest request, HttpServletResponse response )
                                                                                                     throws IOException
  {
    String pathInfo = request.getPathInfo();
    // Accepts paths of the form [/ticket sub-context]/Attachments_Temp/relative-path; the ticket
    // prefix is optional.
    String ticketTypePrefix = '/' + AttachmentOwnerType.TicketAttachment.getAttachmentSubContext();
    if( pathInfo.startsWith( ticketTypePrefix ) )
    {
      pathInfo = pathInfo.substring( ticketTypePrefix.length() );
    }

    String tempMimeAttDirPrefix = "/Attachments_Temp";
    if( !pathInfo.startsWith( tempMimeAttDirPrefix ) )
    {
      return false;
    }
    pathInfo = pathInfo.substring( tempMimeAttDirPrefix.length() );

    // One leading separator is dropped so that resolve treats the rest as a path relative to the
    // temp directory.
    if( pathInfo.startsWith( File.separator ) || pathInfo.startsWith( "/" ) )
    {
      pathInfo = pathInfo.substring( 1 );
    }

    File file = TempDirectory.ATTACHMENTS_TEMP.resolve( pathInfo ).toFile();

    // security check, allow the url to access only files in one specific folder
    File attachmentTempDir = TempDirectory.ATTACHMENTS_TEMP.toFile().getCanonicalFile();
    // Canonical paths resolve ".." and symbolic links, so a path such as
    // /Attachments_Temp/../other ends up outside the temp directory and is refused.
    if( !file.getCanonicalFile().toPath().startsWith( attachmentTempDir.toPath() ) )
    {
      return false;
    }

    // A path that does not exist also returns false, and the caller then sends not-found.
    if( file.exists() )
    {
      ServletUtils.sendStaticContent( file, request, response );
      return true;
    }
    return false;
  }

}
