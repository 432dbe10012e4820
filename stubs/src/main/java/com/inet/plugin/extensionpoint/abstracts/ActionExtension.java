// Stand-in for the platform's desktop client action extension, written from the program's calls; not the maker's code.
package com.inet.plugin.extensionpoint.abstracts;

/**
 * Desktop client action extension.
 */
public class ActionExtension extends AbstractExtension {
}
