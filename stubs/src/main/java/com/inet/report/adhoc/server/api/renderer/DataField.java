// Stand-in for the platform's DataField, written from the program's calls; not the maker's code.
package com.inet.report.adhoc.server.api.renderer;

/**
 * DataField.
 */
public class DataField {
}
