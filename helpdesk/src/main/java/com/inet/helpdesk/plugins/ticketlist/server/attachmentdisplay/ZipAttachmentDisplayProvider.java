/*
 * Lists a zip attachment's entries as a JSON tree without extracting their data.
 * getSourceOrContent finds the stored file and passes its stream to readZipContent. readZipContent
 * walks the entries, builds folder nodes from each entry path and attaches files beneath them.
 * Each level is sorted with folders first, then by name ignoring case. ZipAttachmentEntry is the
 * serialized node type. isResponsible accepts only the MIME type application/zip, with no
 * extension fallback.
 */
package com.inet.helpdesk.plugins.ticketlist.server.attachmentdisplay;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.plugins.attachments.server.AttachmentService;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentFileRow;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.api.AttachmentDisplayProvider;
import com.inet.lib.json.Json;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ServerPluginManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * {@link AttachmentDisplayProvider} for zip file preview.
 */
public class ZipAttachmentDisplayProvider implements AttachmentDisplayProvider
{

  /**
   * A folder node has only a name and children. A file node carries its name, its full entry path,
   * its size and its modification time.
   */
  @JsonData
  public static class ZipAttachmentEntry
  {

    private boolean                   folder;

    private String                    name;

    private String                    path;

    /**
     * Taken from ZipEntry.getSize, which is -1 when the size is unknown while the stream is read.
     */
    private long                      size;

    /**
     * Milliseconds since the epoch from ZipEntry.getTime, or -1 when the entry has none.
     */
    private long                      lastModified;

    private List<ZipAttachmentEntry>  children = new ArrayList<>();

    private ZipAttachmentEntry()
    {
    }

    public ZipAttachmentEntry( String name )
    {
      this.name = name;
      this.folder = true;
    }

    public ZipAttachmentEntry( String name, String path, long size, long lastModified )
    {
      this.name = name;
      this.path = path;
      this.size = size;
      this.lastModified = lastModified;
    }

    /**
     * @return the name
     */
    public String getName()
    {
      return name;
    }

    /**
     * The whole list is re-sorted after each insert: folders first, then names ignoring case.
     * Adding "b.txt", folder "A" and "a.txt" gives [A/, a.txt, b.txt].
     */
    public void addChild( ZipAttachmentEntry child )
    {
      children.add( child );
      children.sort( ( a, b ) -> {
                    if( a.isFolder() )
                    {
                      if( !b.isFolder() )
                      {
                        return -1;
                      }
                    }
                    else if( b.isFolder() )
                    {
                      return 1;
                    }
                    return a.getName().compareToIgnoreCase( b.getName() );
                  } );
    }

    /**
     * @return the children
     */
    public List<ZipAttachmentEntry> getChildren()
    {
      return children;
    }

    /**
     * @return the folder
     */
    public boolean isFolder()
    {
      return folder;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
      // A trailing "/" marks folders, e.g. "docs/".
      return name + ( folder ? "/" : "" );
    }
  }

  /**
   * @return the known type for this provider
   */
  @Override
  public String getType()
  {
    return "zip";
  }

  /**
   * Return the content listing of the zip file as JSON.
   *
   * @param mimeType the mime type, can be null
   * @param attachment the attachment
   * @return the JSON data or null if the zip file could not be read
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
      // readZipContent closes the stream through its try-with-resources. A missing file raises an
      // error that the catch below handles.
      return readZipContent( file.getInputStream() );
    }
    catch( Throwable t )
    {
      // Errors are logged only at debug level, and null is returned.
      TicketListServerPlugin.LOGGER.debug( t );
    }
    return null;
  }

  String readZipContent( InputStream fileStream ) throws IOException
  {
    // CP437 decodes names of entries without the UTF-8 flag; ZipInputStream ignores this charset
    // for entries that set that flag.
    try (ZipInputStream inputStream = new ZipInputStream( fileStream, Charset.forName( "CP437" ) ))
    {
      ZipEntry entry = null;
      List<ZipAttachmentEntry> entries = new ArrayList<>();
      // Folders are keyed by their full path with a trailing slash, e.g. "a/b/", so folders with
      // the same name under different parents stay separate.
      Map<String, ZipAttachmentEntry> parents = new HashMap<>();
      while( ( entry = inputStream.getNextEntry() ) != null )
      {
        // Directory entries are skipped, and folders exist only as parents of files, so empty
        // directories do not appear.
        if( entry.isDirectory() )
        {
          continue;
        }
        ZipAttachmentEntry parent = null;
        String name = entry.getName();
        if( name.contains( "/" ) )
        {
          // "docs/img/logo.png" splits into [docs, img, logo.png]. The loop creates or reuses
          // "docs/" at top level and "docs/img/" under it, and "logo.png" is added to img.
          String[] parts = name.split( "/" );
          // folders are identified by their full path
          StringBuilder folderPath = new StringBuilder();
          for( int i = 0; i < parts.length - 1; i++ )
          {
            String folder = parts[i];
            folderPath.append( folder ).append( '/' );
            // The lambda needs an effectively final copy of the parent from the previous level.
            final ZipAttachmentEntry currentParent = parent;
            parent = parents.computeIfAbsent( folderPath.toString(), k -> {
                                                    ZipAttachmentEntry e = new ZipAttachmentEntry( folder );
                                                    if( currentParent != null )
                                                    {
                                                      currentParent.addChild( e );
                                                    }
                                                    else
                                                    {
                                                      entries.add( e );
                                                    }
                                                    return e;
                                                  } );
          }
          name = parts[parts.length - 1];
        }
        // The display name is the last path part, while path keeps the full entry name.
        ZipAttachmentEntry zipEntryFile = new ZipAttachmentEntry( name, entry.getName(), entry.getSize(),
                                                                  entry.getTime() );
        if( parent != null )
        {
          parent.addChild( zipEntryFile );
        }
        else
        {
          entries.add( zipEntryFile );
        }
      }
      // Nested levels are already sorted by addChild, so only the top level needs sorting here, by
      // the same rule.
      entries.sort( ( a, b ) -> {
                      if( a.isFolder() )
                      {
                        if( !b.isFolder() )
                        {
                          return -1;
                        }
                      }
                      else if( b.isFolder() )
                      {
                        return 1;
                      }
                      return a.getName().compareToIgnoreCase( b.getName() );
                    } );
      return new Json().toJson( entries );
    }
  }

  @Override
  public boolean isJsonSerializedSource()
  {
    return true;
  }

  /**
   * Test the response of this provider to the current attachment.
   *
   * @param mimeType the mime type, can be null
   * @param attachment the attachment row
   * @return true if this instance want handle the data
   */
  @Override
  public boolean isResponsible( String mimeType, AttachmentRow attachment )
  {
    // Only the exact string "application/zip" matches; parameters or other zip types do not.
    return mimeType != null && mimeType.equals( "application/zip" );
  }
}
