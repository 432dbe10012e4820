/*
 * Runs the report part of setup through three public entry points: migrate moves reports defined
 * in the database into a report repository, update merges shipped reports into an existing
 * installation after a version change, and init copies the shipped report tree for a new
 * installation. Each entry point first checks that persistence is file-based. It then makes sure a
 * repository is registered and active through ReportFileMigrator and getRepository, and ends by
 * restarting the repository indexer. The directories set in the constructor are shared by all
 * three paths. reportsDir is the existing report data, while originalReportsDir and printDir are
 * the shipped sources.
 */
package com.inet.helpdesk.plugins.setupwizard.migrators.reports;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.plugins.setupwizard.migrators.addons.AddonConfig;
import com.inet.helpdesk.plugins.setupwizard.migrators.addons.AddonConfigList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.plugins.setupwizard.migrators.i18n.MigratorMessages;
import com.inet.persistence.Persistence;
import com.inet.persistence.file.FilePersistence;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.Repository;
import com.inet.report.repository.RepositoryManager;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepExecutionWarnings;
import com.inet.setupwizard.api.StepKey;
import com.inet.shared.utils.Version;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Class-facade for reports migration actions.
 */
public class ReportsMigrator {
  /**
   * Read only in the failure messages of migrate, to tell the user which application data folder
   * to delete.
   */
  private static final ConfigValue<String> appDataPath = new ConfigValue<>(ConfigKey.APP_DATA_PATH);

  private File reportsDir;
  private File originalReportsDir;
  private File printDir;

  /**
   * Read twice in runMigration: once to select the ReportLink addons whose reports are moved, and
   * again for the list that is patched and written back.
   */
  private static final ConfigValue<AddonConfigList> addonConfigs = new ConfigValue<>(HDConfigKeys.ADDON_CONFIGS);

  private ReportsInitializer reportMover;
  private ReportFileMigrator structureMigrator;
  private ReportTreeLoader dbReader;
  private ReportTaskPathMigrator taskPlannerPatcher;
  private ReportLinkPatcher reportLinkPatcher;

  /**
   * The collaborators are stored as given. Only the two source directories are checked, and an
   * IllegalStateException stops construction when either is missing.
   */
  public ReportsMigrator(ReportsInitializer reportMover, ReportFileMigrator structureMigrator,
                         ReportTreeLoader dbReader,
                         ReportTaskPathMigrator taskPlannerPatcher, ReportLinkPatcher reportLinkPatcher,
                         Path updateFolder, Path dataFolder)
  {
    this.reportMover = reportMover;
    this.structureMigrator = structureMigrator;
    this.dbReader = dbReader;
    this.taskPlannerPatcher = taskPlannerPatcher;
    this.reportLinkPatcher = reportLinkPatcher;

    // reports lives under the data folder. The original reports and print templates come from
    // original_reports under the update folder.
    this.reportsDir = dataFolder.resolve("reports").toFile();
    File baseDir = updateFolder.resolve("original_reports").toFile();
    this.originalReportsDir = new File(baseDir, "reports");
    this.printDir = new File(baseDir, "print");

    // Both source directories must exist at construction, so later steps can list them without
    // null checks.
    if (!printDir.isDirectory()) {
      throw new IllegalStateException(printDir.getAbsolutePath() + " does not exist or is not a directory");
    }
    if (!originalReportsDir.isDirectory()) {
      throw new IllegalStateException(originalReportsDir.getAbsolutePath() + " does not exist or is not a directory");
    }
  }

