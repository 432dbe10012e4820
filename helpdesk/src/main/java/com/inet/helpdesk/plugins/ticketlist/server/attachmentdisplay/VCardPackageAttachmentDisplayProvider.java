/*
 * Parses a vCard attachment into a VCardData object and returns it as JSON. getSourceOrContent
 * loads the stored file into memory, then scans it line by line. Each line is split into a command
 * with ";"-separated parameters before the first ':' and a value after it. The value is then
 * decoded by quoted-printable and charset. Flags track whether BEGIN:VCARD has been seen and
 * whether base64 photo continuation lines follow, and reading stops at the first END:VCARD.
 * isResponsible picks vCards by MIME type or a .vcf extension, and isJsonSerializedSource reports
 * that the content is JSON.
 */
package com.inet.helpdesk.plugins.ticketlist.server.attachmentdisplay;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.plugins.attachments.server.AttachmentService;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentFileRow;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.api.AttachmentDisplayProvider;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ServerPluginManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import jakarta.mail.internet.MimeUtility;

/**
 * {@link AttachmentDisplayProvider} for vCard preview.
 */
public class VCardPackageAttachmentDisplayProvider implements AttachmentDisplayProvider
{

  /**
   * The parser writes these fields directly, and the filled object is what gets serialized to
   * JSON.
   */
  @JsonData
  public static final class VCardData
  {

    /**
     * Either a data URL built from inline base64 data or the photo value stored unchanged.
     */
    private String                                    photo;

    private String                                    fullname;

    private String                                    title;

    private String                                    organization;

    /**
     * Keys are the display names from commandMap ("address", "telephone", "email", "url"). Each
     * maps to LocalizedKey entries of value type and value, in file order.
     */
    private HashMap<String, List<LocalizedKey>>       properties = new HashMap<>();

    /**
     * The private constructor means instances are only created inside this class.
     */
    private VCardData()
    {
    }
  }

  /**
   * @return the known type for this provider
   */
  @Override
  public String getType()
  {
    return "vcard";
  }

