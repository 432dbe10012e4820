package com.inet.helpdesk.plugins.attachments.client.util;

// SKELETON issue15
public class ProgressInputStream extends java.io.FilterInputStream {
    public ProgressInputStream( java.io.InputStream in, Object listener ) {
        super( in );
    }
}
