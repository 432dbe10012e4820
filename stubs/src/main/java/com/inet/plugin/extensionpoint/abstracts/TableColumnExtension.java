// Stand-in for the platform's desktop client table column extension, written from the program's calls; not the maker's code.
package com.inet.plugin.extensionpoint.abstracts;

/**
 * Desktop client table column extension.
 */
public class TableColumnExtension extends CreateInstanceExtension {
}
