// Stand-in for the platform's UserDirectoriesPermissionsMigrationStep, written from the program's calls; not the maker's code.
package com.inet.report.repository.setup;

/**
 * UserDirectoriesPermissionsMigrationStep.
 */
public class UserDirectoriesPermissionsMigrationStep {
}
