// Stand-in for the platform's CCFolder, written from the program's calls; not the maker's code.
package com.inet.report.repository;

/**
 * CCFolder.
 */
public class CCFolder {
}
