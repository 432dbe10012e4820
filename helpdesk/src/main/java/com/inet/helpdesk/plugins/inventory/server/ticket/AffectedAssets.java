package com.inet.helpdesk.plugins.inventory.server.ticket;

import java.util.ArrayList;
import java.util.Collection;

import com.inet.id.GUID;

/**
 * The ids of the assets that a ticket affects, as value of the ticket field and of the extension argument that
 * changes it.
 */
public class AffectedAssets extends ArrayList<GUID> {

    /**
     * Creates an empty list.
     */
    public AffectedAssets() {
    }

    /**
     * Creates a list with the given assets.
     * @param assets the ids of the assets
     */
    public AffectedAssets( Collection<GUID> assets ) {
        super( assets );
    }

    /** The value type of an extension argument declares its own hashCode: the list's. */
    @Override
    public int hashCode() {
        return super.hashCode();
    }

    /** The value type of an extension argument declares its own equals: the list's. */
    @Override
    public boolean equals( Object obj ) {
        return super.equals( obj );
    }
}
