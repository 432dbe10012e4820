package com.inet.helpdesk.shared.model.user;

import javax.annotation.Nonnull;

import com.inet.helpdesk.shared.model.Field;

/**
 * Read access to the values of a user.
 */
public interface UserReadOnly {

    /**
     * @return the name that is shown for the user
     */
    @Nonnull
    String getDisplayName();

    /**
     * @return the login name of the user
     */
    @Nonnull
    String getUserName();

    /**
     * @return the id of the user
     */
    int getUserID();

    /**
     * @param f a field of the user
     * @param dataClass the class of its value
     * @param <T> the type of the value
     * @return the value, or null
     */
    <T> T getValue( Field f, Class<T> dataClass );
}
