package com.inet.helpdesk.core.ticketmanager.model.reasteps;

import com.inet.helpdesk.core.ticketmanager.model.argcontainers.DuplicateRange;

import java.util.ArrayList;
import java.util.List;

/**
 * Ranges from the calendar event which are a duplication of this event
 *
 * @see FieldDescription
 */
public class ReaStepFieldDuplicatedContent extends ReaStepFieldNoFieldChange<List<DuplicateRange>>
{

    /**
     * The key (name) of the field
     */
    public final static String KEY = "reastepduplicatedcontent";

    /**
     * Creates a new instance
     */
    public ReaStepFieldDuplicatedContent()
    {
        super( KEY );
    }

    @Override
    public List<DuplicateRange> copyValue( List<DuplicateRange> value )
    {
        // Only the list is copied, and its DuplicateRange elements are shared. Changing the copy's
        // list leaves the original untouched, and null stays null.
        return value == null ? null : new ArrayList<>( value );
    }
}
