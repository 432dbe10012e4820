// Stand-in for the platform's uploaded attachment description, written from the program's calls; not the maker's code.
package com.inet.http.upload;

import com.inet.shared.http.upload.AttachmentType;

/**
 * Describes a file that a client uploaded or may download: its name, time and kind.
 */
public class AttachmentDescription {

    private String name;
    private long lastModified;
    private AttachmentType type;

    /**
     * For JSON.
     */
    public AttachmentDescription() {
    }

    /**
     * @param name the file name
     * @param lastModified the time of the last change
     * @param type the kind of attachment, may be null
     */
    public AttachmentDescription( String name, long lastModified, AttachmentType type ) {
        this.name = name;
        this.lastModified = lastModified;
        this.type = type;
    }

    /**
     * @return the file name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the time of the last change
     */
    public long getLastModified() {
        return lastModified;
    }

    /**
     * @return the kind of attachment, may be null
     */
    public AttachmentType getType() {
        return type;
    }

    /**
     * @return the kind of attachment, may be null
     */
    public AttachmentType getAttachmentType() {
        return type;
    }
}
