// Stand-in for the platform's browser application module, written from the program's calls; not the maker's code.
package com.inet.remote.gui;

import java.net.URL;

/**
 * A browser application module that the start page lists; plugins register it.
 */
public interface IModule {

    /**
     * @return the module's name
     */
    String getName();

    /**
     * @return the module's path below the server URL, for example "/ticketlist"
     */
    String getPath();

    /**
     * @return the module's description
     */
    String getDescription();

    /**
     * @param size the wanted size in pixels
     * @return the module's icon
     */
    URL getBigIconUrl( int size );
}
