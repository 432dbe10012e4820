// Stand-in for the platform's desktop client menu extension, written from the program's calls; not the maker's code.
package com.inet.plugin.extensionpoint.abstracts;

/**
 * Desktop client menu extension.
 */
public class MenuExtension extends ActionExtension {
}
