// Stand-in for the platform's ad hoc reporting, written from the program's calls; not the maker's code.
package com.inet.adhoc.server.cache.impl.permissions;

import com.inet.permissions.Permission;

/**
 * The permissions of the ad hoc reporting.
 */
public final class WebPermissions {

    /** may use the ad hoc reporting */
    public static final Permission MODULE_ADHOC = Permission.valueOfExistingOrCreate( "adhoc" );

    private WebPermissions() {
    }
}
