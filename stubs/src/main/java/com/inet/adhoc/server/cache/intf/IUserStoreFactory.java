// Stand-in for the platform's ad hoc reporting, written from the program's calls; not the maker's code.
package com.inet.adhoc.server.cache.intf;

/**
 * Gives access to the reports that the users stored.
 */
public interface IUserStoreFactory {

    /**
     * @return the store
     */
    IUserStore getUserStoreAccess();

    /**
     * @return true if the store can be used
     */
    boolean operational();
}
