package com.inet.helpdesk.servlets.rpc.handler;

import java.util.Locale;

import com.inet.http.servlet.ClientLocale;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Builds the responses of the desktop client's requests for the user of the current request and its language.
 */
public class UserResponseCreator {

    /**
     * Builds a response.
     * @param <T> the type of the response
     */
    @FunctionalInterface
    public interface ResponseFactory<T> {

        /**
         * @param user the user of the current request, or null if nobody is logged in
         * @param locale the language of the client
         * @return the response
         * @throws Exception if the response cannot be built
         */
        T create( UserAccount user, Locale locale ) throws Exception;
    }

    /**
     * @param factory builds the response
     * @param <T> the type of the response
     * @return the response for the user of the current request
     * @throws Exception if the response cannot be built
     */
    public <T> T createWithFactory( ResponseFactory<T> factory ) throws Exception {
        UserAccount user = UserManager.getInstance().getCurrentUserAccount();
        return factory.create( user, ClientLocale.getThreadLocale() );
    }
}
