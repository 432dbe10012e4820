/*
 * Serves text attachments of at most 2 MiB as one decoded string. isResponsible checks the size
 * first, then the MIME type, then the file extension. getSourceOrContent finds the stored file
 * through the AttachmentService and AppDataLocation. It takes the charset from the MIME type's
 * charset parameter, lets a byte order mark override it, and then reads the whole file. A missing
 * file or any failure yields an empty string instead of an exception.
 */
package com.inet.helpdesk.plugins.ticketlist.server.attachmentdisplay;

import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.plugins.attachments.server.AttachmentService;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentFileRow;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.api.AttachmentDisplayProvider;
import com.inet.lib.util.IOFunctions;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ServerPluginManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/**
 * {@link AttachmentDisplayProvider} for plain text files.
 */
public class PlainTextAttachmentDisplayProvider implements AttachmentDisplayProvider
{
  /**
   * All file extensions we care for.
   */
  private static final List<String> EXTENSIONS = Arrays.asList( "txt", "log", "properties", "css", "less", "js", "csv",
                                                                "json", "yml", "yaml", "delivery-status", "rfc822-headers" );
  /**
   * isResponsible matches these exactly or as a prefix followed by ";", so "application/json;
   * charset=utf-8" matches. A bare "text/plain" is not in the list and only gets through by its
   * extension.
   */
  private static final List<String> MIME_TYPES = Arrays.asList( "text/plain; charset=utf-8", "application/json", "text/css",
                                                                "text/x-comma-separated-values", "message/delivery-status",
                                                                "text/rfc822-headers" );

  @Override
  public String getType()
  {
    return "plaintext";
  }

  @Override
  public String getSourceOrContent( String mimeType, AttachmentRow attachment )
  {
    try
    {
      AttachmentService attService = ServerPluginManager.getInstance().getSingleInstance( AttachmentService.class );
      // The stored file is found by checksum and length; null means no stored file, which gives
      // "".
      AttachmentFileRow attachmentFile = attService.getAttachmentFile( attachment.getChecksum(),
                                                                       attachment.getFileLength() );
      if( attachmentFile == null )
      {
        return "";
      }
      PersistenceEntry file = AppDataLocation.getAttachmentFile( attachmentFile.getFilePath() );
      if( !file.exists() )
      {
        return "";
      }
      Charset charSet = StandardCharsets.UTF_8;
      if( mimeType != null )
      {
        // Only the exact spelling "; charset=" with one space is found. For "text/plain;
        // charset=iso-8859-15" the substring after it is "iso-8859-15".
        int index = mimeType.indexOf( "; charset=" );
        if( index > 0 )
        {
          String cs = mimeType.substring( index + "; charset=".length() );
          try
          {
            // forName throws for illegal or unsupported names, including names followed by further
            // parameters; the catch keeps the UTF-8 default.
            charSet = Charset.forName( cs );
          }
          catch( Throwable t )
          {
            // ignore invalid charset type
          }
        }
      }
      // try to find a BOM; ISO-8859-1 maps each byte to the char with the same value
      try (BufferedReader input = new BufferedReader( new InputStreamReader( file.getInputStream(), StandardCharsets.ISO_8859_1 ) ))
      {
        char[] buffer = new char[3];
        // Up to three chars are read, and read returns -1 for an empty file. With fewer than two
        // chars, no BOM check applies.
        int length = input.read( buffer );
        if( length >= 2 )
        {
          // Bytes FF FE select UTF-16LE, and FE FF selects UTF-16BE; either one overrides a
          // charset declared in the MIME type.
          if( buffer[0] == 0xFF && buffer[1] == 0xFE )
          {
            charSet = StandardCharsets.UTF_16LE;
          }
          if( buffer[0] == 0xFE && buffer[1] == 0xFF )
          {
            charSet = StandardCharsets.UTF_16BE;
          }
        }
        // EF BB BF forces UTF-8 even if the MIME type declared another charset.
        if( length >= 3 && buffer[0] == 0xEF && buffer[1] == 0xBB && buffer[2] == 0xBF )
        {
          charSet = StandardCharsets.UTF_8;
        }
      }
      // A fresh stream is opened because the BOM reader has already consumed the leading bytes;
      // this one starts again at byte zero.
      try (InputStream input = file.getInputStream())
      {
        return IOFunctions.readString( input, charSet );
      }
    }
    catch( Throwable t )
    {
      // Errors are logged, and the caller gets an empty string instead of an exception.
      TicketListServerPlugin.LOGGER.error( t );
      return "";
    }
  }

  @Override
  public boolean isResponsible( String mimeType, AttachmentRow attachment )
  {
    // 1024 * 1024 * 2 = 2,097,152 bytes; larger attachments are never offered to this provider,
    // whatever their type.
    if( attachment.getFileLength() > 1024 * 1024 * 2 )
    {
      return false;
    }

    if( mimeType != null )
    {
      Optional<String> hasMime = MIME_TYPES.stream().filter( m -> mimeType.equals( m ) || mimeType.startsWith( m + ";" ) ).findAny();
      if( hasMime.isPresent() )
      {
        return true;
      }
    }

    String fileName = attachment.getFileName();
    if( fileName != null )
    {
      String fileNameLowerCase = fileName.toLowerCase();
      // The extension must follow a dot at the end of the lower-cased name, e.g. "Server.LOG"
      // matches "log".
      Optional<String> hasExtension = EXTENSIONS.stream().filter( e -> fileNameLowerCase.endsWith( "." + e ) ).findAny();
      if( hasExtension.isPresent() )
      {
        return true;
      }
    }
    return false;
  }
}
