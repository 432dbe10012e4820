package com.inet.helpdesk.core.utils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

/**
 * Some session utils
 */
public class SessionUtils {


    /**
     * Get the Hascode of the Session of the user to identify this requests as a user
     *
     * @param request the current request with an active session
     * @return a created integer hashcode based on the session
     */
    public static int getIntSessionID(final HttpServletRequest request) {
        // getSession() creates a session if none exists. Different session ids can share the same
        // int hash.
        HttpSession session = request.getSession();
        return session.getId().hashCode();
    }
}
