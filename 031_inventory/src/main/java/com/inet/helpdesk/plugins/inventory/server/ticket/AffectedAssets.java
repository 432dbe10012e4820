package com.inet.helpdesk.plugins.inventory.server.ticket;

// SKELETON issue15
public class AffectedAssets {
}
