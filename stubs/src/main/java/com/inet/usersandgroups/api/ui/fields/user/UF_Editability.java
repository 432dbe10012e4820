// Stand-in for the platform's editability of a user field, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.ui.fields.user;

/**
 * Who may change a user field.
 */
public enum UF_Editability {
    /** every user may change it for its own account */
    USERS_CAN_CHANGE,
    /** only who manages users may change it */
    ONLY_USER_MANAGER_CAN_CHANGE,
    /** nobody may change it */
    READ_ONLY_FOR_ALL
}