  /**
   * Return the parsed vCard data as JSON.
   *
   * @param mimeType the mime type, can be null
   * @param attachment the attachment
   * @return the JSON data or null if the vCard could not be read or has no full name
   */
  @Override
  public String getSourceOrContent( String mimeType, AttachmentRow attachment )
  {
    try
    {
      AttachmentService attService = ServerPluginManager.getInstance().getSingleInstance( AttachmentService.class );
      AttachmentFileRow attachmentFile = attService.getAttachmentFile( attachment.getChecksum(),
                                                                       attachment.getFileLength() );
      if( attachmentFile == null )
      {
        return null;
      }
      PersistenceEntry file = AppDataLocation.getAttachmentFile( attachmentFile.getFilePath() );
      if( !file.exists() )
      {
        return null;
      }

      // The whole file is copied into memory first, so each single-byte read below comes from the
      // buffer.
      FastByteArrayOutputStream cache = new FastByteArrayOutputStream();
      try (InputStream input = file.getInputStream())
      {
        IOFunctions.copyData( input, cache );
      }
      try (InputStream input = new FastByteArrayInputStream( cache.toByteArray() ))
      {
        // try to parse
        boolean streamEnded = false;
        boolean vCardStarted = false;
        boolean inBase64Data = false;
        VCardData vcard = new VCardData();

        // Lower-cased vCard property names mapped to the keys in properties; only these four are
        // collected as lists.
        HashMap<String, String> commandMap = new HashMap<String, String>();
        commandMap.put( "adr", "address" );
        commandMap.put( "tel", "telephone" );
        commandMap.put( "email", "email" );
        commandMap.put( "url", "url" );
        while( !streamEnded )
        {
          StringBuilder commandBuffer = new StringBuilder();
          boolean lineEnded = false;
          // Bytes are collected until ':' (end of name and parameters), '\n' (a line without a
          // value) or end of stream. Each byte becomes the char of the same value, and a '\r'
          // before '\n' stays in the buffer.
          idLabel: while( true )
          {
            int ch = input.read();
            switch( ch )
            {
              case -1 :
                streamEnded = true;
                break idLabel;
              case ':' :
                break idLabel;
              case '\n' :
                lineEnded = true;
                break idLabel;
              default :
                commandBuffer.append( (char)ch );
            }
          }

          // After a base64 PHOTO line, folded continuation lines start with a space. A line
          // without that space ends the photo data and is parsed as a normal command.
          if( inBase64Data && commandBuffer.length() > 0 )
          {
            // handle base64 sequence data
            if( commandBuffer.charAt( 0 ) == ' ' )
            {
              if( vcard.photo != null )
              {
                // Trimming removes the leading space and the trailing '\r', e.g. " /9j/4AAQ\r"
                // appends "/9j/4AAQ".
                vcard.photo += commandBuffer.toString().trim();
              }
              continue;
            }

            // this is a new command
            inBase64Data = false;
          }

          // check empty commands
          if( commandBuffer.toString().isBlank() && !lineEnded )
          {
            // search the end of the line and continue with the next command
            while( true )
            {
              // A ':' was reached after a blank name, so the rest of the line is consumed here;
              // otherwise its value would be read as the next command name.
              int ch = input.read();
              if( ch == -1 )
              {
                streamEnded = true;
                break;
              }
              if( ch == '\n' )
              {
                break;
              }
            }
            continue;
          }

          // a line without ':' has no value and is skipped
          if( lineEnded || streamEnded )
          {
            // Also reached when the name runs to the end of the stream, or on an empty line.
            continue;
          }

          // "TEL;TYPE=WORK;VOICE" gives ["TEL", "TYPE=WORK", "VOICE"], and empty segments from
          // ";;" are dropped.
          List<String> commandList = Arrays.asList( commandBuffer.toString().split( ";" ) ).stream()
                                           .filter( c -> !StringFunctions.isEmpty( c ) )
                                           .collect( Collectors.toList() );
          // After removal, the list holds only the parameters. A name made only of semicolons
          // leaves the list empty and the command null.
          String command = commandList.size() > 0 ? commandList.remove( 0 ).toLowerCase( Locale.ROOT ) : null;
          // "TYPE=WORK" becomes "type" to "WORK", and a bare "VOICE" becomes "voice" to "". Only
          // the text between the first and second '=' is kept, and for duplicate names the first
          // wins.
          Map<String, String> commandParameters = commandList.stream().map( c -> c.split( "=" ) )
                                                             .collect( Collectors.toMap( c -> c[0].toLowerCase( Locale.ROOT ),
                                                                                         c -> c.length > 1 ? c[1]
                                                                                                           : "",
                                                                                         ( c1, c2 ) -> c1 ) );
          // A charset parameter overrides UTF-8 for this value only; unknown names keep UTF-8.
          Charset charSet = StandardCharsets.UTF_8;
          if( commandParameters.containsKey( "charset" ) )
          {
            try
            {
              charSet = Charset.forName( commandParameters.get( "charset" ) );
            }
            catch( Throwable t )
            {
              // ignore invalid charset type
            }
          }

          // read value
          byte[] valueBytes = null;
          try (FastByteArrayOutputStream valueBuffer = new FastByteArrayOutputStream())
          {
            // The value is read up to the line end; each '\r' is dropped.
            idEnd: while( true )
            {
              int ch = input.read();
              switch( ch )
              {
                case -1 :
                  streamEnded = true;
                  break idEnd;
                case '\r' :
                  continue;
                // For quoted-printable values, a line ending in '=' is a soft break: the '=' is
                // removed and reading continues on the next line.
                case '\n' :
                  // check for quoted printable soft return
                  if( commandParameters.containsKey( "quoted-printable" )
                      || "quoted-printable".equalsIgnoreCase( commandParameters.get( "encoding" ) ) )
                  {
                    byte[] byteArray = valueBuffer.toByteArray();
                    if( byteArray.length > 0 && byteArray[byteArray.length - 1] == '=' )
                    {
                      valueBuffer.reset();
                      valueBuffer.write( byteArray, 0, byteArray.length - 1 );
                      // The first byte of the next line is kept unless it is a space or tab (9).
                      ch = input.read();
                      if( ch != ' ' && ch != 9 )
                      {
                        valueBuffer.write( ch );
                      }
                      continue;
                    }
                  }
                  // A plain line end closes the value.
                  break idEnd;
                default :
                  valueBuffer.write( ch );
              }
            }
            valueBytes = valueBuffer.toByteArray();
          }
          if( valueBytes != null && ( commandParameters.containsKey( "quoted-printable" )
                                      || "quoted-printable".equalsIgnoreCase( commandParameters.get( "encoding" ) ) ) )
          {
            // Decoding turns "=C3=A4" into bytes C3 A4, which the UTF-8 default then reads as "ä".
            InputStream inputStream = MimeUtility.decode( new ByteArrayInputStream( valueBytes ), "quoted-printable" );
            valueBytes = IOFunctions.readBytes( inputStream );
          }
          String value = new String( valueBytes, charSet );
          // Structured values are split on ';', empty parts dropped and the rest joined with ", ".
          // So "ADR:;;Main St 1;Town;;12345" becomes "Main St 1, Town, 12345". Photo and URL
          // values are kept unchanged.
          if( !StringFunctions.isEmpty( value ) && !"photo".equals( command ) && !"x-ms-cardpicture".equals( command )
              && !"url".equals( command ) )
          {
            value = Arrays.asList( value.split( ";" ) ).stream().filter( p -> !StringFunctions.isEmpty( p ) )
                          .collect( Collectors.joining( ", " ) );
          }

          // handle line
          idParse: {
            // Every line before BEGIN:VCARD is ignored; continue moves on to the next line of the
            // outer loop.
            if( !vCardStarted )
            {
              // search begin
              if( "begin".equals( command ) && "vcard".equalsIgnoreCase( value ) )
              {
                vCardStarted = true;
              }
              continue;
            }

            // vcard data
            if( "end".equals( command ) && "vcard".equalsIgnoreCase( value ) )
            {
              // END:VCARD stops the whole loop, so any later cards in the file are not read.
              vCardStarted = false;
              streamEnded = true;
              break idParse;
            }

            // The type is set only when the parameter name itself is one of these, as in
            // "TEL;CELL:", and a "TYPE=CELL" parameter leaves it empty. Later checks win, so
            // "TEL;WORK;FAX" gives "fax".
            String valueType = "";
            if( commandParameters.containsKey( "work" ) )
            {
              valueType = "work";
            }
            if( commandParameters.containsKey( "cell" ) )
            {
              valueType = "mobile";
            }
            if( commandParameters.containsKey( "fax" ) )
            {
              valueType = "fax";
            }
            if( commandParameters.containsKey( "home" ) )
            {
              valueType = "home";
            }
            if( commandParameters.containsKey( "pager" ) )
            {
              valueType = "pager";
            }

            // For fn, title and org, the last non-empty occurrence wins.
            if( "fn".equals( command ) && !StringFunctions.isEmpty( value ) )
            {
              vcard.fullname = value;
              break idParse;
            }

            if( "title".equals( command ) && !StringFunctions.isEmpty( value ) )
            {
              vcard.title = value;
              break idParse;
            }

            if( "org".equals( command ) && !StringFunctions.isEmpty( value ) )
            {
              vcard.organization = value;
              break idParse;
            }

            if( command != null && commandMap.containsKey( command ) && !StringFunctions.isEmpty( value ) )
            {
              if( "url".equals( command ) && !value.toLowerCase().startsWith( "http://" )
                  && !value.toLowerCase().startsWith( "https://" ) )
              {
                value = "http://" + value;
              }
              List<LocalizedKey> list = vcard.properties.get( commandMap.get( command ) );
              if( list == null )
              {
                list = new ArrayList<>();
                vcard.properties.put( commandMap.get( command ), list );
              }
              list.add( new LocalizedKey( valueType, value ) );
              break idParse;
            }

            if( "photo".equals( command ) || "x-ms-cardpicture".equals( command ) )
            {
              // The type defaults to "image/jpg". TYPE=PNG gives "image/png", and a MEDIATYPE
              // parameter replaces both.
              String type = "image/jpg";
              String cmdType = commandParameters.get( "type" );
              if( !StringFunctions.isEmpty( cmdType ) )
              {
                type = "image/" + cmdType.toLowerCase( Locale.ROOT );
              }
              String cmdMediaType = commandParameters.get( "mediatype" );
              if( !StringFunctions.isEmpty( cmdMediaType ) )
              {
                type = cmdMediaType;
              }

              String encoding = commandParameters.get( "encoding" );
              if( "base64".equalsIgnoreCase( encoding ) || "b".equalsIgnoreCase( encoding ) )
              {
                // The data URL prefix and any data on this line are set here. The remaining encoded
                // data is appended from the continuation lines that follow.
                inBase64Data = true;
                vcard.photo = "data:" + type + ";base64," + value.trim();
                break idParse;
              }
              if( !StringFunctions.isEmpty( value ) )
              {
                // A value that is not base64 is stored unchanged as the photo.
                vcard.photo = value;
                break idParse;
              }
            }
          }
        }
        // Without a full name, the method falls through and returns null.
        if( !StringFunctions.isEmpty( vcard.fullname ) )
        {
          return new Json().toJson( vcard );
        }
      }
    }
    catch( Throwable t )
    {
      // Errors are logged, and null is returned below.
      TicketListServerPlugin.LOGGER.error( t );
    }
    return null;
  }

  /**
   * Test the response of this provider to the current attachment.
   *
   * @param mimeType the mime type, can be null
   * @param attachment the attachment row (can be used to check the extension of the file)
   * @return true if this instance want handle the data
   */
  @Override
  public boolean isResponsible( String mimeType, AttachmentRow attachment )
  {
    if( mimeType != null )
    {
      // The match is exact or a prefix followed by ";", so parameters after the type still match.
      if( mimeType.equals( "text/x-vcard" ) || mimeType.startsWith( "text/x-vcard;" ) )
      {
        return true;
      }

      if( mimeType.equals( "text/vcard" ) || mimeType.startsWith( "text/vcard;" ) )
      {
        return true;
      }
    }

    // fallback to file extension
    String fileName = attachment.getFileName();
    if( fileName != null )
    {
      String fileNameLowerCase = fileName.toLowerCase();
      if( fileNameLowerCase.endsWith( ".vcf" ) )
      {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean isJsonSerializedSource()
  {
    // Marks the returned content as JSON instead of a plain source string.
    return true;
  }
}
