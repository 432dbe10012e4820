package com.inet.helpdesk.shared.rpc;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.shared.http.upload.AttachmentType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * LargeContent represents the content of a large file. For instance, once can use this data type to transport 
 * a attachment of one ticket. 
 *
 */
@JsonData
public class LargeContent {

  /**
   * getContent calls getStream once per call and hands the result straight back, so closing the
   * stream is left to the caller.
   */
  @InternalApi
  public static interface InputStreamProvider {

    /**
     * @return a input stream of the provided content
     */
    public InputStream getStream();

    /**
     * @return the size of the content or -1
     */
    public long getSize();
  }

  /**
   * Used to determine the type of the content, e.g. to flag embedded images apart from attachments.
   */
  public static enum LargeContentType {
    EmbeddedImage,
    Attachment,
    Signature,
    Unknown
  }

  private String name;

  private long lastModified;

  private AttachmentType contentType;

  /**
   * transient keeps both content sources out of Java serialization. An instance built by the
   * private constructor has neither source, so getSize gives -1 and getContent throws until a
   * source is set.
   */
  private transient byte[] memoryContent;

  private transient LargeContent.InputStreamProvider streamProvider;

  /**
   * This ctor is used for JSON deserialization. The fields are set afterwards. 
   */
  private LargeContent() {

  }

  /**
   * Creates a new LargeContent object with the given content (stored in memory) as
   * data source.
   * @param memoryContent {@link LargeContent#memoryContent}
   */
  public LargeContent( byte[] memoryContent ) {
    this.memoryContent = memoryContent;
  }

  /**
   * Creates a new LargeContent object with the given source for its content.
   * @param streamProvider {@link LargeContent.InputStreamProvider}
   */
  public LargeContent( LargeContent.InputStreamProvider streamProvider ) {
    // Only the provider is set here; memoryContent stays null.
    this.streamProvider = streamProvider;
  }

  /**
   * Sets the InputStreamProvider of this LargeContent object to the provided value.
   * @param streamProvider {@link LargeContent.InputStreamProvider}
   */
  public void setStreamProvider( LargeContent.InputStreamProvider streamProvider ) {
    this.streamProvider = streamProvider;
  }

  /**
   * Returns the InputStreamProvider of this LargeContent object.
   * @return {@link LargeContent.InputStreamProvider}
   */
  public LargeContent.InputStreamProvider getStreamProvider() {
    return this.streamProvider;
  }

  /**
   * Getter for the total size of the content of this object.
   * @return The size or -1 if there is no content. 
   */
  public long getSize() {
    // The stream provider takes precedence when both sources are present. Its size may itself be
    // -1.
    if( streamProvider != null ) {
      return streamProvider.getSize();
    } else if( memoryContent != null ) {
      return memoryContent.length;
    }
    return -1;
  }

  /**
   * Returns the content of this object as InputStream. 
   * @return The content as stream. 
   * @throws IOException If there is no content.
   */
  public InputStream getContent() throws IOException {
    if( streamProvider != null ) {
      return streamProvider.getStream();
    } else if( memoryContent != null ) {
      // Each call returns a new stream starting at the first byte, so in-memory content can be
      // read any number of times.
      return new ByteArrayInputStream( memoryContent );
    } else {
      // name may be null here, in which case the message contains the text 'null'.
      throw new IOException( "There is no content in LargeContent object '" + name + "'" );
    }
  }

  /**
   * Sets the name of this LargeContent object to the provided value.
   * @param name Name to set.
   */
  public void setName( String name ) {
    this.name = name;
  }

  /**
   * Returns the name of this LargeContent object.
   * @return {@link LargeContent#name}
   */
  public String getName() {
    return name;
  }

  /**
   * Sets the lastModified field, specifying a timestamp in ms, since the file was most recently modified.
   * @param lastModified most recently modified.
   */
  public void setLastModified( long lastModified ) {
    this.lastModified = lastModified;
  }

  /**
   * See {@link LargeContent#setLastModified(long)}.
   * @return {@link LargeContent#lastModified}
   */
  public long getLastModified() {
    return this.lastModified;
  }

  /**
   * This function collectes all LargeContent fields from a single LargeContent object, or from an array of objects.
   * @param data object.
   * @return list of all LargeContent fields in the object. 
   */
  public static List<LargeContent> getLargeContent( Object data ) {
    // The result is never null. A null argument, or an object that is neither a LargeContent nor
    // an array, gives an empty list.
    List<LargeContent> parts = new ArrayList<LargeContent>();
    if( data != null ) {
      if( data instanceof LargeContent ) {
        parts.add( (LargeContent)data );
      } else if( data instanceof Object[] ) {
        Object[] ar = (Object[])data;
        for( Object element : ar ) {
          if( element instanceof LargeContent ) {
            parts.add( (LargeContent)element );
          } else if( element instanceof LargeContent[] ) {
            // Nested LargeContent arrays are flattened only one level deep, and null entries in
            // them are added as null.
            for( LargeContent content : (LargeContent[])element ) {
              parts.add( content );
            }
          } else if( element instanceof List ) {
            for( Object content : (List<?>)element ) {
              if( content instanceof LargeContent ) {
                parts.add( (LargeContent)content );
              }
            }
          }
        }
      }
    }
    return parts;
  }

  /**
   * Returns the contentType field of this LargeContent object, or {@link AttachmentType#Unknown}
   * if it was not set before.
   * @return {@link LargeContent#contentType}
   */
  public AttachmentType getContentType() {
    // An unset type maps to Unknown, so this getter never returns null even though the setter
    // accepts null.
    if( contentType == null ) {
      return AttachmentType.Unknown;
    } else {
      return contentType;
    }
  }
  
  /**
   * Sets the contentType field of this LargeContent object to the provided type.
   * @param contentType type of the data stored in this object.
   */
  public void setContentType( AttachmentType contentType ) {
    this.contentType = contentType;
  }

  /**
   * Sets the content type from the older type of the same name.
   * @param contentType type of the data stored in this object.
   */
  public void setContentType( LargeContentType contentType ) {
    this.contentType = contentType == null ? null : AttachmentType.valueOf( contentType.name() );
  }

  /**
   * Converts the array of LargeContent to an ArrayList.
   * @param attachments objects to convert. 
   * @return new ArrayList.
   */
  public static ArrayList<LargeContent> getAttachmentsAsList( LargeContent[] attachments ) {
    ArrayList<LargeContent> arrayList = new ArrayList<LargeContent>();
    // attachments must not be null, or addAll throws NullPointerException. Null entries are kept
    // in the list.
    Collections.addAll( arrayList, attachments );
    return arrayList;
  }

}
