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
 * This class supports the transfer of large content in memory without the risk that the whole content is buffered
 * into an extra byte array. Instead the provider of the content could register a {@link InputStreamProvider}.
 * In that case will the caller use the {@link #getStreamProvider()} instead of the {@link #getContent()}.
 */
@JsonData
public class LargeContent {

    /**
     * Transient like the provider below, so serialization that honours the modifier leaves the
     * content out. Only the name, the modification time and the content type are plain fields.
     */
    private transient byte[] memoryContent;

    private transient InputStreamProvider streamProvider;

    private String name;

    private long lastModified;

    private AttachmentType contentType;

    /**
     * For json
     */
    @SuppressWarnings("unused")
    private LargeContent() {
    }

    /**
     * In memory content
     *
     * @param memoryContent in memory content
     */
    public LargeContent(byte[] memoryContent) {
        this.memoryContent = memoryContent;
    }

    /**
     * Create the LargeContent with a {@link InputStreamProvider} that supply the streams. This will reduce memory
     * consumption because no buffer must be created.
     *
     * @param streamProvider the stream provider
     */
    public LargeContent(InputStreamProvider streamProvider) {
        this.streamProvider = streamProvider;
    }

    /**
     * Add a provider to create streams of the content instead of using memory
     *
     * @param streamProvider the provider this is not allowed to be null
     */
    public void setStreamProvider(InputStreamProvider streamProvider) {
        this.streamProvider = streamProvider;
    }

    /**
     * Returns the stream provider of the content if one is registered.
     *
     * @return the provider for using streams if this is the only way to access the content
     */
    public InputStreamProvider getStreamProvider() {
        return streamProvider;
    }

    /**
     * @return the byte length of the content, -1 if there is no content
     */
    public long getSize() {
        // The provider takes precedence over the in-memory bytes. When both are set, size and
        // content both come from the provider.
        if (streamProvider != null) {
            return streamProvider.getSize();
        }
        // -1 means that no content is set at all; an empty array gives 0 and a 10-byte array gives
        // 10.
        return memoryContent != null ? memoryContent.length : -1;
    }

    /**
     * Get the content of this object.
     *
     * @return the content. Never null
     * @throws IOException if no content exists
     */
    public InputStream getContent() throws IOException {
        if (streamProvider != null) {
            return streamProvider.getStream();
        }
        if (memoryContent != null) {
            return new ByteArrayInputStream(memoryContent);
        }
        // Reached only when neither source is set, for example on an instance built by the JSON
        // constructor. The name in the message may then be "null".
        throw new IOException("There is no content in LargeContent object '" + name + "'");
    }

    /**
     * Set the filename.
     *
     * @param name the name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Set the modification date. This date is relevant if the content is based on a file.
     *
     * @param lastModified the modification time as millis
     */
    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    /**
     * Returns the filename.
     *
     * @return the filename
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the last modification date. This date is relevant if the content is based on a file.
     *
     * @return The modified time as millis, 0 if it was not set
     */
    public long getLastModified() {
        return lastModified;
    }

    /**
     * Returns the list of {@link LargeContent} out of the object. The object itself and the elements of an array
     * are checked.
     *
     * @param obj the object to inspect
     * @return a list of {@link LargeContent} found in this object. Is never null.
     */
    public static List<LargeContent> getLargeContent(Object obj) {
        // A new list is returned on every call, so callers may change it.
        List<LargeContent> parts = new ArrayList<>();
        if (obj == null) {
            return parts;
        }

        // Only one level is searched: the object itself, or the direct elements of an array,
        // nested LargeContent arrays and lists. Other objects are ignored.
        if (obj instanceof LargeContent) {
            parts.add((LargeContent)obj);
        } else if (obj instanceof Object[]) {
            Object[] ar = (Object[])obj;
            for (Object o : ar) {
                if (o instanceof LargeContent) {
                    parts.add((LargeContent)o);
                } else if (o instanceof LargeContent[]) {
                    for (LargeContent lc : (LargeContent[])o) {
                        parts.add(lc);
                    }
                } else if (o instanceof List) {
                    for (Object item : (List<?>)o) {
                        if (item instanceof LargeContent) {
                            parts.add((LargeContent)item);
                        }
                    }
                }
            }
        }

        return parts;
    }

    /**
     * Returns the {@link AttachmentType} for the {@link LargeContent}. Cannot be null.
     *
     * @return the {@link AttachmentType}
     */
    public AttachmentType getContentType() {
        // A missing type falls back to Unknown, so callers need no null check.
        return contentType == null ? AttachmentType.Unknown : contentType;
    }

    /**
     * Sets the {@link AttachmentType} to the {@link LargeContent} object
     *
     * @param contentType the type
     */
    public void setContentType(AttachmentType contentType) {
        this.contentType = contentType;
    }

    /**
     * returns the content as a new list
     * @param content of the field
     * @return list of {@link LargeContent}
     */
    public static ArrayList<LargeContent> getAttachmentsAsList(LargeContent[] content) {
        ArrayList<LargeContent> arrayList = new ArrayList<>();
        // A null array throws NullPointerException here. Null elements are copied into the list as
        // they are.
        Collections.addAll(arrayList,content);
        return arrayList;
    }

    /**
     * A provider for input streams
     *
     */
    @InternalApi
    public interface InputStreamProvider {

        /**
         * returns the size from the content
         *
         * @return the byte size
         */
        public long getSize();

        /**
         * Creates an input stream
         *
         * @return the correct stream
         */
        public InputStream getStream();
    }

}
