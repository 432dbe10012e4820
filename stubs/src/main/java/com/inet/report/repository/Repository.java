// Stand-in for the platform's Repository, written from the program's calls; not the maker's code.
package com.inet.report.repository;

/**
 * Repository.
 */
public class Repository {
}
