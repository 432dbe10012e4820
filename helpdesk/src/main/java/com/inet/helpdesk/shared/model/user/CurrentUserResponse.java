package com.inet.helpdesk.shared.model.user;

import com.inet.annotations.JsonData;
import java.util.Date;
import java.util.Set;

/**
 * The user of a client session with its permissions and its stored view properties.
 */
@JsonData
public class CurrentUserResponse {

    private User user;

    private int permissions;

    private boolean dispatcher;

    private Set<Integer> allowedActions;

    private byte[] properties;

    private Date lastModified;

    /**
     * @return the user
     */
    public User getUser() {
        return user;
    }

    /**
     * @param user the user
     */
    public void setUser( User user ) {
        this.user = user;
    }

    /**
     * @return the permissions of the user, a bit mask
     */
    public int getPermissions() {
        return permissions;
    }

    /**
     * @param permissions the permissions of the user, a bit mask
     */
    public void setPermissions( int permissions ) {
        this.permissions = permissions;
    }

    /**
     * @return whether the user is a dispatcher
     */
    public boolean isDispatcher() {
        return dispatcher;
    }

    /**
     * @param dispatcher whether the user is a dispatcher
     */
    public void setDispatcher( boolean dispatcher ) {
        this.dispatcher = dispatcher;
    }

    /**
     * @return the ids of the actions that the user may apply
     */
    public Set<Integer> getAllowedActions() {
        return allowedActions;
    }

    /**
     * @param allowedActions the ids of the actions that the user may apply
     */
    public void setAllowedActions( Set<Integer> allowedActions ) {
        this.allowedActions = allowedActions;
    }

    /**
     * @return the stored view properties of the user, encoded, or null
     */
    public byte[] getProperties() {
        return properties;
    }

    /**
     * @param properties the stored view properties of the user, encoded, or null
     */
    public void setProperties( byte[] properties ) {
        this.properties = properties;
    }

    /**
     * @return the time of the last change of the view properties, or null
     */
    public Date getLastModified() {
        return lastModified;
    }

    /**
     * @param lastModified the time of the last change of the view properties, or null
     */
    public void setLastModified( Date lastModified ) {
        this.lastModified = lastModified;
    }
}
