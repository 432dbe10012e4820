/*
 * Runs a one-time, irreversible migration of the proxy setup when updating from a version below 8
 * on an installation that is not standalone. Whether work is pending depends on the install mode
 * and on an InstallationTypeResolver. That resolver reads setup preferences from the parent of the
 * working directory, and both it and the preferences reader are built lazily and cached in fields.
 * execute builds an IIS app configurator rooted at the parent of the new install directory. It
 * hands that configurator, the cached preferences reader and an IIS proxy uninstaller to a
 * ProxyMigrationStep, which does the work. execute reads migrationContext as set by
 * initDependencies, which only runs through hasPendingTasks.
 */
package com.inet.helpdesk.plugins.setupwizard.steps.migrateproxy;

import static com.inet.helpdesk.plugins.setupwizard.SetupModeDetector.isMode;

import com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin;
import com.inet.helpdesk.plugins.setupwizard.InstallationMode;
import com.inet.helpdesk.plugins.setupwizard.steps.StepPriorities;
import com.inet.helpdesk.plugins.setupwizard.steps.configmigration.MigrationPaths;
import com.inet.helpdesk.plugins.setupwizard.steps.updateproxy.ClientPortsUpdater;
import com.inet.helpdesk.plugins.setupwizard.steps.webserver.IisAppConfigurator;
import com.inet.helpdesk.plugins.setupwizard.uninstaller.IisProxyUninstaller;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepConfigurationStorage;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.api.StepsRepository;
import com.inet.setupwizard.basicsteps.webserver.ListenerPortSetter;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

public class MigrateProxyStep extends SetupStep<EmptyStepConfig> {
  public static final StepKey KEY = new StepKey("migrateProxy");

  private SetupPreferencesReader migrationContext;

  private InstallationTypeResolver installationDetector;

  @Override
  public StepKey stepKey() {
    return KEY;
  }

  @Override
  public String getStepDisplayName() {
    return HelpDeskSetupWizardPlugin.MSG.getMsg("migrateProxy.displayName");
  }

  @Override
  public boolean hasPendingTasks() {
    // The && short-circuits, so the preferences reader and resolver are only created when the mode
    // matches; any other mode reports no work without touching the old install directory.
    return isMode(InstallationMode.UPDATE_FROM_VERSION_BELOW_8) && isNotStandalone();
  }

  @Override
  public ExecutionRestriction getExecutionRestriction() {
    return ExecutionRestriction.ONLY_ONCE;
  }

  @Override
  public boolean willPerformIrreversibleMigration(EmptyStepConfig settings) {
    return true;
  }

  private boolean isNotStandalone() {
    // Ensures both cached helpers exist before the resolver is queried; repeated calls reuse the
    // same instances.
    initDependencies();
    return InstallationTypeResolver.InstallationType.STANDALONE != installationDetector.resolveInstallationType();
  }

  private void initDependencies() {
    if (migrationContext == null) {
      // The empty relative path is made absolute first because its own parent is null; the parent
      // of the resolved working directory is taken as the old install directory.
      Path oldInstallDir = Paths.get("").toAbsolutePath().getParent();
      migrationContext = new SetupPreferencesReader(oldInstallDir);
    }
    if (installationDetector == null) {
      // Created after the reader because the resolver reads its preferences through it.
      installationDetector = new InstallationTypeResolver(migrationContext);
    }
  }

  @Override
  public boolean doesRequireToRestartServerAfterExecution(EmptyStepConfig stepConfig) {
    return false;
  }

  @Override
  public void execute(EmptyStepConfig stepConfig, Map<String, String> metaData) throws StepExecutionException {
    // The IIS application is configured for the parent of the new install directory, not for that
    // directory itself.
    Path msPath = MigrationPaths.getNewInstallDir().toAbsolutePath().getParent();
    IisAppConfigurator appConfigurator =
        new IisAppConfigurator(msPath, new ListenerPortSetter(), new ClientPortsUpdater());
    ProxyMigrationStep info =
        new ProxyMigrationStep(migrationContext, appConfigurator, new IisProxyUninstaller());
    info.execute();
  }

  @Override
  public SetupStepPriority getPriority() {
    return StepPriorities.PRIORITY_8103;
  }

  @Override
  public InfoMessageGetter getExecutionInfoMessage(EmptyStepConfig stepConfig) {
    return () -> HelpDeskSetupWizardPlugin.MSG.getMsg("migrateProxy.executionMessage");
  }

  @Override
  public EmptyStepConfig updateConfiguration(StepConfigurationStorage storage, StepsRepository stepsRepository,
      EmptyStepConfig previousStepConfig, StepKey changedStep) {
    return new EmptyStepConfig();
  }
}