  /**
   * Order matters here: registerRepository and configurePermissions run before initRepository,
   * which only checks that a repository is now active. The report files in reportsDir are patched
   * and topped up with shipped reports before runMigration relocates them.
   */
  public void migrate(Connection connection, Path hdsFolder) throws SQLException, IOException {
    // getReportsFolder and getPrintFolder cast to FilePersistence, so every public entry point
    // returns here first.
    if (!isFilePersistence()) {
      return;
    }
    // A missing reports directory is not an error. The step warns and leaves everything untouched.
    if (!reportsDir.isDirectory()) {
      SetupLogger.LOGGER.warn("[Reports] /reports does not exist or is no directory - no reports were configured before.");
      SetupLogger.LOGGER.warn("[Reports] Skipping the migration of reports because no reports seems to be desired.");
      StepExecutionWarnings.get().warn(() -> MigratorMessages.getMsg("report.warn.NoReportsDir",
                                                                     reportsDir.getPath()));
      return;
    }
    // This target folder sits under the persistence folder. It is separate from reportsDir under
    // the data folder, which is the source of the moves.
    File reportFolder = getReportsFolder();
    // The mkdir result is ignored, so an existing folder is accepted.
    reportFolder.mkdir();
    try {
      SetupLogger.LOGGER.info("[Reports] Migrating report structure from Database to Repository.");
      structureMigrator.registerRepository(reportFolder);
      structureMigrator.configurePermissions();
      // This throws IllegalStateException when no repository became active. The catch below logs
      // that and rethrows it.
      initRepository();
      structureMigrator.patchReports(reportsDir);
      // Shipped print templates and original reports are added to the source folder, so the later
      // moves also place them.
      structureMigrator.copyReportsInto(printDir, originalReportsDir, reportsDir);
      structureMigrator.deleteDeprecatedReports(reportsDir.toPath());
      structureMigrator.patchCustomReports(reportsDir);

      // The scope is closed even when the migration fails.
      try (UserAccountScope scope = UserAccountScope.createPrivileged()) {
        runMigration(connection, hdsFolder);
        // The indexer restart is reached only when runMigration completed without throwing.
        restartIndexer();
      }
    }
    catch (SQLException|IOException|RuntimeException e) {
      // SQLException, IOException and unchecked exceptions are all logged with recovery advice and
      // then rethrown unchanged. The precise rethrow keeps the declared throws clause valid.
      SetupLogger.LOGGER.fatal("[Reports] An error ocurred while migrating the report structure.");
      SetupLogger.LOGGER.fatal("[Reports] Make sure no reports from server/reports directory is opened in another program and the correct hds database is available.");
      SetupLogger.LOGGER.fatal("[Reports] To make sure that the failed migration did not leave any corrupted data please delete the server/reports folder,");
      SetupLogger.LOGGER.fatal("[Reports] delete " + Paths.get(appDataPath.get()).toAbsolutePath() + " folder,");
      SetupLogger.LOGGER.fatal("[Reports] and restore the server/reports folder from your backup.");
      throw e;
    }
  }

  /**
   * Used at the end of every entry point. When no repository is active, getRepository throws and
   * the restart is silently skipped.
   */
  private void restartIndexer() {
    try {
      getRepository().startIndexer();
      SetupLogger.LOGGER.info("Restarted Repository Indexer");
    } catch (IllegalStateException e) {
      // Repository or indexer not available.
    }
  }

