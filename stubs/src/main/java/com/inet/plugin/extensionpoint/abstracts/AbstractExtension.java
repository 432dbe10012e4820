// Stand-in for the platform's base of a desktop client extension, written from the program's calls; not the maker's code.
package com.inet.plugin.extensionpoint.abstracts;

/**
 * Base of a desktop client extension.
 */
public class AbstractExtension {
}
