// Stand-in for the platform's user account, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.user;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;

/**
 * An unchangeable snapshot of a user account: its ID, type, field values, logins and permissions.
 */
public class UserAccount {

    private final GUID id;

    private final UserAccountType type;

    private final long lastModified;

    private final long lastAccess;

    private final MutableUserData userData;

    private final List<LoginSettings> loginSettings;

    private final Set<Permission> permissions;

    private final boolean active;

    /**
     * Creates an account.
     * @param id the ID
     * @param type the type
     * @param lastModified the time of the last change
     * @param lastAccess the time of the last access
     * @param userData the field values
     * @param loginSettings the logins
     * @param permissions the permissions given to the account itself
     * @param active whether the account is active
     */
    protected UserAccount( GUID id, UserAccountType type, long lastModified, long lastAccess, MutableUserData userData, List<LoginSettings> loginSettings,
                           Set<Permission> permissions, boolean active ) {
        if( id == null || type == null ) {
            throw new IllegalArgumentException( "id and type must not be null" );
        }
        this.id = id;
        this.type = type;
        this.lastModified = lastModified;
        this.lastAccess = lastAccess;
        this.userData = userData == null ? new MutableUserData() : userData.copy();
        this.loginSettings = loginSettings == null ? Collections.emptyList() : Collections.unmodifiableList( new ArrayList<>( loginSettings ) );
        this.permissions = permissions == null ? Collections.emptySet() : Collections.unmodifiableSet( new HashSet<>( permissions ) );
        this.active = active;
    }

    /**
     * Creates an account.
     * @param id the ID
     * @param type the type
     * @param lastModified the time of the last change
     * @param lastAccess the time of the last access
     * @param userData the field values
     * @param loginSettings the logins
     * @param permissions the permissions given to the account itself
     * @param active whether the account is active
     * @return the account
     */
    public static UserAccount create( GUID id, UserAccountType type, long lastModified, long lastAccess, MutableUserData userData, List<LoginSettings> loginSettings,
                                      Set<Permission> permissions, boolean active ) {
        return new UserAccount( id, type, lastModified, lastAccess, userData, loginSettings, permissions, active );
    }

    /**
     * Creates an active account.
     * @param id the ID
     * @param type the type
     * @param lastModified the time of the last change
     * @param lastAccess the time of the last access
     * @param userData the field values
     * @param loginSettings the logins
     * @param permissions the permissions given to the account itself
     * @return the account
     */
    public static UserAccount createForActiveUser( GUID id, UserAccountType type, long lastModified, long lastAccess, MutableUserData userData,
                                                   List<LoginSettings> loginSettings, Set<Permission> permissions ) {
        return new UserAccount( id, type, lastModified, lastAccess, userData, loginSettings, permissions, true );
    }

    /**
     * @return the ID
     */
    public GUID getID() {
        return id;
    }

    /**
     * @return the type
     */
    public UserAccountType getAccountType() {
        return type;
    }

    /**
     * @return the time of the last change in milliseconds
     */
    public long getLastModified() {
        return lastModified;
    }

    /**
     * @return the time of the last access in milliseconds
     */
    public long getLastAccess() {
        return lastAccess;
    }

    /**
     * @return whether the account is active
     */
    public boolean isActive() {
        return active;
    }

    /**
     * @param field the field
     * @param <VALUE> the value type
     * @return the value; the field's default if the account has none (a field stored empty, e.g. a NULL column, has none)
     */
    public <VALUE> VALUE getValue( UserField<VALUE> field ) {
        if( userData.get( field ) != null ) {
            return field.copyValue( userData.get( field ) );
        }
        return field.copyValue( field.getDefaultValue() );
    }

    /**
     * @return the fields that the account holds values for
     */
    public Set<UserField<Object>> getIncludedFields() {
        return userData.getIncludedFields();
    }

    /**
     * @return the logins of the account
     */
    public List<LoginSettings> getLoginSettings() {
        return loginSettings;
    }

    /**
     * @param loginSource a login source
     * @return the logins of the account for this source
     */
    public List<LoginSettings> getLoginSettingsFor( String loginSource ) {
        List<LoginSettings> result = new ArrayList<>();
        for( LoginSettings settings : loginSettings ) {
            if( Objects.equals( loginSource, settings.getLoginSource() ) ) {
                result.add( settings );
            }
        }
        return result;
    }

    /**
     * @return the permissions given to the account itself (not those of its groups)
     */
    public Set<Permission> getPermissions() {
        return permissions;
    }

    /**
     * @return the e-mail address, may be empty
     */
    public String getEmail() {
        String email = getValue( UsersAndGroups.FIELD_EMAIL );
        return email == null ? "" : email;
    }

    /**
     * @return the name to show: first and last name, else the first login name, else the ID
     */
    public String getDisplayName() {
        String first = getValue( UsersAndGroups.FIELD_FIRSTNAME );
        String last = getValue( UsersAndGroups.FIELD_LASTNAME );
        String name = ((first == null ? "" : first.trim()) + " " + (last == null ? "" : last.trim())).trim();
        if( !name.isEmpty() ) {
            return name;
        }
        for( LoginSettings settings : loginSettings ) {
            if( settings.getLoginID() != null && !settings.getLoginID().isEmpty() ) {
                return settings.getLoginID();
            }
        }
        return id.toString();
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public boolean equals( Object obj ) {
        if( !(obj instanceof UserAccount) ) {
            return false;
        }
        UserAccount other = (UserAccount)obj;
        return id.equals( other.id ) && type == other.type && lastModified == other.lastModified && active == other.active && userData.equals( other.userData )
            && loginSettings.equals( other.loginSettings ) && permissions.equals( other.permissions );
    }

    @Override
    public String toString() {
        return "UserAccount[" + id + ", " + type + ", " + getDisplayName() + "]";
    }
}
