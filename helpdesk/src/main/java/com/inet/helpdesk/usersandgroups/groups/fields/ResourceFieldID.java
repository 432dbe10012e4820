package com.inet.helpdesk.usersandgroups.groups.fields;

import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.usersandgroups.api.BasicFieldValidation;
import com.inet.usersandgroups.api.UserGroupField;

/**
 * The integer id of a resource (tblRessourcen.ResID), which tickets and steps refer to.
 */
public class ResourceFieldID extends UserGroupField<Integer> {

    /** the key of the field */
    public static final String KEY = "resid";

    /**
     * Create a new instance
     */
    public ResourceFieldID() {
        // no default: a resource gets its id when it is stored
        super( KEY, null, FieldTypeFactory.auto().withNullSupported( false ).withSearchPrio( 0 ).withShowInTextSearch( false ) );
    }

    @Override
    public void validate( Integer value ) {
        super.validate( value );
        if( value != null ) {
            BasicFieldValidation.throwIfNegative( value.intValue() );
        }
    }
}
