package com.inet.helpdesk.plugins.dataimport.server.data;

import com.inet.annotations.JsonData;

/**
 * Basic information of a user-import, send to client to be able to fill all
 * required elements.
 */
@JsonData
public class UserImportEntry extends DataImportEntry
{

    /**
     * All permission and option flags default to false, so a configuration that never sets them
     * grants no restore, create or supporter-delete permission.
     */
    private boolean restorePermission;

    private boolean createPermission;

    private boolean deleteSupporterPermission;

    private String ldapUserSearch;

    /**
     * Two fields share the name ldapUserSearch: the String filter and this boolean flag.
     * setLdapUserSearch is overloaded, so an argument of type String sets the filter and a boolean
     * sets this flag.
     */
    private boolean isLdapUserSearch;

    /**
     * The getter is useHideFromAddresslists and the setter is setHideFromAddresslists. Tools that
     * pair is/get with set do not treat them as one property, but Gson reads the field itself.
     */
    private boolean useHideFromAddresslists;

    private String supervisorColumn;

    /**
     * False unless set, so pictures are imported only when explicitly enabled.
     */
    private boolean pictureImport;

    /**
     * Internal JSON constructor.
     */
    public UserImportEntry()
    {
        // for json
    }

    /**
     * Constructor to set up a new configuration, used together with setter.
     *
     * @param name the name of the import
     */
    public UserImportEntry( String name )
    {
        // Fixing the type to USER makes compareTo sort this entry before device imports and makes
        // setId(null) prefix the id with "USER.".
        super( DataImportEntry.TYPE.USER, name );
    }

    /**
     * @return permission to restore previously deleted users
     */
    public boolean isRestorePermission()
    {
        return restorePermission;
    }

    /**
     * @param restorePermission permission to restore previously deleted users
     */
    public void setRestorePermission( boolean restorePermission )
    {
        this.restorePermission = restorePermission;
    }

    /**
     * @return whether the permission to create non-existent entries has been granted
     */
    public boolean isCreatePermission()
    {
        return createPermission;
    }

    /**
     * @param createPermission whether the permission to create non-existent entries has been granted
     */
    public void setCreatePermission( boolean createPermission )
    {
        this.createPermission = createPermission;
    }

    /**
     * @return whether the permission to delete this import as supporter has been granted
     */
    public boolean isDeleteSupporterPermission()
    {
        return deleteSupporterPermission;
    }

    /**
     * @param deleteSupporterPermission whether the permission to delete this import as supporter has been granted
     */
    public void setDeleteSupporterPermission( boolean deleteSupporterPermission )
    {
        this.deleteSupporterPermission = deleteSupporterPermission;
    }

    /**
     * @return the ldap user filter
     */
    public String getLdapUserSearch()
    {
        return ldapUserSearch;
    }

    /**
     * @param ldapUserSearch the ldap user filter
     */
    public void setLdapUserSearch( String ldapUserSearch )
    {
        this.ldapUserSearch = ldapUserSearch;
    }

    /**
     * @return whether user import should respect the hideFromAddresslists option
     */
    public boolean useHideFromAddresslists()
    {
        return useHideFromAddresslists;
    }

    /**
     * @param useHideFromAddresslists whether user import should respect the hideFromAddresslists option
     */
    public void setHideFromAddresslists( boolean useHideFromAddresslists )
    {
        this.useHideFromAddresslists = useHideFromAddresslists;
    }

    /**
     * @return whether user import should use search entry from user management within ldap db
     */
    public boolean isLdapUserSearch()
    {
        return isLdapUserSearch;
    }

    /**
     * @param isLdapUserSearch whether user import should use search entry from user management within ldap db
     */
    public void setLdapUserSearch( boolean isLdapUserSearch )
    {
        this.isLdapUserSearch = isLdapUserSearch;
    }

    /**
     * @return the name of the supervisor column
     */
    public String getSupervisorColumn()
    {
        return supervisorColumn;
    }

    /**
     * @param supervisorColumn the name of the supervisor column
     */
    public void setSupervisorColumn( String supervisorColumn )
    {
        this.supervisorColumn = supervisorColumn;
    }

    /**
     * @return true pictures should be imported
     */
    public boolean isPictureImport()
    {
        return pictureImport;
    }

    /**
     * @param pictureImport true pictures should be imported
     */
    public void setPictureImport( boolean pictureImport )
    {
        this.pictureImport = pictureImport;
    }

}
