package com.inet.helpdesk.core.utils;

import java.io.File;

/**
 * File attached to a ticket entry
 *
 */
public class AttachedFile {
    private File          attFile;

    private String        fileName;

    /**
     * Stays null until setFileName is called.
     */
    private String        originalFileName = null;

    private String        bufferedContent;

    /**
     * Both arrays are stored and returned by reference, not copied.
     */
    private String[]      location;
    private String[]      contentID;

    /**
     * Flag to determine whether this "file" is part of the delivery status of a mail.<br/>
     * This part needs not to be parsed for the mail body text handling.
     */
    private boolean       deliveryStatusPart = false;

    /**
     * Dummy attached file for gmail's handling of bounce messages. <br/>
     * It marks entries which are the result of such a bounce message.
     */
    public static final AttachedFile GMAIL_RFC_BOUNCE_DUMMY = new AttachedFile();

    /**
     * Used only for GMAIL_RFC_BOUNCE_DUMMY, so the dummy has no file name and no file.
     */
    private AttachedFile() {
    	super();
        deliveryStatusPart = true; // we don't need to parse this part any longer.
    }

    /**
     * in the contructor the filename must be set
     *
     * @param fileName name of the file
     */
    public AttachedFile( String fileName ) {
        this.fileName = fileName;
    }

    /**
     * Set FileName
     *
     * @param name file name
     */
    public void setFileName( String name ) {
        // Keeps only the name from before the latest rename; each call overwrites it, e.g. "a" →
        // "b" → "c" leaves "b" as original.
        originalFileName = fileName;
        fileName = name;
    }

    /**
     * Get inbound message saved in buffer
     *
     * @return inbound message
     */
    public String getBufferedContent() {
        return bufferedContent;
    }

    /**
     * Set inbound message in buffer
     *
     * @param bufferedContent inbound message
     */
    public void setBufferedContent( String bufferedContent ) {
        this.bufferedContent = bufferedContent;
    }

    /**
     * get the original file name
     *
     * @return the file name
     */
    public String getOriginalFileName() {
        return originalFileName;
    }

    /**
     * get the file name
     *
     * @return the file name
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * set the file
     *
     * @param file the file object
     */
    public void setFile( File file ) {
        attFile = file;
    }

    /**
     * get the file object
     *
     * @return the File object
     */
    public File getFile() {
        return attFile;
    }

    /**
     * @return location of file
     */
    public String[] getLocation() {
        return location;
    }

    /**
     * @param location attached file
     */
    // sets the location of the inline attached image
    public void setLocation( String[] location ) {
        this.location = location;
    }

    /**
     * @return ContentID
     */
    public String[] getContentID() {
        return contentID;
    }

    /**
     * @param contentID external attached file
     */
    // set the contentID of the inline attached image
    public void setContentID( String[] contentID ) {
        this.contentID = contentID;
    }

    /**
     * return a string representation of the object built from the file name,
     * the original file name and the size of the file.
     */
    @Override
    public String toString() {
        // Requires setFile to have been called. Example: "/a.pdf|null|1024" for a never renamed
        // 1024-byte file.
        return '/' + fileName + '|' + originalFileName + '|' + String.valueOf( attFile.length() );
    }

    /**
     * @return {@link #deliveryStatusPart}
     */
    public boolean isDeliveryStatusPart() {
        return deliveryStatusPart;
    }

    /**
     * @param deliveryStatusPart {@link #deliveryStatusPart}
     */
    public void setDeliveryStatusPart(boolean deliveryStatusPart) {
        this.deliveryStatusPart = deliveryStatusPart;
    }
}
