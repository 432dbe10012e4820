// Stand-in for the platform's ad hoc reporting API, written from the program's calls; not the maker's code.
package com.inet.report.adhoc.server.api.dataview;

import java.util.Set;

/**
 * Who may use a data view: users and groups (empty sets mean everybody).
 */
public class DataViewAccessList {

    private final Set<?> users;

    private final Set<?> groups;

    /**
     * @param users the ids of the users
     * @param groups the ids of the groups
     */
    public DataViewAccessList( Set<?> users, Set<?> groups ) {
        this.users = users;
        this.groups = groups;
    }
}
