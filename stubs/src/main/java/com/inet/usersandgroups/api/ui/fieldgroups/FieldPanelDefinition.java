// Stand-in for the platform's panel of fields of a user or group, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.ui.fieldgroups;

import com.inet.usersandgroups.api.ui.Type;

/**
 * A panel of fields that the users and groups manager shows for users of an account type or groups of a group type;
 * plugins register it.
 */
public abstract class FieldPanelDefinition {

    /** no permission is needed */
    public static final int PERMISSION_NONE = 0;

    /** the permission to manage users and groups is needed */
    public static final int PERMISSION_USERS_AND_GROUPS_MANAGER = 2;

    /** the administration permission of users and groups is needed */
    public static final int PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN = 3;

    private final Type type;

    private final String typeKey;

    private final String panelKey;

    private final int priority;

    /**
     * @param type user or group
     * @param typeKey the account type or group type name
     * @param panelKey the key of the panel
     * @param priority the order among the panels
     */
    protected FieldPanelDefinition( Type type, String typeKey, String panelKey, int priority ) {
        this.type = type;
        this.typeKey = typeKey;
        this.panelKey = panelKey;
        this.priority = priority;
    }

    /**
     * @return user or group
     */
    public Type getType() {
        return type;
    }

    /**
     * @return the order among the panels
     */
    public int getPriority() {
        return priority;
    }

    /**
     * @return the name to show
     */
    public abstract String getDisplayName();

    /**
     * @return the text shown if the panel has no values
     */
    public String getEmptyHint() {
        return "";
    }

    /**
     * @return the key of the help page, or null
     */
    public String getHelpKey() {
        return null;
    }

    /**
     * @return whether the panel is shown
     */
    public boolean isAvailable() {
        return true;
    }

    /**
     * @param showingOwnUserData whether the user sees its own data
     * @return the permission level needed to see the panel
     */
    public int getRequiredPermissionForViewing( boolean showingOwnUserData ) {
        return showingOwnUserData ? PERMISSION_NONE : PERMISSION_USERS_AND_GROUPS_MANAGER;
    }

    /**
     * @param showingOwnUserData whether the user sees its own data
     * @return the permission level needed to edit the panel
     */
    public int getRequiredPermissionForEditing( boolean showingOwnUserData ) {
        return showingOwnUserData ? PERMISSION_NONE : PERMISSION_USERS_AND_GROUPS_MANAGER;
    }
}
