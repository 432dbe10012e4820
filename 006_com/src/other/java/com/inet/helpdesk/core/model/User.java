package com.inet.helpdesk.core.model;

/**
 * Represents a user.
 * <p/>
 */
public interface User
{

    /**
     * Flag specifies whether the user is allowed to make any settings after (Customize...)
     */
    public static final int PERMISSIONS_OPTIONS = 0x00000001;
    /**
     * Flag whether the user is allowed to release and have knowledge models.
     */
    public static final int PERMISSIONS_KNOWLEDGEBASE = 0x00000002;
    /**
     * Flag whether the user is allowed to edit and save knowledge models.
     */
    public static final int PERMISSIONS_KNOWLEDGEBASE_EDIT = 0x00000040;
    /**
     * Flag, if the user may use DevicesModel.
     */
    public static final int PERMISSIONS_DEVICES = 0x00000004;
    /**
     * Flag to check if you can access the Administration Console (Example: New User, Edit Users etc.)
     */
    public static final int PERMISSIONS_USERMANAGER = 0x00000008;
    /**
     * Flag to check if you can access the reports.
     */
    public static final int PERMISSIONS_REPORTS = 0x00000010;
    /**
     * Flag whether the user TextBlocksVerand view and so on.
     */
    public static final int PERMISSIONS_TEXTBAUSTEINE = 0x00000080;
    /**
     * Readonly Access for users who are not on their inventory are authorized.
     */
    public static final int PERMISSIONS_BESTAND_NUR_LESEN = 0x00000100;
    /**
     * Flag, if the user right for non-processing of resources from other users hat
     */
    @Deprecated
    public static final int RECHT_DISP_NO_BEARB = 0x0200;
    /**
     * Flag for the reading of resources which were bought and free of other user groups.
     */
    @Deprecated
    public static final int RECHT_DISP_NO_LESEN = 0x0400;
    /**
     * Flag whether the user is allowed to define new master tickets.
     */
    public static final int PERMISSIONS_ITIL_DEFINITION = 0x00000800;
    /**
     * Flag whether the user protected master tickets can move.
     */
    public static final int PERMISSIONS_ITIL_PROTECTED = 0x00001000;
    /**
     * Flag whether the user as a "special user" is marked. Depending on the mode, individual will be open
     * different restrictions or other functions.
     */
    public static final int PERMISSIONS_SPEZIAL_USER = 0x00002000;
    /**
     * Flag which determines whether a user can set a child > parent relationships himself.
     */
    public static final int PERMISSIONS_ITIL_LINKING = 0x00004000;
    /**
     * Flag which specifies whether the user > parent when creating / merging himself can set as a link free.
     */
    public static final int PERMISSIONS_FREE_LINKING = 0x00008000;
    /**
     * Flag specifies whether each life cycle back a special permission, in addition to the access shortcut, which specifies which life cycles
     * in the respective status, authorized the user may change.
     */
    public static final int PERMISSIONS_RESTRICTED_ACTIONACCESS = 0x00010000;
    /**
     * Flag specifies whether the user is allowed to access the Knowledge of all resources. The "knowledge" is, as far as
     * may relate to buy things to the assigned nodes etc
     */
    public static final int PERMISSIONS_WISSEN_ALLEORTE = 0x00020000;
    /**
     * Flag whether the user is allowed to create VorlagenModels, unloading, editing, storing etc.
     */
    public static final int PERMISSIONS_VORLAGEN = 0x00040000;
    /**
     * Flag to check if the user is allowed to read TicketNumbers.
     */
    public static final int PERMISSIONS_TICKET_READ = 0x00080000;
    /**
     * Flag to check if the user is allowed to write TicketNumbers.
     */
    public static final int PERMISSIONS_TICKET_WRITE = 0x00100000;

    /**
     * Returns the login name of the user.
     *
     * @return Login name
     */
    public String getUsername();

    /**
     * Returns the customer of the user.
     *
     * @return Customer
     */
    public Customer getCustomer();

    /**
     * Returns the last name of the user.
     *
     * @return Last name
     */
    public String getSurname();

    /**
     * Returns the first name of the user.
     *
     * @return First name
     */
    public String getFirstname();

    /**
     * Returns the user ID (UserID / OID) of the user.
     *
     * @return user id
     */
    public int getUsrId();

    /**
     * Returns the user group of the currently logged in user
     *
     * @return user group
     */
    public UserGroup getUsergroup();

    /**
     * Returns the email address of the currently logged in user
     *
     * @return email address
     */
    public String getEmail();

    /**
     * Returns the language key of the user
     *
     * @return language key
     */
    public String getLanguageKey();

}
