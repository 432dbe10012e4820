package com.inet.helpdesk.plugins.inventory.server.api.model.tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldWithDefinition;

/**
 * The fields that the asset tree is grouped by, from the top level down.
 */
public class TreeGrouping {

    private final List<AssetFieldWithDefinition<?>> groupBy;

    /**
     * Creates the grouping.
     * @param groupBy the fields, from the top level down
     */
    public TreeGrouping( List<? extends AssetFieldWithDefinition<?>> groupBy ) {
        this.groupBy = Collections.unmodifiableList( new ArrayList<>( groupBy ) );
    }

    /**
     * @return the fields, from the top level down
     */
    public List<AssetFieldWithDefinition<?>> getGroupBy() {
        return groupBy;
    }
}
