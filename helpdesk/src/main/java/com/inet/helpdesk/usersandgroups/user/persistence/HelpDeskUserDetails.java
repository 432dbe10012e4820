package com.inet.helpdesk.usersandgroups.user.persistence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.inet.annotations.JsonData;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserAccountType;

/**
 * The details of a user account that are stored as JSON in tblUserBinary: its type, its last access, its logins,
 * its permissions and the values of the fields that have no column in tblUser.
 */
@JsonData
public class HelpDeskUserDetails {

    private UserAccountType         accountType;

    private long                    lastAccess;

    private HashMap<String, String> fields;

    private List<LoginSettings>     loginSettings;

    private Set<String>             permissions;

    /**
     * @param accountType the type of the account
     * @param lastAccess the time of the last access in milliseconds, 0 if none
     * @param fields the values of the additional fields as JSON, by field key
     * @param loginSettings the logins of the account
     * @param permissions the keys of the permissions of the account
     */
    public HelpDeskUserDetails( UserAccountType accountType, long lastAccess, HashMap<String, String> fields, List<LoginSettings> loginSettings,
                                Set<String> permissions ) {
        this.accountType = accountType;
        this.lastAccess = lastAccess;
        this.fields = fields;
        this.loginSettings = loginSettings;
        this.permissions = permissions;
    }

    /**
     * Only for deserialization.
     */
    private HelpDeskUserDetails() {
    }

    /**
     * @return details for an account whose stored details are missing or unreadable: a standard account without
     *         logins, permissions and field values
     */
    public static HelpDeskUserDetails createReplacementForCorruptedData() {
        return new HelpDeskUserDetails( UserAccountType.Standard, 0, new HashMap<>(), new ArrayList<>(), new HashSet<>() );
    }

    /** @return the type of the account */
    public UserAccountType getAccountType() {
        return accountType;
    }

    /** @return the time of the last access in milliseconds, 0 if none */
    public long getLastAccess() {
        return lastAccess;
    }

    /** @return the values of the additional fields as JSON, by field key; never null */
    public HashMap<String, String> getFields() {
        return fields == null ? new HashMap<>() : fields;
    }

    /** @return the logins of the account; never null */
    public List<LoginSettings> getLoginSettings() {
        return loginSettings == null ? new ArrayList<>() : loginSettings;
    }

    /** @return the keys of the permissions of the account; never null */
    public Set<String> getPermissions() {
        return permissions == null ? new HashSet<>() : permissions;
    }
}
