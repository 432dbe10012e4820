// Stand-in for the platform's dashboard integration, written from the program's calls; not the maker's code.
package com.inet.dashboard.api;

import com.inet.plugin.NamedExtension;

/**
 * A place outside the dashboard application where dashboards can be shown; registered as extension.
 */
public interface DashboardIntegrationKey extends NamedExtension {

    /**
     * @return the display name
     */
    String getDisplayName();

    /**
     * @return the description
     */
    String getDescription();
}
