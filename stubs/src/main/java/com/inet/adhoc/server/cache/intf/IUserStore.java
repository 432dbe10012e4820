// Stand-in for the platform's ad hoc reporting, written from the program's calls; not the maker's code.
package com.inet.adhoc.server.cache.intf;

import java.util.List;

import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.server.cache.impl.userstore.UserStoreException;

/**
 * The reports that the users stored.
 */
public interface IUserStore {

    /**
     * @param name the name
     * @param path the layout
     * @param pages the pages of the wizard
     * @return the stored report
     * @throws UserStoreException if it can't be stored
     */
    IUserStoredSettings add( String name, String path, List<Page> pages ) throws UserStoreException;

    /**
     * @param entry a stored report
     */
    void remove( IUserStoredSettings entry );

    /**
     * @return the stored reports
     */
    List<? extends IUserStoredSettings> getStoredFiles();
}
