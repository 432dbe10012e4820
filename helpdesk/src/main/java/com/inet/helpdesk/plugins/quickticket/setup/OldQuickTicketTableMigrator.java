/*
 * Moves quicktickets from the table tblQuickTicket into QuickTicketManager and then points task
 * planner jobs at the new entries. loadData reads every row into a QuickTicketDataSet, and that
 * list is the input of migrateData. migrateData converts each set through
 * ConstrainedQuickTicketVO, creates the quickticket and maps the old integer ID to the new GUID.
 * That map then drives the task planner rewrite. createDataOfQuickTicketPasswordZurucksetzen
 * builds one set of the same type with fixed values.
 */
package com.inet.helpdesk.plugins.quickticket.setup;

import com.inet.helpdesk.plugins.quickticket.QuickTicketServerPlugin;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketManager;
import com.inet.helpdesk.plugins.quickticket.swing.shared.ConstrainedQuickTicketVO;
import com.inet.helpdesk.shared.model.QuickTicketDataSet;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

public class OldQuickTicketTableMigrator {
  /**
   * Reads all rows with no filter or ordering, so an empty table gives an empty list. Both the
   * Statement and the ResultSet are closed by try-with-resources, even when a column read throws.
   */
  public List<QuickTicketDataSet> loadData(@Nonnull Connection con) throws SQLException {
    List<QuickTicketDataSet> data = new ArrayList<>();
    try(Statement stm = con.createStatement()) {
      try(ResultSet rs = stm.executeQuery("SELECT * FROM tblQuickTicket")) {
        while(rs.next()) {
          QuickTicketDataSet row = new QuickTicketDataSet();
          // Per JDBC, getInt returns 0 and getBoolean returns false for SQL NULL, so NULL columns
          // arrive here as 0 or false.
          row.setQuiID(rs.getInt("QuiID"));
          row.setName(rs.getString("Bezeichnung"));
          row.setResID(rs.getInt("ResID"));
          row.setPriID(rs.getInt("PriID"));
          row.setProcessingTime(rs.getInt("Aufwand"));
          row.setBetID(rs.getInt("BetID"));
          row.setSubject(rs.getString("Betreff"));
          row.setBunFeld1(rs.getString("BunFeld1"));
          row.setBunFeld2(rs.getString("BunFeld2"));
          row.setBunFeld3(rs.getString("BunFeld3"));
          row.setBunFeld4(rs.getString("BunFeld4"));
          row.setIdentifier(rs.getString("spezFeld"));
          row.setTicketText(rs.getString("Auftrag"));
          row.setIshtml(rs.getBoolean("ishtml"));
          row.setProcessingText(rs.getString("BearbeitungsText"));
          row.setIshtmlPt(rs.getBoolean("ishtmlBT"));
          row.setAktID(rs.getInt("DefAktID"));
          row.setItiID(rs.getInt("ItiID"));
          row.setKlaID(rs.getInt("KlaID"));
          row.setAutomailSetting(rs.getInt("Automails"));
          data.add(row);
        }
      }
    }
    return data;
  }

  public void migrateData(@Nonnull List<QuickTicketDataSet> data) {
    QuickTicketManager qtManager = ServerPluginManager.getInstance().getSingleInstance(QuickTicketManager.class);
    // Keyed by the old QuiID; if two rows share an ID, the later GUID replaces the earlier one.
    Map<Integer, GUID> oldQuickIDToNewGUID = new HashMap<>();
    // Quicktickets are created inside the privileged scope, which is closed before the task
    // planner migration runs.
    try (UserAccountScope scope = UserAccountScope.createPrivileged()) {
      for (QuickTicketDataSet qt : data) {
        // The callback creates the quickticket under the row's own name, records the GUID and
        // returns null.
        ConstrainedQuickTicketVO.convertOldQuickTicketDataSetAndDo(qt, false, (name, ticketData, extArgs, actionsData) -> {
          GUID guid = qtManager.createQuickTicketFromOldSwingClientData(qt.getName(), ticketData, extArgs, actionsData);
          oldQuickIDToNewGUID.put(qt.getQuiID(), guid);
          return null;
        });
      }
    }
    // if taskplanner is active, migrate quickticket-jobs as well!
    migrateTaskplannerTasksIfActive(oldQuickIDToNewGUID);
  }