  /**
   * A flat map of report nodes keyed by integer is loaded from the connection and turned into a
   * tree under a virtual root. Files are then relocated in a fixed order, and later steps rewrite
   * references using the path mapping the mover collects.
   */
  private void runMigration(Connection connection, Path hdsPath) throws IOException, SQLException {
    Map<Integer, ReportNode> reports = dbReader.loadReports(connection);
    ReportNode virtualRoot = dbReader.buildTree(reports);
    // A null tree does not stop the migration. All files are then handled by the later moves.
    if (virtualRoot == null) {
      SetupLogger.LOGGER.warn("[Reports] No reports seems to be configured in Management Console. All unused reports will be moved to invisible folder (repo:/_hidden)");
      StepExecutionWarnings.get().warn(() -> MigratorMessages.getMsg("report.warn.NoReportData"));
    }
    CCFolder repoRoot = getRepository().getRoot();
    // The mover receives the absolute source path, the known report names from the print templates
    // and ReportFileMigrator, and a default list with TicketZeitenData.rpt.
    reportMover.configure(reportsDir.getAbsolutePath(), reportFileNames(), defaultReportFiles());

    // Every step appends to this log. Its summary is written to the setup logger in the finally
    // block, whether or not a step failed.
    MigrationLog log = new MigrationLog();

    // This is evaluated once, so both scheduler-related steps below are skipped together when the
    // plugin is absent.
    boolean schedulerMigrationNeeded = ServerPluginManager.getInstance()
            .isPluginLoaded("taskplanner.reporting");
    try {
      log.addLine("Creating reports directory / Replacing existing with new one that is empty...");
      reportMover.recreateDirectory(getReportsFolder(), log);
      log.addLine("Copying custom reports To reports directory...");
      reportMover.migrateCustomFiles(log);

      log.addLine("Migrating...");
      // Reports referenced by the database tree are placed first. Print, data source, hidden and
      // history moves follow, and moveAllToHidden takes whatever remains, as its log line says.
      reportMover.migrateReport(virtualRoot, repoRoot, log);
      log.addLine("Moving reports used by print buttons to outer separate directory...");
      reportMover.migratePrintFiles(repoRoot, log);
      log.addLine("Moving reports used as data source to directory which has only execute permission...");
      reportMover.migrateDataSources(repoRoot, log);
      log.addLine("Cleaning after migration...");
      reportMover.cleanup(log);

      if (schedulerMigrationNeeded) {
        log.addLine("Migrating scheduler tasks to task planner...");
        boolean schedulerMigrationStepFound = false;
        for (SetupStep step : ServerPluginManager.getInstance().get(SetupStep.class)) {
          // Only the first matching step with pending tasks runs.
          if (new StepKey("SchedulerMigration").equals(step.stepKey()) && step.hasPendingTasks()) {
            try {
              schedulerMigrationStepFound = true;
              // A no-op progress listener is set for the duration of execute.
              step.setStepExecutionProgressListener(info -> {});
              step.execute(null, Collections.emptyMap());
              step.removeStepExecutionProgressListener();
              log.addLine("Migrated scheduler tasks to task planner.");
            } catch (StepExecutionException e) {
              log.addLine("Could not migrate scheduler tasks to task planner.");
              log.logException(e);
              SetupLogger.LOGGER.error(e);
            }
            // The loop stops after the first matching step, whether its execution succeeded or
            // failed.
            break;
          }
        }
        // The flag stays false when no step has this key or when the matching step has no pending
        // tasks.
        if (!schedulerMigrationStepFound) {
          log.addLine("Could not migrate scheduler tasks to task planner because SchedulerMigrationStep is not available.");
        }
        log.addLine("Moving reports which are used by task planner to invisible folder (repo:/_hidden)...");
        // The task planner patcher is passed in so the mover can find the reports that tasks
        // reference.
        reportMover.migrateHiddenReports(repoRoot, taskPlannerPatcher, log);
      }
      log.addLine("Moving reports which are used by ReportLink addon to invisible folder (repo:/_hidden)...");
      // getReportLinkConfigs keeps only configs whose trimmed class name equals addons.ReportLink,
      // ignoring case.
      List<AddonConfig> reportLinkAddons = reportLinkPatcher.getReportLinkConfigs(addonConfigs.get());
      reportMover.migrateHiddenAddonReports(reportLinkAddons, repoRoot, reportLinkPatcher, log);
      log.addLine("Moving new report files to invisible folder (repo:/new reports)...");
      reportMover.migrateReportHistory(repoRoot, originalReportsDir, log);
      log.addLine("Moving remaining files to invisible folder (repo:/_hidden)...");
      reportMover.moveAllToHidden(repoRoot, log);

      log.addLine("Removing source directory with its content...");
      reportMover.removeSourceDirectory(log);

      // The relocation map is built only after all moves and the source removal, so it reflects
      // final locations.
      Path repositoryFolderPath = Paths.get(repoRoot.getLocation());
      // The mapping pairs each file's location under the absolute source folder with its place
      // under the repository location. The task planner relinking uses it.
      Map<Path, Path> relocatedReports
              = reportMover.getPathMapping(reportsDir.toPath().toAbsolutePath(), repositoryFolderPath);

      if (schedulerMigrationNeeded) {
        log.addLine("Patching paths of relocated reports which are used by task planner...");
        taskPlannerPatcher.relinkTaskReports(hdsPath, relocatedReports, log);
      }

      // The cast selects the Path overload. patchReportLinks compares Paths.get of each link's
      // report path against the keys of this map.
      Map<Path, Path> relocatedReportLinks = reportMover.getPathMapping((Path)null, null);

      log.addLine("Patching paths of relocated reports which are used by ReportLink addons...");
      AddonConfigList addonConfigs = ReportsMigrator.addonConfigs.get();
      // Matching configs are changed in place through setExecutionParameter, so the same list
      // object is serialized on the next line.
      reportLinkPatcher.patchReportLinks(addonConfigs, relocatedReportLinks, log);
      // Patched addon configs take effect only after being written back to the current
      // configuration as a string.
      ConfigurationManager.getInstance().getCurrent().put(HDConfigKeys.ADDON_CONFIGS.getKey(), addonConfigs.toString());

      // The table is dropped last, after everything derived from it has been migrated. A failure
      // is logged and rethrown.
      log.addLine("Dropping tblReporte from DB...");
      dropReportTable(connection, log);
    } finally {
      // The summary is logged even if a step above failed.
      logSummary(log.getSummary());
    }
  }

  /**
   * Called only for its check. It throws IllegalStateException when RepositoryManager has no
   * active repository.
   */
  private void initRepository() {
    getRepository();
  }

  private Repository getRepository() throws IllegalStateException {
    if (RepositoryManager.getInstance().getActiveRepository() == null) {
      throw new IllegalStateException("An active repository must be set.");
    }

    return RepositoryManager.getInstance().getActiveRepository();
  }

  /**
   * The statement is closed by try-with-resources. A failure is recorded in the migration log and
   * rethrown, so the summary in runMigration's finally and the fatal messages in migrate still
   * appear.
   */
  private void dropReportTable(Connection connection, MigrationLog log) throws SQLException {
    try (Statement statement = connection.createStatement()) {
      statement.executeUpdate("DROP TABLE tblReporte");
    } catch (SQLException e) {
      log.logException(e);
      throw e;
    }
  }

