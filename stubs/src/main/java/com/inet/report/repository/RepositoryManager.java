// Stand-in for the platform's RepositoryManager, written from the program's calls; not the maker's code.
package com.inet.report.repository;

/**
 * RepositoryManager.
 */
public class RepositoryManager {
}
