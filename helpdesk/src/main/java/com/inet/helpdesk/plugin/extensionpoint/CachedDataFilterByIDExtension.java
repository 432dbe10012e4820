package com.inet.helpdesk.plugin.extensionpoint;

import com.inet.plugin.extensionpoint.abstracts.AbstractExtension;

/**
 * Ids of a type of cached data (e.g. actions) that a plugin owns; the client filters them out of its general lists.
 */
public class CachedDataFilterByIDExtension extends AbstractExtension {

    private static final long serialVersionUID = 1L;

    private final int         type;

    private final int[]       values;

    /**
     * @param extensionID the id of the extension
     * @param type the type of the cached data
     * @param values the ids of the plugin
     */
    public CachedDataFilterByIDExtension( String extensionID, int type, int[] values ) {
        super( extensionID );
        this.type = type;
        this.values = values;
    }

    /** @return the type of the cached data */
    public int getType() {
        return type;
    }

    /** @return the ids of the plugin */
    public int[] getValues() {
        return values;
    }
}
