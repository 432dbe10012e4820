package com.inet.helpdesk.plugins.inventory.server.plugin.setup;

// SKELETON issue15
public class ImageNameMapper {
    public ImageNameMapper( String image, String prefix ) {
    }
}
