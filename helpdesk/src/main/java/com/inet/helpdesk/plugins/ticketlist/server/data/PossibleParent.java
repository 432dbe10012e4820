package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;

/**
 * A possible parent ticket-view (or -group).
 */
@JsonData
public class PossibleParent extends LocalizedKey
{

    private LocalizedKey grouping;

    private String iconKey;

    private int level;

    /**
     * Deserialization constructor
     */
    @SuppressWarnings("unused")
    private PossibleParent()
    {
        // Empty key and null display name. grouping and iconKey stay null and level stays 0 unless
        // set afterwards.
        super( "", null );
    }

    /**
     * @param key         the key of this parent for referencing it.
     * @param displayName the name that is displayed in the UI.
     * @param grouping    the group this parent belongs to (personal, global,...)
     * @param iconKey     the iconKey of this parent
     * @param level       the level of this parent
     */
    public PossibleParent( String key, String displayName, LocalizedKey grouping, String iconKey, int level )
    {
        super( key, displayName );
        this.grouping = grouping;
        this.iconKey = iconKey;
        // level is stored without a range check.
        this.level = level;
    }

    /**
     * @return the grouping of this parent
     */
    public LocalizedKey getGrouping()
    {
        // Only grouping has a getter; iconKey and level are held in fields alone.
        return grouping;
    }
}
