// Stand-in for the platform's permission check of report URLs, written from the program's calls; not the maker's code.
package com.inet.permissions.url;

import java.net.URL;

/**
 * Decides for the URLs of a plugin whether the current user may run them; plugins register it.
 */
public interface PluginPermissionChecker {

    /**
     * @param url the URL of a report or file
     * @return whether the current user may run it
     */
    boolean checkExecutePermission( URL url );

    /**
     * @param url a URL
     * @return whether this checker is responsible for it
     */
    boolean checkReportLocation( URL url );
}
