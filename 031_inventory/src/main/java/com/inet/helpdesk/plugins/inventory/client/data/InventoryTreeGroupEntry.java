package com.inet.helpdesk.plugins.inventory.client.data;

// SKELETON issue15
public class InventoryTreeGroupEntry {
    public InventoryTreeGroupEntry( String name ) {
    }
}
