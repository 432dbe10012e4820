// Stand-in for the platform's ad hoc reporting, written from the program's calls; not the maker's code.
package com.inet.adhoc.server.cache.intf;

import java.net.URL;

/**
 * A store of report layouts.
 */
public interface IStore {

    /**
     * @return the root folder
     */
    AdHocFolder getRootFolder();

    /**
     * @return the URL of the root
     */
    URL getRootURL();
}
