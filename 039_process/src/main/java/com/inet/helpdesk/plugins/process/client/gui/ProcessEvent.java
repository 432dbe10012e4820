package com.inet.helpdesk.plugins.process.client.gui;

// SKELETON issue15
public class ProcessEvent {
    public ProcessEvent( String name ) {
    }
    public ProcessEvent( String name, Object value ) {
    }
}
