// Stand-in for the platform's PredefinedTemplateDataViewDefaults, written from the program's calls; not the maker's code.
package com.inet.report.adhoc.server.api.dataview;

/**
 * PredefinedTemplateDataViewDefaults.
 */
public class PredefinedTemplateDataViewDefaults {
}
