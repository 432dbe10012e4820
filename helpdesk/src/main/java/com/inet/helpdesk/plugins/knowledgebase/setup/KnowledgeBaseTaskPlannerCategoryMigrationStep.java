package com.inet.helpdesk.plugins.knowledgebase.setup;

import com.inet.helpdesk.plugins.knowledgebase.KnowledgeBaseServerPlugin;
import com.inet.id.GUID;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.basicsteps.UserManagerWait;
import com.inet.shared.utils.Version;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;

import java.util.Map;

/**
 * Migrates task actions (<code>result.createkbentry</code> and <code>result.createkbentry.withai</code>) from the
 * legacy {@code {ticket.category.displayname}} placeholder to {@code {ticket.category.id}}.
 */
public class KnowledgeBaseTaskPlannerCategoryMigrationStep extends AutoSetupStep {

  /** Step key under which the migration state is persisted. */
  public static final StepKey KEY = new StepKey("knowledgebase.migrate.taskplannercategory");

  /**
   * Both bracket styles of the legacy placeholder are rewritten, and each keeps its own brackets:
   * curly becomes curly, square becomes square.
   */
  private static final String LEGACY_PLACEHOLDER_CURLY  = "{ticket.category.displayname}";
  private static final String LEGACY_PLACEHOLDER_SQUARE = "[ticket.category.displayname]";
  private static final String ID_PLACEHOLDER_CURLY  = "{ticket.category.id}";
  private static final String ID_PLACEHOLDER_SQUARE = "[ticket.category.id]";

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
  @Override
  public String getStepDisplayName() {
    return KnowledgeBaseServerPlugin.MSG.getMsg("knowledgebase.migrate.taskplannercategory.displayname");
  }

  /**
   * Always returns {@code true}.
   */
  public boolean hasPendingTasks() {
    // The step is always offered. Running it again only writes tasks that still contain a legacy
    // placeholder, because unchanged tasks are never updated.
    return true;
  }

  /**
   * Returns the version this migration belongs to.
   */
  @Override
  public Version getMigrationVersion() {
    return new Version("26.10.158");
  }

  /**
   * Iterates over all tasks and rewrites the Category property of knowledgebase result actions.
   *
   * @param stepConfig empty step configuration
   * @param metaData   step metadata
   * @throws StepExecutionException if the migration fails
   */
  @Override
  public void execute(EmptyStepConfig stepConfig, Map<String, String> metaData) throws StepExecutionException {
    // Task access only starts once the user manager wait has returned.
    waitForUserManager();
    try {
      TaskPlanner taskPlanner = getTaskPlanner();
      for (GUID taskId : taskPlanner.getAllTaskIDs()) {
        TaskDefinition taskDefinition = taskPlanner.getTaskDefinition(taskId);
        // A task without a definition is skipped so it does not abort the migration of the others.
        if (taskDefinition == null) {
          continue;
        }
        // Only definitions that actually changed are written back.
        if (migrateTaskDefinition(taskDefinition)) {
          taskPlanner.updateTask(taskId, taskDefinition);
        }
      }
    } catch (Exception ex) {
      // There is no rollback, so tasks updated before a failure stay migrated.
      throw new StepExecutionException(ex);
    }
  }

  /**
   * Waits for the user manager to be available if necessary.
   *
   * @throws StepExecutionException if waiting fails
   */
  protected void waitForUserManager() throws StepExecutionException {
    UserManagerWait.waitForUserManagerVeto(getStepExecutionProgressListener(), this);
  }

  /**
   * Migrates all knowledgebase result actions inside the given task definition.
   *
   * @param taskDefinition task definition to migrate
   * @return {@code true} if the task definition was modified, otherwise {@code false}
   */
  static boolean migrateTaskDefinition(TaskDefinition taskDefinition) {
    boolean changed = false;
    for (ResultActionDefinition action : taskDefinition.getResultActions()) {
      String extensionName = action.getExtensionName();
      if (!"result.createkbentry".equals(extensionName) && !"result.createkbentry.withai".equals(extensionName)) {
        continue;
      }
      String category = action.getProperty("Category");
      String migrated = migrateCategoryPlaceholder(category);
      // This is a null-safe inequality check. A null property maps to null, so it never counts as
      // a change. For example, "{ticket.category.displayname}" becomes "{ticket.category.id}" and
      // is written.
      if (category == null ? migrated != null : !category.equals(migrated)) {
        action.setProperty("Category", migrated);
        changed = true;
      }
    }
    return changed;
  }

  /**
   * Replaces all occurrences of the legacy <code>category</code> placeholder with its ID variant.
   *
   * @param category original value (may be {@code null})
   * @return migrated value, or {@code null} if the input was {@code null}
   */
  private static String migrateCategoryPlaceholder(String category) {
    if (category == null) {
      return null;
    }
    // Every occurrence is replaced and all other text is kept. For example,
    // "KB/[ticket.category.displayname]" becomes "KB/[ticket.category.id]". Applying this a second
    // time leaves the value as it is.
    return category.replace(LEGACY_PLACEHOLDER_CURLY, ID_PLACEHOLDER_CURLY)
                   .replace(LEGACY_PLACEHOLDER_SQUARE, ID_PLACEHOLDER_SQUARE);
  }

  /**
   * Provides access to the task planner instance.
   *
   * @return task planner instance
   */
  protected TaskPlanner getTaskPlanner() {
    return TaskPlanner.getInstance();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SetupStepPriority getPriority() {
    return new SetupStepPriority(7986);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public InfoMessageGetter getExecutionInfoMessage(EmptyStepConfig stepConfig) {
    return () -> KnowledgeBaseServerPlugin.MSG.getMsg("knowledgebase.migrate.taskplannercategory.info");
  }
}
