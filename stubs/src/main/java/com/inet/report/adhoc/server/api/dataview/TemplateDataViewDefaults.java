// Stand-in for the platform's TemplateDataViewDefaults, written from the program's calls; not the maker's code.
package com.inet.report.adhoc.server.api.dataview;

/**
 * TemplateDataViewDefaults.
 */
public class TemplateDataViewDefaults {
}
