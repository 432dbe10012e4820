// Stand-in for the platform's older attachment description of the browser applications, written from the program's calls; not the maker's code.
package com.inet.remote.gui.angular;

import com.inet.shared.http.upload.AttachmentType;

/**
 * Describes an uploaded or downloadable file.
 */
public class AttachmentDescription extends com.inet.http.upload.AttachmentDescription {

    /**
     * For JSON.
     */
    public AttachmentDescription() {
    }

    /**
     * @param name the file name
     * @param lastModified the time of the last change
     * @param type the kind of attachment
     */
    public AttachmentDescription( String name, long lastModified, AttachmentType type ) {
        super( name, lastModified, type );
    }
}
