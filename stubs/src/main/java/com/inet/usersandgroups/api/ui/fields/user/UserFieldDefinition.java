// Stand-in for the platform's form field of a user field, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.fields.UserUpdateData;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;

/**
 * A form field that shows and edits a user field.
 * @param <T> the value type
 */
public abstract class UserFieldDefinition<T> extends FieldDefinition {

    private final UserField<T> userField;

    private UF_Visibility visibility = UF_Visibility.VISIBLE_FOR_ALL;

    private UF_Editability editability = UF_Editability.ONLY_USER_MANAGER_CAN_CHANGE;

    private String defaultValue;

    /**
     * @param groupKey the key of the panel
     * @param fieldType the type of the input
     * @param priority the order in the panel
     * @param userField the user field
     */
    protected UserFieldDefinition( String groupKey, String fieldType, int priority, UserField<T> userField ) {
        super( groupKey, userField.getKey(), fieldType, priority );
        this.userField = userField;
    }

    /**
     * A form field without a user field of its own.
     * @param groupKey the key of the panel
     * @param fieldKey the key of the field
     * @param fieldType the type of the input
     * @param priority the order in the panel
     */
    protected UserFieldDefinition( String groupKey, String fieldKey, String fieldType, int priority ) {
        super( groupKey, fieldKey, fieldType, priority );
        this.userField = null;
    }

    /**
     * @return the user field, may be null
     */
    public UserField<T> getUserField() {
        return userField;
    }

    @Override
    public String getLabel() {
        return userField == null ? super.getLabel() : userField.getLabel();
    }

    /**
     * @param userAccount an account, may be null
     * @return whether the field is shown for it
     */
    public boolean isAvailable( UserAccount userAccount ) {
        return visibility.isVisible();
    }

    /**
     * @param userAccount an account, may be null for a new one
     * @return the value to show
     */
    public FieldValue getFieldValue( UserAccount userAccount ) {
        if( userField == null ) {
            return new FieldValue( "" );
        }
        T value = userAccount == null ? userField.getDefaultValue() : userAccount.getValue( userField );
        return new FieldValue( value == null ? "" : userField.getDisplayValue( value ) );
    }

    /**
     * @param value the value as text
     * @return the value
     */
    public abstract T convertFromString( String value );

    @Override
    public Type getGroupingType() {
        return Type.user;
    }

    /**
     * Puts a value into the changes of an account.
     * @param userAccount the account, null for a new one
     * @param data the changes
     * @param value the value, as text or as value
     */
    @SuppressWarnings( "unchecked" )
    public void save( UserAccount userAccount, UserUpdateData data, Object value ) {
        if( userField != null ) {
            T converted = value instanceof String || value == null ? convertFromString( (String)value ) : (T)value;
            data.getUserData().put( userField, converted );
        }
    }

    /**
     * @return whether the current user may change the value: by the editability, for who manages users
     */
    public boolean isEnabled() {
        switch( editability ) {
            case USERS_CAN_CHANGE:
                return true;
            case ONLY_USER_MANAGER_CAN_CHANGE:
                return SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER );
            default:
                return false;
        }
    }

    /**
     * @return who sees it
     */
    public UF_Visibility getVisibility() {
        return visibility;
    }

    /**
     * @param visibility who sees it
     */
    public void setVisibility( UF_Visibility visibility ) {
        this.visibility = visibility;
    }

    /**
     * @return who may change it
     */
    public UF_Editability getEditability() {
        return editability;
    }

    /**
     * @param editability who may change it
     */
    public void setEditability( UF_Editability editability ) {
        this.editability = editability;
    }

    /**
     * @return the default value as text, or null
     */
    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * @param value the default value as text
     */
    public void setDefaultValue( String value ) {
        this.defaultValue = value;
    }
}
