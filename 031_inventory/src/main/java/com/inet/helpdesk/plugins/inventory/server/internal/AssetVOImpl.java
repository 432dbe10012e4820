package com.inet.helpdesk.plugins.inventory.server.internal;

// SKELETON issue15
public class AssetVOImpl {
}
