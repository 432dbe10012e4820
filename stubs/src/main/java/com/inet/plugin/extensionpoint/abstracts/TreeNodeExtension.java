// Stand-in for the platform's desktop client tree node extension, written from the program's calls; not the maker's code.
package com.inet.plugin.extensionpoint.abstracts;

/**
 * Desktop client tree node extension.
 */
public class TreeNodeExtension extends CreateInstanceExtension {
}
