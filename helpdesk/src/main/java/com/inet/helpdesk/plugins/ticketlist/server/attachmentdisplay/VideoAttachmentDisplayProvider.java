package com.inet.helpdesk.plugins.ticketlist.server.attachmentdisplay;

import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentFilePathBuilder;
import com.inet.helpdesk.plugins.ticketlist.api.AttachmentDisplayProvider;

/**
 * {@link AttachmentDisplayProvider} for videos.
 */
public class VideoAttachmentDisplayProvider implements AttachmentDisplayProvider
{

  /**
   * @return the known type for this provider
   */
  @Override
  public String getType()
  {
    // The same type is used for the audio formats accepted below.
    return "video";
  }

  /**
   * Return the url to download the data.
   *
   * @param mimeType the mime type, can be null
   * @param attachment the attachment
   * @return url to the data
   */
  @Override
  public String getSourceOrContent( String mimeType, AttachmentRow attachment )
  {
    // create get url
    return AttachmentFilePathBuilder.getRestfulPathForClient( attachment.getAttachmentKey() );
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
      // Only exact MIME types match. A value with parameters, such as "video/mp4; codecs=...",
      // falls through to the extension check.
      if( mimeType.equals( "video/mp4" ) || mimeType.equals( "video/webm" ) || mimeType.equals( "video/ogg" )
          || mimeType.equals( "audio/wav" ) || mimeType.equals( "audio/mpeg" ) || mimeType.equals( "audio/mp3" ) )
      {
        return true;
      }
    }

    // fallback to file extension
    String fileName = attachment.getFileName();
    if( fileName != null )
    {
      String fileNameLowerCase = fileName.toLowerCase();
      // The extension check ignores case. ".ogv" is accepted by extension only, since no matching
      // MIME type is listed.
      if( fileNameLowerCase.endsWith( ".mp4" ) || fileNameLowerCase.endsWith( ".webm" )
          || fileNameLowerCase.endsWith( ".ogg" ) || fileNameLowerCase.endsWith( ".ogv" )
          || fileNameLowerCase.endsWith( ".wav" ) || fileNameLowerCase.endsWith( ".mp3" ) )
      {
        return true;
      }
    }
    return false;
  }
}
