/*
 * Runs the whole migration from versions below 8 as one wizard step, executed once per setup and
 * only when the detected mode is that update. execute first opens a database connection from the
 * current configuration to move priority thresholds and user view options. It then clears two
 * configuration values and moves the ad hoc files, with the indexer stopped. After that it runs
 * the template, init, client image, dictionary, holiday, logo, custom lib, trigger and request
 * condition migrations in a fixed order. The step has no settings, needs no server restart and
 * reports itself as irreversible.
 */
package com.inet.helpdesk.plugins.setupwizard.steps.initmigration;

import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin;
import com.inet.helpdesk.plugins.setupwizard.InstallationMode;
import com.inet.helpdesk.plugins.setupwizard.SetupModeDetector;
import com.inet.helpdesk.plugins.setupwizard.migrators.database.DatabaseConnectionFactory;
import com.inet.helpdesk.plugins.setupwizard.migrators.settings.PriorityThresholdMigrator;
import com.inet.helpdesk.plugins.setupwizard.migrators.settings.UserViewOptionMigrator;
import com.inet.helpdesk.plugins.setupwizard.steps.AdhocLocationStep;
import com.inet.helpdesk.plugins.setupwizard.steps.AdhocTemplateMigrator;
import com.inet.helpdesk.plugins.setupwizard.steps.InitMigrationStep;
import com.inet.helpdesk.plugins.setupwizard.steps.StepPriorities;
import com.inet.helpdesk.plugins.setupwizard.steps.configmigration.MigrationPaths;
import com.inet.helpdesk.plugins.setupwizard.steps.migrateproxy.InstallationTypeResolver;
import com.inet.helpdesk.plugins.setupwizard.steps.migrateproxy.SetupPreferencesReader;
import com.inet.persistence.Persistence;
import com.inet.persistence.file.FilePersistence;
import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepConfigurationStorage;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.api.StepsRepository;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

/**
 * This is a coarse-grained step running on version-specific migrators for updating from HD versions below 8.0.
 */
public class InitUpdateBelow8Step extends SetupStep<EmptyStepConfig> {

  /** Key for the initial setup step. */
  public static final StepKey KEY = new StepKey("initupdatebelow8");

  /** Simple connection factory for accessing the DB with values from the config. */
  private DatabaseConnectionFactory databaseConnectionFactory;

