package com.inet.helpdesk.core.ticketmanager.model.reasteps;

import com.inet.annotations.InternalApi;
import com.inet.field.Field;
import com.inet.field.fieldtypes.FieldTypeFactory;

/**
 * The description of an attribute. They can be set to the stored read steps in the ticket data. These attributes are
 * also be used in operations and events. The {@link #getLabel()} should be used as named description.
 *
 * @param <VALUE> the type of the attribute.
 */
@InternalApi
public abstract class ReaStepAttribute<VALUE> extends Field<VALUE>
{

    /**
     * @param key of the attribute
     */
    public ReaStepAttribute( String key )
    {
        // Without a default value the attribute starts as null.
        this( key, null );
    }

    /**
     * @param key of the attribute
     * @param defaultValue default value
     */
    public ReaStepAttribute( String key, VALUE defaultValue )
    {
        // Every attribute gets the same automatic field type without a search tag; the
        // one-argument constructor also ends here.
        super( key, defaultValue, FieldTypeFactory.auto().withoutSearchTag() );
    }

    /**
     * Subclasses are expected to return their own label; a fixed placeholder makes an unlabelled
     * attribute stand out wherever labels are listed.
     */
    @Override
    public String getLabel()
    {
        // Show a better label to detect not defined attributes
        return "<no label>";
    }
}
