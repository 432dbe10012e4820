/*
 * Registers the create-from-quick-ticket job: it builds its form, validates definitions, renders a
 * summary and creates the job. getInformation loads every quick ticket from the connector into the
 * quickTicketsData field. It offers them in a select field with a subject text field, or shows an
 * informational label when none exist. getSummary looks up display names only in that cached list,
 * so names resolve only after getInformation has loaded data on this factory instance. The job
 * type is offered only to users with configuration permission.
 */
package com.inet.helpdesk.plugins.taskplanner.server;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.core.model.ticket.QuickTicket;
import com.inet.helpdesk.plugins.taskplanner.HelpDeskTaskPlannerServerPlugin;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.LabelField;
import com.inet.taskplanner.server.api.field.SelectField;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.job.ConditionInfo;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.job.JobInfo;
import com.inet.taskplanner.server.api.job.JobSummaryInfo;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Factory class for CreateFromQuickTicketJob
 */
public class CreateFromQuickTicketJobFactory extends JobFactory<CreateFromQuickTicketJob> {

  public static final String EXTENSION_NAME = "taskplanner.helpdesk.createfromquickticketjob";

  /**
   * Starts empty and is replaced on each successful getInformation call. An SQLException leaves
   * the previous contents in place.
   */
  private List<QuickTicket> quickTicketsData = new ArrayList<>();
  /**
   * Create a new CreateFromQuickTicketJobFactory
   */
  public CreateFromQuickTicketJobFactory(String identifier) {
    super(identifier);
  }

  @Override
  public JobInfo getInformation(@Nullable GUID guid) {
    String name = HelpDeskTaskPlannerServerPlugin.MSG.getMsg("CreateFromQuickTicket");
    String description = HelpDeskTaskPlannerServerPlugin.MSG.getMsg("CreateFromQuickTicketDesc");
    URL iconURL = getClass().getResource("/com/inet/helpdesk/plugins/taskplanner/structure/toquickticket_32.png");
    String helpKey = "taskplanner.job.quickticket";

    // generate SelectField
    List<Field> fields = new ArrayList<>();
    TicketDataConnector tdc = getTicketDataConnector();
    try {
      quickTicketsData = tdc.getAllQuickTickets();
      if (quickTicketsData.size() > 0) {
        // Each key is the quick ticket id as a decimal string, e.g. 12 becomes "12". getSummary
        // compares against this form, and the job parses it with Integer.valueOf.
        ArrayList<LocalizedKey> quickTickets =
            quickTicketsData.stream()
                .map((q) -> new LocalizedKey("" + q.getQuickTicketId(), q.getQuickTicketDisplayString()))
                .collect(Collectors.toCollection(ArrayList::new));
        SelectField quickTicketSelect = new SelectField(CreateFromQuickTicketJob.PROPERTY_QUICKTICKET_ID,
            HelpDeskTaskPlannerServerPlugin.MSG.getMsg("CreateFromQuickTicket.QuickTicket"), quickTickets);

        // The first quick ticket is preselected.
        quickTicketSelect.setValue(quickTickets.get(0).getKey());
        fields.add(quickTicketSelect);

        // generate TextField
        TextField subjectField = new TextField(CreateFromQuickTicketJob.PROPERTY_QUICKTICKET_SUBJECT, HelpDeskTaskPlannerServerPlugin.MSG
            .getMsg("CreateFromQuickTicket.QuickTicketSubject"));
        fields.add(subjectField);
      } else {
        // With no quick tickets, no id field is offered, so a saved definition fails validate()
        // for the missing id.
        LabelField label = new LabelField("CreateFromQuickTicket.NoQuickTickets",
            HelpDeskTaskPlannerServerPlugin.MSG.getMsg("CreateFromQuickTicketLabel"),
            HelpDeskTaskPlannerServerPlugin.MSG.getMsg("CreateFromQuickTicket.NoQuickTickets.text"));
        fields.add(label);
      }
    } catch (SQLException e) {
      // The error is only logged; the returned JobInfo carries whatever fields were added before
      // the failure, possibly none.
      HDLogger.error(e);
    }

    return new JobInfo(getExtensionName(), name, description, iconURL, helpKey, new ConditionInfo(new ArrayList<>()),
        fields, new ArrayList<>());
  }

  protected TicketDataConnector getTicketDataConnector() {
    return ServerPluginManager.getInstance().getSingleInstance(TicketDataConnector.class);
  }

  @Override
  protected void validate(@Nonnull JobDefinition definition, @Nullable GUID guid) throws ValidationException {
    Map<String, String> props = definition.getProperties();
    // Only the id is required; the subject may be absent.
    if (props.get(CreateFromQuickTicketJob.PROPERTY_QUICKTICKET_ID) == null) {
      throw new ValidationException(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("CreateFromQuickTicket.QuickTicketMissing"));
    }
  }

  @Override
  public JobSummaryInfo getSummary(@Nonnull JobDefinition definition) {
    ArrayList<SummaryEntry> summary = new ArrayList<>();
    String quickticketid = definition.getProperty(CreateFromQuickTicketJob.PROPERTY_QUICKTICKET_ID);

    // If no quick ticket is selected, return the placeholder entry.
    if (quickticketid == null) {
      summary.add(new SummaryEntry("", HelpDeskTaskPlannerServerPlugin.MSG.getMsg("CreateQuickTicketNeedQuickTicket")));
      return new JobSummaryInfo(summary, new ArrayList<>());
    }

    // For example, id "12" picks the cached quick ticket with id 12; an id not in the cache gives
    // an empty name.
    String quickticketname = quickTicketsData.stream()
        .filter((k) -> (("" + k.getQuickTicketId()).equals(quickticketid)))
        .findFirst()
        .map(QuickTicket::getQuickTicketDisplayString)
        .orElse("");
    summary.add(new SummaryEntry("", HelpDeskTaskPlannerServerPlugin.MSG
        .getMsg("CreateFromQuickTicketSummaryInfoValue", quickticketname)));
    return new JobSummaryInfo(summary, new ArrayList<>());
  }

  @Override
  protected CreateFromQuickTicketJob createInstanceFrom(@Nonnull JobDefinition definition, @Nullable GUID taskID) {
    // The task id is not used; the job is built from the definition alone.
    return new CreateFromQuickTicketJob(definition);
  }

  @Override
  public List<ResultFlavor> getResultFlavors(JobDefinition jobDefinition) {
    return new ArrayList<>();
  }

  @Override
  protected void validateCondition(@Nonnull JobDefinition jobDefinition) throws ValidationException {
    // NOP
  }

  @Override
  public boolean isAvailable() {
    return SystemPermissionChecker.checkAccess(Permission.CONFIGURATION);
  }
}
