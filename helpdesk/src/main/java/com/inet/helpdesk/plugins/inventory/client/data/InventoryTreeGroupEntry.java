package com.inet.helpdesk.plugins.inventory.client.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import java.util.List;

/**
 * A configured grouping of the asset tree: its key, its name and the keys of the fields it groups by.
 */
@JsonData
public class InventoryTreeGroupEntry {

    private GUID key;
    private String name;
    private List<String> groupingKeys;

    /** For the JSON reader. */
    private InventoryTreeGroupEntry() {
    }

    /**
     * Creates a grouping with a new key.
     * @param name the name of the grouping
     */
    public InventoryTreeGroupEntry( String name ) {
        this( GUID.generateNew(), name );
    }

    /**
     * Creates a grouping.
     * @param key the key of the grouping
     * @param name the name of the grouping
     */
    public InventoryTreeGroupEntry( GUID key, String name ) {
        this.key = key;
        this.name = name;
    }

    /**
     * @return the key of the grouping
     */
    public GUID getKey() {
        return key;
    }

    /**
     * @return the name of the grouping
     */
    public String getName() {
        return name;
    }

    /**
     * @return the keys of the fields, from the top level down
     */
    public List<String> getGroupingKeys() {
        return groupingKeys;
    }

    /**
     * @param groupingKeys the keys of the fields, from the top level down
     */
    public void setGroupingKeys( List<String> groupingKeys ) {
        this.groupingKeys = groupingKeys;
    }
}
