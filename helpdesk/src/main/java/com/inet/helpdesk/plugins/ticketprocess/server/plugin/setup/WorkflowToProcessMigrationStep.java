/*
 * Copies legacy workflow definitions from the database into ticket processes as a setup step that
 * runs once. It requests a ticket re-index, then reads every workflow detail row joined with its
 * workflow, ordered by workflow id and step number, and groups consecutive rows of one workflow
 * into Row objects. Each finished group goes to saveWfAsProcess, which turns every row into a
 * parallel ticket, links tickets by finish conditions taken from the step numbers, and adds two
 * main activities. All processes created in one run share a folder whose id is cached in a field.
 */
package com.inet.helpdesk.plugins.ticketprocess.server.plugin.setup;

import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityManager;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.plugins.setupwizard.api.ReIndexTicketsListener;
import com.inet.helpdesk.plugins.setupwizard.steps.database.DatabaseConnectionFactory;
import com.inet.helpdesk.plugins.setupwizard.steps.database.HdDatabaseCheck;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.Activity;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ActivityTransition;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ParallelTicket;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ProcessTicketData;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ProcessValueReference;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcess;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcessFolder;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.condition.ConditionType;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.condition.ProcessCondition;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.condition.ProcessProgressingConditionValue;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.usersandgroups.api.FieldValidationException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class WorkflowToProcessMigrationStep extends AutoSetupStep {

  /**
   * Folder id, resolved on the first save and reused for every later workflow handled by this
   * instance.
   */
  private GUID workflowFolder;

  @Override
  public StepKey stepKey() {
    return new StepKey("workflowToProcess");
  }

  @Override
  public String getStepDisplayName() {
    return TicketProcessManager.MSG.getMsg("setup.migrateWFs.displayname");
  }

  @Override
  public boolean hasPendingTasks() {
    // Always reports work to do; the ONLY_ONCE restriction below is what limits how often the step
    // runs.
    return true;
  }

  @Override
  public SetupStep.ExecutionRestriction getExecutionRestriction() {
    return SetupStep.ExecutionRestriction.ONLY_ONCE;
  }

  @Override
  public void execute(EmptyStepConfig stepConfig, Map<String, String> taskDefinition) throws StepExecutionException {
    // The re-index is requested before copying, so the request is already made even if the copy
    // throws.
    ReIndexTicketsListener.triggerReIndexOfTicketsAfterSetup();
    copyWFsAsProcesses();
  }

  private void copyWFsAsProcesses() throws StepExecutionException {
    DatabaseConnectionFactory f = ServerPluginManager.getInstance().getSingleInstance(DatabaseConnectionFactory.class);
    // The connection is closed by try-with-resources once all workflows have been read and saved.
    try (Connection connection = f.getConnectionFromCurrentConfiguration()) {

      // Databases without the legacy table return here, before any folder or process is created.
      if (!HdDatabaseCheck.tableExists(connection, "tblWorkFlows")) {
        return;
      }

      try (Statement statement = connection.createStatement()) {
        // Grouping below relies on the ORDER BY, which keeps all rows of one workflow adjacent and
        // in step order; the INNER JOIN means a workflow with no detail rows yields no process.
        try (ResultSet rs = statement.executeQuery(
                "SELECT tblWorkFlows.WfmID IDX, WorkFlowBez, WFStep, WFBetreff, Auftext, ishtml, ItiID, BunFeld1, "
                        + "BunFeld2, BunFeld3, BunFeld4, spezFeld, KlaID, PriID, BetID, Schritt1, Schritt2, ResID FROM "
                        + "tblWorkFlowDetails INNER JOIN tblWorkFlows on tblWorkFlowDetails.WfmID = tblWorkFlows.WfmID "
                        + "ORDER BY tblWorkFlowDetails.WfmID, WFStep")) {

          List<Row> rows = null;
          Integer currentWfId = null;
          String name = null;
          while (rs.next()) {
            int wfId = rs.getInt("IDX");
            // A new id closes the previous group; for ids 1, 1, 2 the third row saves workflow 1
            // and starts workflow 2, which is saved after the loop.
            if (currentWfId == null || currentWfId != wfId) {
              if (currentWfId != null) {
                saveWfAsProcess(name, rows);
              }
              currentWfId = wfId;
              rows = new ArrayList<>();
              name = rs.getString("WorkFlowBez");
            }
            Row row = new Row();
            row.number = rs.getInt("WFStep");
            String subject = rs.getString("WFBetreff");
            row.subject = subject;
            // The subject is set as a value reference built from the step subject, while the plain
            // text in row.subject names the ticket and its activity.
            row.dataToSet.putRef(Tickets.FIELD_SUBJECT,
                    ProcessValueReference.createReferencingWithSuffix(null, Tickets.FIELD_SUBJECT, subject));
            String aufText = rs.getString("Auftext");
            int html = rs.getInt("ishtml");
            // Only ishtml 1 marks the text as HTML; any other value, including NULL read as 0,
            // gives plain text.
            row.ticketText = ReaStepTextVO.of(aufText, html == 1);

            int itil = rs.getInt("ItiID");
            // getInt returns 0 for NULL, so wasNull is what separates a missing ITIL id from the
            // value 0.
            if (!rs.wasNull()) {
              row.dataToSet.put(Tickets.FIELD_ITIL_ID, itil);
            }
            // Each of the four custom columns is looked up by field key; a null column adds
            // nothing.
            String custom1 = rs.getString("BunFeld1");
            if (custom1 != null) {
              try {
                row.dataToSet.put(Tickets.getFieldByKey("custom1"), custom1);
              } catch (IllegalArgumentException e) {
                // custom field is not defined
              }
            }
            String custom2 = rs.getString("BunFeld2");
            if (custom2 != null) {
              try {
                row.dataToSet.put(Tickets.getFieldByKey("custom2"), custom2);
              } catch (IllegalArgumentException e) {
                // custom field is not defined
              }
            }
            String custom3 = rs.getString("BunFeld3");
            if (custom3 != null) {
              try {
                row.dataToSet.put(Tickets.getFieldByKey("custom3"), custom3);
              } catch (IllegalArgumentException e) {
                // custom field is not defined
              }
            }
            String custom4 = rs.getString("BunFeld4");
            if (custom4 != null) {
              try {
                row.dataToSet.put(Tickets.getFieldByKey("custom4"), custom4);
              } catch (IllegalArgumentException e) {
                // custom field is not defined
              }
            }
            String identifier = rs.getString("spezFeld");
            if (identifier != null) {
              row.dataToSet.put(Tickets.FIELD_IDENTIFIER, identifier);
            }
            int classification = rs.getInt("KlaID");
            if (!rs.wasNull()) {
              // An invalid classification throws FieldValidationException here and leaves the
              // field unset.
              try {
                row.dataToSet.put(Tickets.FIELD_CLASSIFICATION_ID, classification);
              } catch (FieldValidationException e) {
                // ignore invalid classification
              }
            }

            int prio = rs.getInt("PriID");
            if (!rs.wasNull()) {
              // The priority is kept only if the manager returns one for this id and it is not
              // deleted.
              PriorityVO priorityVO = PriorityManager.getInstance().get(prio);
              if (priorityVO != null && !priorityVO.isDeleted()) {
                row.dataToSet.put(Tickets.FIELD_PRIORITY_ID, prio);
              }
            }

            int category = rs.getInt("BetID");
            // Category 0 is treated like NULL and sets nothing.
            if (!rs.wasNull() && category != 0) {
              row.dataToSet.put(Tickets.FIELD_CATEGORY_ID, category);
            }
            // Schritt1 and Schritt2 hold WFStep numbers of the same workflow that must finish
            // first; 0 means none.
            row.afterStep1 = rs.getInt("Schritt1");
            row.afterStep2 = rs.getInt("Schritt2");
            // Unlike the other columns there is no wasNull check, so a NULL ResID reaches the
            // lookup as 0.
            row.dataToSet.put(Tickets.FIELD_RESOURCE_GUID, HDUsersAndGroups.getResourceGroupUUID(rs.getInt("ResID")));
            rows.add(row);
          }
          // Saves the last group; currentWfId is still null only when the query returned no rows.
          if (currentWfId != null) {
            saveWfAsProcess(name, rows);
          }
        }
      }
    } catch (SQLException | ClassNotFoundException throwables) {
      // Only reading errors end the step; failures while converting one workflow are caught inside
      // saveWfAsProcess.
      throw new StepExecutionException(throwables);
    }
  }

  /**
   * Builds and stores one process from the rows of a single workflow; any failure is logged and
   * that workflow is skipped.
   */
  void saveWfAsProcess(String name, List<Row> rows) {
    SetupLogger.LOGGER.info("[Process] Convert workflow " + name + " to a process.");
    TicketProcessManager tpm = ServerPluginManager.getInstance().getSingleInstance(TicketProcessManager.class);
    // The folder is looked up by name among the root subfolders and created only if absent, so a
    // rerun reuses the existing folder.
    if (workflowFolder == null) {
      // prepare a folder
      String folderName = "Workflows (migriert)";
      Optional<TicketProcessFolder> findFirst = tpm.getRootFolder().getSubFolders().stream()
              .filter(f -> f.getName().equals(folderName)).findFirst();
      if (findFirst.isPresent()) {
        workflowFolder = findFirst.get().getId();
      } else {
        workflowFolder = tpm.createFolder(null, folderName);
      }
    }

    List<Integer> actions = TicketProcessManager.getDefaultAllowedActions().stream().map(FieldVO::getId)
            .collect(Collectors.toList());
    // The step activities and the second main activity get the default actions plus id 2; the
    // first main activity gets only the defaults.
    List<Integer> actionsWithBeenden = new ArrayList<>(actions);
    actionsWithBeenden.add(Integer.valueOf(2));

    try {
      List<ParallelTicket> tickets = new ArrayList<>(rows.size());
      for (Row row : rows) {
        Activity activity = new Activity(GUID.generateNew(), Collections.emptyList(), row.subject, "", actionsWithBeenden,
                row.dataToSet, row.ticketText, Activity.MainTicketTextInParallelMode.NONE);
        List<ProcessCondition<?>> conditions = new ArrayList<>();
        // Example: a row with Schritt1 = 1 and Schritt2 = 3 waits until the tickets for steps 1
        // and 3 are finished. The whole row list is searched, so a step may wait on a later one.
        if (row.afterStep1 != 0) {
          conditions.add(new ProcessCondition<>(
                  new ProcessProgressingConditionValue(idOfParallelTicketWithNumber(row.afterStep1, rows), false),
                  ConditionType.TICKET_FINISHED));
        }
        if (row.afterStep2 != 0) {
          conditions.add(new ProcessCondition<>(
                  new ProcessProgressingConditionValue(idOfParallelTicketWithNumber(row.afterStep2, rows), false),
                  ConditionType.TICKET_FINISHED));
        }
        // Row.ID becomes the ticket id, which is what the conditions built from other rows point
        // at.
        ParallelTicket pt = new ParallelTicket(row.ID, row.subject, Collections.singletonList(activity),
                activity.getId(), conditions, false, null, null);
        tickets.add(pt);
      }

      GUID main1 = GUID.generateNew();
      GUID main2 = GUID.generateNew();
      List<Activity> activities = new ArrayList<>();
      // Both transitions lead from main1 to main2 with action 2: the first only once all tickets
      // are finished, the second with no condition.
      List<ActivityTransition> transitions = Arrays.asList(
              new ActivityTransition(main2, "Beenden, da Teilschritte abgeschlossen", 2,
                      Collections.singletonList(new ProcessCondition<>(null, ConditionType.ALL_TICKETS_FINISHED)), null),
              new ActivityTransition(main2, "Beenden", 2));
      activities.add(
              new Activity(main1, null, Activity.Type.Standard, Collections.emptyList(), transitions, name, "", actions,
                      new ProcessTicketData()));
      activities.add(
              new Activity(main2, null, Activity.Type.Standard, Collections.emptyList(), Collections.emptyList(),
                      "Teilschritte abgeschlossen", "", actionsWithBeenden, new ProcessTicketData()));

      // main1 is the start activity; the parallel tickets carry the migrated steps.
      TicketProcess process = new TicketProcess(GUID.generateNew(), name,
              "Dieser Prozess wurde aus dem gleichnamigen Workflow erzeugt", activities, main1, tickets,
              TicketProcess.AdditionalResourceAccess.READ, true);

      tpm.createProcess(process, workflowFolder);
    } catch (Exception ex) {
      SetupLogger.LOGGER.warn("[Process] Could not convert workflow to process.");
      SetupLogger.LOGGER.warn(ex);
    }
  }

  /**
   * Linear search returning the first row with this step number; when numbers repeat, later rows
   * with that number are never matched.
   */
  private GUID idOfParallelTicketWithNumber(int number, List<Row> rows) {
    for (Row row : rows) {
      if (row.number == number) {
        return row.ID;
      }
    }
    // Thrown when Schritt1 or Schritt2 names a step absent from this workflow.
    throw new IllegalStateException("No step exists with number " + number);
  }

  @Override
  public SetupStepPriority getPriority() {
    return new SetupStepPriority(5980);
  }

  @Override
  public InfoMessageGetter getExecutionInfoMessage(EmptyStepConfig stepConfig) {
    // The info message shown while running is the step display name.
    return this::getStepDisplayName;
  }

  /**
   * One workflow step as read from a single result row, collected before the whole workflow is
   * converted.
   */
  class Row {
    /**
     * Generated once per row, so every condition built in the same save sees the same id for a
     * step.
     */
    private GUID ID = GUID.generateNew();
    private ProcessTicketData dataToSet = new ProcessTicketData();

    ReaStepTextVO ticketText;

    String subject;

    int number;

    private int afterStep1;
    private int afterStep2;
  }
}
