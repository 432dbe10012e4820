// Stand-in for the platform's ad hoc reporting, written from the program's calls; not the maker's code.
package com.inet.adhoc.server.cache.impl.userstore;

import com.inet.adhoc.base.i18n.ErrorCodes;

/**
 * A failure of the store of the users' reports.
 */
public class UserStoreException extends Exception {

    private static final long serialVersionUID = 1L;

    private final ErrorCodes code;

    /**
     * @param code the error
     * @param cause what failed
     */
    public UserStoreException( ErrorCodes code, Throwable cause ) {
        super( code.name(), cause );
        this.code = code;
    }

    /**
     * @param code the error
     * @param showToUser true if the message is meant for the user
     */
    public UserStoreException( ErrorCodes code, boolean showToUser ) {
        super( code.name() );
        this.code = code;
    }
}
