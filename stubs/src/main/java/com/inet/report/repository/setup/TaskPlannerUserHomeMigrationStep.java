// Stand-in for the platform's TaskPlannerUserHomeMigrationStep, written from the program's calls; not the maker's code.
package com.inet.report.repository.setup;

/**
 * TaskPlannerUserHomeMigrationStep.
 */
public class TaskPlannerUserHomeMigrationStep {
}
