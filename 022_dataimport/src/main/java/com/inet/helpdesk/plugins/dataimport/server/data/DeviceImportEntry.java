package com.inet.helpdesk.plugins.dataimport.server.data;

// SKELETON issue15
public class DeviceImportEntry {
    public DeviceImportEntry( String name ) {
    }
}
