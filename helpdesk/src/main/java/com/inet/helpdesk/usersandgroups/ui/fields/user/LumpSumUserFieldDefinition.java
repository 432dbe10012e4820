package com.inet.helpdesk.usersandgroups.ui.fields.user;

import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.fields.user.CurrencyUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.values.CurrencyFieldValue;
import com.inet.usersandgroups.api.user.UserAccount;

/**
 * Field definition for the lump sum field. Implementation adds some logic to hide it in the preview when the value is
 * zero or less.
 */
public class LumpSumUserFieldDefinition extends CurrencyUserFieldDefinition implements HDUserFieldDefinition
{

    /**
     * Default Constructor
     * 
     * @param fieldPanelKey the field panel key
     * @param field         the field
     * @param prio          the priority of the field
     */
    public LumpSumUserFieldDefinition( String fieldPanelKey,
                                       UserField<Double> field,
                                       int prio )
    {
        super( fieldPanelKey, field, prio );
    }

    /** {@inheritDoc} */
    @Override
    public boolean isBatchEditable()
    {
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public Double convertFromString( String value )
    {
        // Both null and unparsable input fall back to 0.0.
        double result = 0.0;
        try
        {
            // Double.valueOf throws NullPointerException on null and NumberFormatException on text
            // such as "abc", and both are caught below.
            result = Double.valueOf( value );
        }
        catch( NumberFormatException | NullPointerException nfe )
        {
            result = 0;
        }
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public CurrencyFieldValue getFieldValue( UserAccount userAccount )
    {
        CurrencyFieldValue fieldValue = super.getFieldValue( userAccount );
        final String val = fieldValue.getValue();
        if( val != null )
        {
            try
            {
                double value = Double.valueOf( val );
                // Values of zero or less, for example "0" or "-5.5", are hidden in the preview.
                // Positive and unparsable values keep the inherited visibility.
                if( value <= 0.0 )
                {
                    fieldValue.setVisibleInPreview( false );
                }
            }
            catch( NumberFormatException nfe )
            {
                // ignore
            }
        }
        return fieldValue;
    }

}