  private List<String> reportFileNames() {
    // The constructor verified printDir is a directory, so list normally returns an array.
    String[] rptFiles = printDir.list(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String name) {
        // The suffix test is case-sensitive, so a file ending in .RPT is not listed.
        return name != null && name.endsWith(".rpt");
      }
    });
    List<String> reportFiles = new ArrayList<>(Arrays.asList(rptFiles));
    // This combines the .rpt names found in the print templates with the originalReportNames from
    // ReportFileMigrator. Duplicates are kept.
    reportFiles.addAll(ReportFileMigrator.originalReportNames);
    return reportFiles;
  }

  /**
   * The list is built as an anonymous ArrayList subclass with an instance initializer that adds
   * the single default entry.
   */
  private List<String> defaultReportFiles() {
    // This returns a new, mutable list on every call.
    return new ArrayList<String>()
    {
      {
        add("TicketZeitenData.rpt");
      }
    };
  }

  private void logSummary(List<String> summary) {
    for (String line : summary) {
      SetupLogger.LOGGER.info(line);
    }
  }

  /**
   * Unlike migrate and init, a repository is registered only when none is active, and
   * configurePermissions is not called.
   */
  public void update(Version lastVersion) throws IOException {
    if (!isFilePersistence()) {
      return;
    }

    File reportFolder = getReportsFolder();
    File printFolder = getPrintFolder();

    if (reportFolder.isDirectory()) {
      SetupLogger.LOGGER.info(String.format("[Reports] Adding/Updating reports in %s and %s",
                                            reportFolder.getAbsoluteFile(), printFolder.getAbsolutePath()));
      if (RepositoryManager.getInstance().getActiveRepository() == null)
        structureMigrator.registerRepository(reportFolder);
      initRepository();
      structureMigrator.deleteDeprecatedReports(reportFolder.toPath());
      structureMigrator.patchCustomReports(reportFolder);

      // The shipped original reports are merged into the existing folder, with lastVersion passed
      // on to decide what changed.
      structureMigrator.mergeReportsByVersion(reportFolder, originalReportsDir, lastVersion);
      restartIndexer();
    } else {
      SetupLogger.LOGGER.warn(String.format("[Reports] Reports directory (%s) does not exist or is no directory - no reports were configured before.", reportFolder.getAbsolutePath()));
      SetupLogger.LOGGER.warn(
          "[Reports] Skipping the migration of reports because no reports seems to be desired.");
      StepExecutionWarnings.get()
                .warn(
                    () -> MigratorMessages.getMsg("report.warn.update8.noRepo", reportFolder.getAbsolutePath()));
    }
    // Print reports are updated even when the reports folder is absent.
    SetupLogger.LOGGER.info("[Reports] Update print reports.");
    structureMigrator.patchCustomReports(printFolder);
    // The print folder is restored from printDir, using originalReportsDir as well.
    structureMigrator.restoreOriginalReports(printDir, printFolder, originalReportsDir);
  }

  /**
   * No check is made that the reports folder is empty. mkdir creates it when it is missing, and
   * the shipped tree is then copied into it and into the print folder.
   */
  public void init() throws IOException {
    if (!isFilePersistence()) {
      return;
    }

    SetupLogger.LOGGER.info("Copying report structure to /reports and /print.");
    File reportFolder = getReportsFolder();
    File printFolder = getPrintFolder();
    reportFolder.mkdir();

    structureMigrator.registerRepository(reportFolder);
    structureMigrator.configurePermissions();
    initRepository();
    structureMigrator.copyReportTree(originalReportsDir, reportFolder, printDir, printFolder);
    restartIndexer();
  }

  /**
   * Logs an error and returns false when the persistence instance is not a FilePersistence. Each
   * public entry point then returns without doing anything.
   */
  private boolean isFilePersistence() {
    if (!(Persistence.getInstance() instanceof FilePersistence)) {
      SetupLogger.LOGGER.error("[Reports] Cannot update or migrate reports because persistence is not FilePersistence!");
      return false;
    }

    return true;
  }

  private File getReportsFolder() {
    // The cast is valid only after isFilePersistence returned true.
    return ((FilePersistence) Persistence.getInstance()).getPersistenceFolder().resolve("reports").toFile();
  }

  /**
   * The print folder is resolved next to the reports folder under the persistence folder. Like
   * getReportsFolder, it depends on the FilePersistence cast.
   */
  private File getPrintFolder() {
    File printFolder = ((FilePersistence) Persistence.getInstance()).getPersistenceFolder().resolve("print").toFile();
    // As a side effect, the print folder is created, including any missing parents.
    printFolder.mkdirs();
    return printFolder;
  }
}
