// Stand-in for the platform's notification, written from the program's calls; not the maker's code.
package com.inet.notification;

import java.io.Serializable;

import com.inet.id.GUID;

/**
 * A message for a user, shown in the web interface and handed to the registered dispatchers.
 */
public class Notification implements Serializable {

    private GUID id = GUID.generateNew();
    private final String title;
    private final String message;
    private final long timestamp = System.currentTimeMillis();
    private boolean critical;
    private String groupingKey;
    private String targetUrl;
    private boolean read;

    /**
     * @param title the title
     * @param message the text
     */
    public Notification( String title, String message ) {
        this.title = title;
        this.message = message;
    }

    /**
     * @return the id
     */
    public GUID getId() {
        return id;
    }

    /**
     * @param id the id; a notification with the same id replaces the older one
     */
    public void setId( GUID id ) {
        this.id = id;
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @return the text
     */
    public String getMessage() {
        return message;
    }

    /**
     * @return the time of creation in milliseconds
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * @return whether it is an error
     */
    public boolean isCritical() {
        return critical;
    }

    /**
     * @param critical whether it is an error
     */
    public void setCritical( boolean critical ) {
        this.critical = critical;
    }

    /**
     * @return the key of the notification group
     */
    public String getGroupingKey() {
        return groupingKey;
    }

    /**
     * @param groupingKey the key of the notification group
     */
    public void setGroupingKey( String groupingKey ) {
        this.groupingKey = groupingKey;
    }

    /**
     * @return the relative URL that the notification opens
     */
    public String getTargetUrl() {
        return targetUrl;
    }

    /**
     * @param targetUrl the relative URL that the notification opens
     */
    public void setTargetUrl( String targetUrl ) {
        this.targetUrl = targetUrl;
    }

    /**
     * @return whether the user has read it
     */
    public boolean isRead() {
        return read;
    }

    /**
     * @param read whether the user has read it
     */
    public void setRead( boolean read ) {
        this.read = read;
    }
}