  /**
   * Main constructor.
   *
   * @param databaseConnectionFactory single responsibility: opens and closes connections to DB
   */
  public InitUpdateBelow8Step(DatabaseConnectionFactory databaseConnectionFactory) {
    // Checked here because execute needs the factory to open its connection; a null would
    // otherwise fail only during execution.
    if (databaseConnectionFactory == null) {
      throw new IllegalArgumentException("databaseConnectionFactory must not be null");
    }
    this.databaseConnectionFactory = databaseConnectionFactory;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public StepKey stepKey() {
    return KEY;
  }

  /**
   * {@inheritDoc}
   */
  public String getStepDisplayName() {
    return HelpDeskSetupWizardPlugin.MSG.getMsg("initupdate.displayName");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean hasPendingTasks() {
    // The step has work only when the setup mode is an update from a version below 8.
    return SetupModeDetector.isMode(InstallationMode.UPDATE_FROM_VERSION_BELOW_8);
  }

  /**
   * {@inheritDoc}
   */
  public ExecutionRestriction getExecutionRestriction() {
    return ExecutionRestriction.ONCE_PER_SETUP;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean doesRequireToRestartServerAfterExecution(EmptyStepConfig stepConfig) {
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void execute(EmptyStepConfig stepConfig, Map<String, String> metaData) throws StepExecutionException {
    // Try-with-resources closes the connection once both database migrators are done, before any
    // file work. A ClassNotFoundException or SQLException is wrapped and ends execute, so none of
    // the later migrations run.
    try (Connection conn = databaseConnectionFactory.getConnectionFromCurrentConfiguration()) {
      PriorityThresholdMigrator priorityThresholdMigrator = new PriorityThresholdMigrator();
      SetupLogger.LOGGER.info("[Threshold] Migrate escalation and deadline thresholds from DB to configuration.");
      // The thresholds are read from the database first and the result is handed to migrate, which
      // stores them in the configuration.
      priorityThresholdMigrator.migrate(priorityThresholdMigrator.readThresholds(conn));
      new UserViewOptionMigrator().migrate(conn);
    } catch (ClassNotFoundException | SQLException e) {
      throw new StepExecutionException(e);
    }
    new AdhocLocationStep().storeAdhocDataLocation();
    RemoteIpFilterReset remoteIpFilterReset = new RemoteIpFilterReset();
    // Both resets put null for their keys into the current configuration, so the default values
    // apply.
    remoteIpFilterReset.clearRemoteInterfaceIpFilter();
    new RepoLocationReset().clearRepoLocationEnabled();
    AdhocTemplateMigrator adhocTemplateMigrator = new AdhocTemplateMigrator();
    // The indexer is stopped before the template and original ad hoc files are moved and restarted
    // only after both moves.
    adhocTemplateMigrator.stopAdhocIndexer(ServerPluginManager.getInstance());
    adhocTemplateMigrator.moveTemplateAdhocFiles();
    adhocTemplateMigrator.moveOriginalAdhocFiles();
    adhocTemplateMigrator.restartAdhocIndexer(ServerPluginManager.getInstance());

    // The parent of the new install dir is the application base; its setup preferences decide the
    // installation type that the template migrator uses.
    Path appBase = MigrationPaths.getNewInstallDir().getParent();
    SetupPreferencesReader setupPreferencesReader = new SetupPreferencesReader(appBase);
    InstallationTypeResolver installationTypeResolver = new InstallationTypeResolver(setupPreferencesReader);
    new TemplateMigrator().migrate(installationTypeResolver);
    new InitMigrationStep().runInitMigration();
    // A StepExecutionException from the client image or holiday migration ends execute and skips
    // everything after it. Dictionary and logo problems only add wizard warnings.
    new ClientImagesMigrator().migrateClientImages();
    new CustomDictionaryMigrator().migrateCustomDictionaries();
    new HolidayFileMigrator().migrateHolidayFile();
    new ClientImagesMigrator().migrateImprintLogo();

    // custom libs
    Path customLibRelPath = Paths.get("lib", "custom");
    // Both ends use lib/custom, from the migration source dir to the new install dir. The
    // relocator does nothing if the source is missing or empty, or if both paths are the same.
    Path customLibSrcDir = MigrationPaths.getMigrationSourceDir().resolve(customLibRelPath);
    Path customLibDestDir = MigrationPaths.getNewInstallDir().resolve(customLibRelPath);
    new CustomLibRelocator().relocateCustomLibs(customLibSrcDir, customLibDestDir);

    // trigger files
    Path hd76workingDir = MigrationPaths.getMigrationSourceDir();
    // The cast requires file-based persistence; any other persistence type throws
    // ClassCastException. Trigger files go into its Triggers folder.
    Path triggerFileRootDir =
      ((FilePersistence)Persistence.getInstance()).getPersistenceFolder().resolve("Triggers");
    new TriggerFilesMigrator().migrate(hd76workingDir, triggerFileRootDir);

    // request condition file
    RequestConditionFileRelocator crFileRelocator = new RequestConditionFileRelocator();
    Path appDataDir = AppDataLocation.getBaseLocationPath();
    // The relocator throws IllegalArgumentException unless both directories exist and differ. A
    // configured file name that points to nothing is removed from the configuration.
    crFileRelocator.relocateRequestConditionFile(hd76workingDir, appDataDir);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean willPerformIrreversibleMigration(EmptyStepConfig settings) {
    // Returned as true because the migrators delete the old files and directories after copying
    // them.
    return true;
  }

  /**
   * {@inheritDoc}
   */
  public SetupStepPriority getPriority() {
    return StepPriorities.PRIORITY_9002;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public EmptyStepConfig updateConfiguration(StepConfigurationStorage storage, StepsRepository repository,
                                             EmptyStepConfig stepConfiguration, StepKey changedStep) {
    // Without settings, every update returns a fresh empty config, whatever step changed.
    return new EmptyStepConfig();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public InfoMessageGetter getExecutionInfoMessage(EmptyStepConfig stepConfig) {
    return () -> HelpDeskSetupWizardPlugin.MSG.getMsg("initupdate.executionMessage");
  }
}
