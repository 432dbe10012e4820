// Stand-in for the platform's desktop client extension that creates an instance, written from the program's calls; not the maker's code.
package com.inet.plugin.extensionpoint.abstracts;

/**
 * Desktop client extension that creates an instance.
 */
public class CreateInstanceExtension extends AbstractExtension {
}
