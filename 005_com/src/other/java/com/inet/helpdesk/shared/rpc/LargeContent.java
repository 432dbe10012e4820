package com.inet.helpdesk.shared.rpc;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.shared.http.upload.AttachmentType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class is a transport container for methods which cannot use the normal RPC
 * transport because the text run in size limits
 */
@JsonData
public class LargeContent {

    /** The bytes for small attachments */
    private transient byte[] memoryContent;

    /**
     * Both content fields are transient, so only name, lastModified and contentType travel in
     * JSON. A deserialized instance has no content until setStreamProvider is called.
     */
    private transient InputStreamProvider streamProvider;

    private String name;
    private long lastModified;

    private AttachmentType contentType;

    @SuppressWarnings("unused")
    private LargeContent() {
        // for deserialization
    }

    /**
     * Create  new LargeContent with byte array content
     *
     * @param memoryContent the bytes to transport
     */
    public LargeContent(byte[] memoryContent) {
        this.memoryContent = memoryContent;
    }

    /**
     * Create a new LargeContent with streamed content
     *
     * @param streamProvider the provider to read the bytes to transport
     */
    public LargeContent(InputStreamProvider streamProvider) {
        this.streamProvider = streamProvider;
    }

    public void setStreamProvider( InputStreamProvider streamProvider ) {
        this.streamProvider = streamProvider;
    }

    public InputStreamProvider getStreamProvider() {
        return streamProvider;
    }

    /**
     * @return the number of bytes in this object
     */
    public long getSize() {
        // A stream provider takes precedence over byte content when both are set, for example
        // after setStreamProvider on a byte-array instance.
        if (streamProvider != null) {
            return streamProvider.getSize();
        }
        if (memoryContent != null) {
            return memoryContent.length;
        }
        // -1 means there is no content at all, as on a freshly deserialized instance.
        return -1;
    }

    /**
     * @return an InputStream of the content of this object. The InputStream must
     * be closed as normal even if this content is in memory.
     * @throws IOException
     */
    public InputStream getContent() throws IOException {
        // Each call with byte content returns a new stream positioned at the start. With a
        // provider, it depends on what getStream returns.
        if (streamProvider != null) {
            return streamProvider.getStream();
        }
        if (memoryContent != null) {
            return new ByteArrayInputStream(memoryContent);
        }
        // name may be null here if it was never set.
        throw new IOException("There is no content in LargeContent object '" + name + "'");
    }

    /**
     * @param name the name of this content in the user readable format without path data
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the name of this content in the user readable format without path data
     */
    public String getName() {
        return name;
    }

    /**
     * @param lastModified set the last modified value in msec. Can be ignored on
     * user side.
     */
    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    /**
     * @return the last modified value in msec.
     */
    public long getLastModified() {
        return lastModified;
    }

    /**
     * Get a list with all LargeContent objects found in data. Only a LargeContent
     * object, a list with more than one LargeContent object or an array with more
     * than one LargeContent object at 1st level of data are supported.
     * @param data the data which has LargeContent objects inside
     * @return a list of all found LargeContent objects (never null)
     */
    public static List<LargeContent> getLargeContent( Object data ) {
        List<LargeContent> parts = new ArrayList<>();
        if (data == null) {
            return parts;
        }
        // Only the top level is searched. A List passed directly as data, or contents nested
        // deeper than one level inside an array, yields an empty result.
        if (data instanceof LargeContent) {
            parts.add((LargeContent)data);
        } else if (data.getClass().isArray()) {
            Object[] ar = (Object[])data;
            for (Object value : ar) {
                if (value instanceof LargeContent) {
                    parts.add((LargeContent)value);
                } else if (value instanceof LargeContent[]) {
                    LargeContent[] contents = (LargeContent[])value;
                    for (LargeContent lc : contents) {
                        parts.add(lc);
                    }
                    //this handles the list of largecontent
                } else if (value instanceof List) {
                    // A List element is taken only when this reflection check on the list's class
                    // passes. Otherwise it is skipped without error.
                    Type[] types = value.getClass().getGenericInterfaces();
                    if (types != null && types.length == 1 && types[0] == LargeContent.class) {
                        List<LargeContent> newLC = (List<LargeContent>)value;
                        for (LargeContent lc : newLC) {
                            parts.add(lc);
                        }
                    }
                }
            }
        }
        return parts;
    }

    public AttachmentType getContentType() {
        if (contentType == null) {
            // Never returns null; an unset type reads as Unknown.
            return AttachmentType.Unknown;
        }
        return contentType;
    }

    public void setContentType(AttachmentType type) {
        this.contentType = type;
    }

    /**
     * This method is used to convert the attachments or inline images array that contains only one type
     * @param attachments The array of attachments that belongs to one type
     * @return an ArrayList of all attachments that belongs to one type
     */
    public static ArrayList<LargeContent> getAttachmentsAsList( LargeContent[] attachments ) {
        ArrayList<LargeContent> arrayList = new ArrayList<>();
        // Copies the references into a new list, so later changes to the list do not affect the
        // array. A null array throws NullPointerException.
        Collections.addAll(arrayList, attachments);
        return arrayList;
    }

    /**
     * An interface to provide a InputStream for a LargeContent
     * object.
     */
    @InternalApi
    public interface InputStreamProvider {

        /**
         * @return the number of bytes in this object
         */
        long getSize();

        /**
         * @return an InputStream of the content of this object. The InputStream must
         * be closed as normal even if this content is in memory.
         */
        InputStream getStream();
    }
}
