package com.inet.helpdesk.plugins.knowledgebase.server;

// SKELETON issue15
public class Location {
    public Location( int id, String displayName ) {
    }
}
