package com.inet.helpdesk.plugins.autolinking.server;

// SKELETON issue15
public class AutoLinkEntry {
    public AutoLinkEntry( String regex, String link ) {
    }
}
