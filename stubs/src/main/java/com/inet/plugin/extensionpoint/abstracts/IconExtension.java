// Stand-in for the platform's desktop client extension with an icon, written from the program's calls; not the maker's code.
package com.inet.plugin.extensionpoint.abstracts;

/**
 * Desktop client extension with an icon.
 */
public interface IconExtension {
}
