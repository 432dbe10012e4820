// Stand-in for the platform's visibility of a user field, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.UsersAndGroups;

/**
 * Who sees a user field. Known by its name.
 */
public class UF_Visibility {

    /** everyone sees it */
    public static final UF_Visibility VISIBLE_FOR_ALL = new UF_Visibility( "VISIBLE_FOR_ALL" );

    /** only who manages users sees it */
    public static final UF_Visibility VISIBLE_ONLY_FOR_USER_MANAGER = new UF_Visibility( "VISIBLE_ONLY_FOR_USER_MANAGER" ) {

        @Override
        public boolean isVisible() {
            return SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER );
        }
    };

    /** nobody sees it */
    public static final UF_Visibility COMPLETELY_HIDDEN = new UF_Visibility( "COMPLETELY_HIDDEN" ) {

        @Override
        public boolean isVisible() {
            return false;
        }
    };

    private final String name;

    /**
     * @param name the name
     */
    public UF_Visibility( String name ) {
        this.name = name;
    }

    /**
     * @param name a name
     * @return the visibility of the platform with this name
     * @throws IllegalArgumentException if there is none
     */
    public static UF_Visibility valueOf( String name ) {
        for( UF_Visibility visibility : new UF_Visibility[] { VISIBLE_FOR_ALL, VISIBLE_ONLY_FOR_USER_MANAGER, COMPLETELY_HIDDEN } ) {
            if( visibility.name.equals( name ) ) {
                return visibility;
            }
        }
        throw new IllegalArgumentException( "No visibility " + name );
    }

    /**
     * @return the name
     */
    public String name() {
        return name;
    }

    /**
     * @return whether the current user sees the field
     */
    public boolean isVisible() {
        return true;
    }

    /**
     * @return the label to show
     */
    public String getLabel() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
