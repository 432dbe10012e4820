// Stand-in for the platform's maintenance extension, written from the program's calls; not the maker's code.
package com.inet.maintenance.api;

/**
 * A page that a plugin adds to the maintenance application.
 */
public interface MaintenanceExtension {

    /**
     * @return the id of the page
     */
    String getId();

    /**
     * @return the name of the page
     */
    String getName();

    /**
     * @return the key of the help page
     */
    String getHelpKey();

    /**
     * @return the HTML of the page
     */
    String getHtmlPage();
}
