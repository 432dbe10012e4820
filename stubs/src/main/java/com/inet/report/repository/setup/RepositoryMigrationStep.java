// Stand-in for the platform's RepositoryMigrationStep, written from the program's calls; not the maker's code.
package com.inet.report.repository.setup;

/**
 * RepositoryMigrationStep.
 */
public class RepositoryMigrationStep {
}
