package com.inet.helpdesk.plugins.inventory.server.taskplanner;

import com.inet.helpdesk.plugins.attachments.server.AttachmentService;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetView;
import com.inet.helpdesk.shared.rpc.LargeContent;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.http.upload.AttachmentType;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores data as an attachment of an asset.
 */
public class AssetAttachmentWriter
{

  /**
   * Write the supplied data as a normal attachment of the asset.
   *
   * @param asset      target asset
   * @param name       attachment name
   * @param timestamp  attachment time stamp
   * @param content    attachment data
   * @throws IOException if the attachment cannot be copied or stored
   */
  public void write( AssetView asset, String name, long timestamp, InputStream content ) throws IOException
  {
    // Content is buffered in a temp file so its size is known up front and LargeContent can reopen
    // it as often as it needs.
    Path file = Files.createTempFile( "taskplanner-asset-", ".attachment" );
    // getStream may be called more than once, so every stream handed out is tracked and closed
    // after the update.
    List<InputStream> openStreams = new ArrayList<>();
    try
    {
      // REPLACE_EXISTING is required because createTempFile already created the empty file;
      // without it Files.copy fails with FileAlreadyExistsException.
      Files.copy( content, file, StandardCopyOption.REPLACE_EXISTING );
      long length = Files.size( file );
      LargeContent largeContent = new LargeContent( new LargeContent.InputStreamProvider()
      {
        @Override
        public long getSize()
        {
          return length;
        }

        @Override
        public InputStream getStream()
        {
          try
          {
            InputStream in = Files.newInputStream( file );
            openStreams.add( in );
            return in;
          }
          catch( IOException e )
          {
            // getStream cannot throw checked exceptions, so the IOException is wrapped.
            throw new UncheckedIOException( e );
          }
        }
      } );
      largeContent.setName( name );
      largeContent.setLastModified( timestamp );
      largeContent.setContentType( AttachmentType.Attachment );
      getService().updateAttachment( AttachmentOwnerType.DeviceAttachment, asset.getIntID(), -1, largeContent );
    }
    finally
    {
      // The nested finally ensures the temp file is deleted even if closing a stream throws a
      // runtime exception.
      try
      {
        for( InputStream stream : openStreams )
        {
          try
          {
            stream.close();
          }
          catch( IOException ignore )
          {
            // Close failures are ignored so the temporary file is still deleted.
          }
        }
      }
      finally
      {
        Files.deleteIfExists( file );
      }
    }
  }

  /**
   * The service is looked up on every call. Subclasses may override this to supply another
   * instance.
   */
  protected AttachmentService getService()
  {
    return ServerPluginManager.getInstance().getSingleInstance( AttachmentService.class );
  }

}
