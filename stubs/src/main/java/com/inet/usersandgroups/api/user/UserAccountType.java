// Stand-in for the platform's account types, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.user;

/**
 * The kinds of user accounts.
 */
public enum UserAccountType {
    /** a normal user */
    Standard,
    /** an administrator; the privileged system account has this type too */
    Administrator,
    /** a guest */
    Guest,
    /** a temporary account, e.g. for an anonymous sender */
    Temp;

    /**
     * @return the name to show
     */
    public String getDisplayName() {
        switch( this ) {
            case Administrator:
                return "Administrator";
            case Guest:
                return "Guest";
            case Temp:
                return "Temporary";
            default:
                return "Standard";
        }
    }
}
