// Stand-in for the platform's mail attachment file, written from the program's calls; not the maker's code.
package com.inet.mail.api;

import java.io.File;

/**
 * A file written from a part of a read mail.
 */
public class AttachedFile {

    /** Marks a mail that Gmail bounced (header "X-Failed-Recipients"); it has no file. */
    public static final AttachedFile GMAIL_RFC_BOUNCE_DUMMY = new AttachedFile();

    private File file;
    private String fileName;
    private String originalFileName;
    private String bufferedContent;
    private String[] location;
    private String[] contentID;
    private boolean deliveryStatusPart;

    private AttachedFile() {
        deliveryStatusPart = true;
    }

    /**
     * @param fileName the file name
     */
    public AttachedFile( String fileName ) {
        this.fileName = fileName;
    }

    /**
     * Renames; the old name is kept as the original name.
     * @param name the new file name
     */
    public void setFileName( String name ) {
        originalFileName = fileName;
        fileName = name;
    }

    /**
     * @return the file name
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * @return the name before the last rename, or null
     */
    public String getOriginalFileName() {
        return originalFileName;
    }

    /**
     * @return the content kept in memory, or null
     */
    public String getBufferedContent() {
        return bufferedContent;
    }

    /**
     * @param bufferedContent the content kept in memory
     */
    public void setBufferedContent( String bufferedContent ) {
        this.bufferedContent = bufferedContent;
    }

    /**
     * @param file the file on disk
     */
    public void setFile( File file ) {
        this.file = file;
    }

    /**
     * @return the file on disk
     */
    public File getFile() {
        return file;
    }

    /**
     * @return the "Content-Location" headers of the part
     */
    public String[] getLocation() {
        return location;
    }

    /**
     * @param location the "Content-Location" headers of the part
     */
    public void setLocation( String[] location ) {
        this.location = location;
    }

    /**
     * @return the "Content-ID" headers of the part
     */
    public String[] getContentID() {
        return contentID;
    }

    /**
     * @param contentID the "Content-ID" headers of the part
     */
    public void setContentID( String[] contentID ) {
        this.contentID = contentID;
    }

    /**
     * @return whether the part was a delivery status notification
     */
    public boolean isDeliveryStatusPart() {
        return deliveryStatusPart;
    }

    /**
     * @param deliveryStatusPart whether the part was a delivery status notification
     */
    public void setDeliveryStatusPart( boolean deliveryStatusPart ) {
        this.deliveryStatusPart = deliveryStatusPart;
    }

    @Override
    public String toString() {
        return '/' + fileName + '|' + originalFileName + '|' + (file == null ? 0 : file.length());
    }
}
