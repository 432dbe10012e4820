// Stand-in for the platform's desktop client toolbar extension, written from the program's calls; not the maker's code.
package com.inet.plugin.extensionpoint.abstracts;

/**
 * Desktop client toolbar extension.
 */
public class ToolbarExtension extends ActionExtension {
}
