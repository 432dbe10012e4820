package com.inet.helpdesk.plugins.inventory.server.api.model.tree;

// SKELETON issue15
public class TreeGrouping {
    public TreeGrouping( java.util.List<?> fields ) {
    }
}
