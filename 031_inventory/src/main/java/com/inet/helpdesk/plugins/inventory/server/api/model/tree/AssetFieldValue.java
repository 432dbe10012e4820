package com.inet.helpdesk.plugins.inventory.server.api.model.tree;

// SKELETON issue15
public class AssetFieldValue {
}
