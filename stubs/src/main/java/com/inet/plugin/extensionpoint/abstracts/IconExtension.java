// Stand-in for the platform's desktop client extension with an icon, written from the program's calls; not the maker's code.
package com.inet.plugin.extensionpoint.abstracts;

/**
 * An extension with an icon.
 */
public interface IconExtension {

    /**
     * @return the path of the icon
     */
    String getIconPath();
}
