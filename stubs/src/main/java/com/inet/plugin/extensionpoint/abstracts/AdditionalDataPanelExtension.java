// Stand-in for the platform's desktop client data panel extension, written from the program's calls; not the maker's code.
package com.inet.plugin.extensionpoint.abstracts;

/**
 * Desktop client data panel extension.
 */
public class AdditionalDataPanelExtension extends AbstractExtension {
}
