/*
 * Shows a user's stored import name as a plain string field and hands input strings back
 * unchanged. The field appears in the preview only when the name is non-empty.
 */
package com.inet.helpdesk.usersandgroups.ui.fields.user;

import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import javax.annotation.Nullable;

/**
 * Renders the presence of an automated import name entry.
 */
public class ImportNameUserFieldDefinition extends UserFieldDefinition<String> implements HDUserFieldDefinition
{

    /**
     * @param fieldPanelKey the field panel key
     * @param prio          the priority
     * @param field         the field
     */
    public ImportNameUserFieldDefinition( String fieldPanelKey, int prio, UserField<String> field )
    {
        super( fieldPanelKey, "fieldtype_string", prio, field );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FieldValue getFieldValue( @Nullable UserAccount userAccount )
    {
        String value = "";
        if( userAccount != null )
        {
            // The field is resolved from this definition's key through the recovery-enabled
            // UserManager. The stored value may be null, which the preview check below handles.
            value = userAccount.getValue( UserManager.getRecoveryEnabledInstance().getField( getFieldKey() ) );
        }
        else
        {
            value = "";
        }
        final FieldValue fieldValue = new FieldValue( value );
        // The preview shows the field only for a non-null, non-empty name; a null account gives ""
        // and so stays hidden.
        fieldValue.setVisibleInPreview( value != null && !value.isEmpty() );
        fieldValue.setEnabled( isEnabled() );
        return fieldValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertFromString( String value )
    {
        return value;
    }
}