  private void migrateTaskplannerTasksIfActive(Map<Integer, GUID> oldQuickIDToNewGUID) {
    // Only runs when the "taskplanner" plugin is loaded; otherwise the ID map is only used for
    // nothing and an info line is logged.
    if(ServerPluginManager.getInstance().isPluginLoaded("taskplanner")) {
      SetupLogger.LOGGER.info("Migrate QuickTicket-Jobs in taskplanner");
      TaskPlanner taskPlanner = TaskPlanner.getInstance();
      // wasUpdated is tracked per task, so only tasks with at least one replaced job are saved.
      taskPlanner.getAllTaskIDs().forEach(taskId -> {
        TaskDefinition taskDefinition = taskPlanner.getTaskDefinition(taskId);
        boolean wasUpdated = false;
        List<JobDefinition> jobs = taskDefinition.getJobs();
        for(int i=0;i < jobs.size(); i++) {
          JobDefinition job = jobs.get(i);
          // Only jobs of this extension are rewritten; every other job is left as it is.
          if(job.getExtensionName().equals("taskplanner.helpdesk.createfromquickticketjob")) {
            String idStr = job.getProperty("quickticketid");
            // A missing or blank ID leaves nothing to map, so the job is replaced by a
            // new-extension job that keeps only the subject.
            if(idStr == null || idStr.trim().isEmpty()) {
              // quickticket-id was not set, so nothing to migrate -> delete and replace
              wasUpdated = true;
              JobDefinition newJob = new JobDefinition("quickticket.taskplanner.createfromquickticketjob");
              newJob.setProperty("quickticketsubject", job.getProperty("quickticketsubject"));
              taskDefinition.removeJob(job);
              taskDefinition.addJob(newJob);
            } else {
              try {
                // A non-numeric ID throws NumberFormatException, which is logged below, and the
                // job is kept unchanged.
                Integer id = Integer.valueOf(idStr);
                GUID newGUID = oldQuickIDToNewGUID.get(id);
                // An ID with no migrated quickticket, for example 7 when no row had QuiID 7, only
                // logs a warning and keeps the old job.
                if(newGUID == null) {
                  SetupLogger.LOGGER.warn(QuickTicketServerPlugin.MSG.getMsg( "setup.error.quickTicketNotFound", taskId.toString(), id ));
                } else {
                  wasUpdated = true;
                  JobDefinition newJob = new JobDefinition("quickticket.taskplanner.createfromquickticketjob");
                  // For example, old ID "7" mapped to GUID g gives a new job whose quickticketid
                  // property is g.toString().
                  newJob.setProperty("quickticketid", newGUID.toString());
                  newJob.setProperty("quickticketsubject", job.getProperty("quickticketsubject"));
                  taskDefinition.removeJob(job);
                  taskDefinition.addJob(newJob);
                }
              } catch (NumberFormatException e) {
                SetupLogger.LOGGER.error(String.format("Old quickticket taskplanner task %s has no valid id! id=%s",
                    taskId.toString(), idStr
                ));
              }
            }
          }
        }
        if(wasUpdated) {
          // The modified definition is written back in a single update per task after all its jobs
          // have been checked.
          taskPlanner.updateTask(taskId, taskDefinition);
          SetupLogger.LOGGER.info("Updated task " + taskId);
        }
      });
    } else {
      SetupLogger.LOGGER.info("Taskplanner: not activated!");
    }
  }

  /**
   * Returns a new set with fixed values and QuiID 1, in the same shape as rows from loadData.
   */
  public QuickTicketDataSet createDataOfQuickTicketPasswordZurucksetzen() {
    QuickTicketDataSet row = new QuickTicketDataSet();
    row.setQuiID(1);
    row.setName("Passwort zurücksetzen");
    row.setResID(2);
    row.setPriID(60);
    row.setItiID(5);
    row.setKlaID(0);
    row.setProcessingTime(15);
    row.setSubject("Passwort zurücksetzen");
    row.setTicketText("Passwort vergessen");
    row.setIshtml(false);
    row.setProcessingText("Passwort zurückgesetzt");
    row.setIshtmlPt(false);
    row.setAktID(2);
    row.setAutomailSetting(0);
    row.setBunFeld1(null);
    row.setBunFeld2(null);
    row.setBunFeld3(null);
    row.setBunFeld4(null);
    row.setIdentifier(null);
    row.setBetID(0);
    return row;
  }
}
