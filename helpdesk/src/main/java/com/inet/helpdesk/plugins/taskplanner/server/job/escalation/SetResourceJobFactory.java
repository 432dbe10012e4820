/*
 * Describes the set-resource job to the task planner. getInformation offers a ticket ID text field
 * prefilled with "{Ticket ID}" and a resource select field keyed "Resource.noCustomEntry".
 * validate checks the ticket ID, getSummary maps the stored resource number back to its label, and
 * createInstanceFrom builds the SetResourceJob. SetResourceJob reads these same property keys, so
 * both sides must change together. Only logged-in supporters are offered this job.
 */
package com.inet.helpdesk.plugins.taskplanner.server.job.escalation;

import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.plugins.taskplanner.HelpDeskTaskPlannerServerPlugin;
import com.inet.helpdesk.plugins.taskplanner.server.FilterableFieldListGenerator;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.taskplanner.server.api.DataEntry;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.SelectInputField;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.job.ConditionInfo;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.job.JobInfo;
import com.inet.taskplanner.server.api.job.JobSummaryInfo;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Factory for the job that sets the resource of tickets
 */
public class SetResourceJobFactory extends JobFactory<SetResourceJob> {


  /**
   * Name of the Job/Worker.
   */
  public static final String EXTENSION_NAME = "taskplanner.helpdesk.escalation";


  public SetResourceJobFactory() {
    super(EXTENSION_NAME);
  }


  @Override
  public List<ResultFlavor> getResultFlavors(JobDefinition definition) {
    // No result flavors are produced for any definition.
    return new ArrayList<>();
  }

  @Override
  protected void validateCondition(@Nonnull JobDefinition def) throws ValidationException {
    //nothing needed
  }


  /**
   * @see com.inet.taskplanner.server.api.job.JobFactory#getInformation(GUID)
   *
   * @param taskID @inheritDoc
   * @return @inheritDoc
   */
  @Override
  public JobInfo getInformation(@Nullable GUID taskID) {
    // icon
    URL iconURL = getClass().getResource("/com/inet/helpdesk/plugins/taskplanner/structure/escalation_32.png");
    // help
    String helpKey = "taskplanner.job.escalation";

    String name = HelpDeskTaskPlannerServerPlugin.MSG.getMsg("EscalationName");
    String description = HelpDeskTaskPlannerServerPlugin.MSG.getMsg("EscalationDesc");

    // Fields
    List<Field> fields = new ArrayList<>();

    TextField textField = new TextField("Ticket ID", HelpDeskTaskPlannerServerPlugin.MSG.getMsg("TicketIDLabel"));
    textField.setValue("{Ticket ID}");
    fields.add(textField);

    FilterableFieldListGenerator generator = getFieldListGenerator();

    // SetResourceJob and getSummary both read the chosen resource under the key
    // "Resource.noCustomEntry".
    SelectInputField f = new SelectInputField("Resource.noCustomEntry", Tickets.FIELD_RESOURCE_GUID.getLabel(), 1);

    // Resources
    ArrayList<DataEntry> resourceKeys = generator.getResourceKeys(false, false);
    // The first resource becomes the preselected value; with no resources, the field starts empty.
    if (resourceKeys != null && resourceKeys.size() > 0) {
      f.setValue(resourceKeys.get(0).getValue());
      f.setDisplay(resourceKeys.get(0).getLabel());
    }
    fields.add(f);

    return new JobInfo(getExtensionName(), name, description, iconURL, helpKey, new ConditionInfo(new ArrayList<>()), fields, new ArrayList<>());
  }

  @Override
  protected void validate(@Nonnull JobDefinition def, @Nullable GUID taskID) throws ValidationException {
    Map<String, String> props = def.getProperties();
    // Only the ticket ID is checked: a definition without a resource passes, and the job then uses
    // resource number -1.
    if (props.get("Ticket ID") == null || props.get("Ticket ID").isEmpty()) {
      throw new ValidationException(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("ErrorNoTicketEmpty"));
    }

  }

  @Override
  public JobSummaryInfo getSummary(@Nonnull JobDefinition definition) {
    ArrayList<SummaryEntry> summary = new ArrayList<>();

    String resId = definition.getProperty("Resource.noCustomEntry");
    // A stored value of "2" gives the label of the resource entry with value "2"; a null or
    // unknown value leaves an empty label in the summary text.
    String valueString = getFieldListGenerator().getResourceKeys(false, false).stream()
        .filter(k -> resId != null && resId.equals(k.getValue()))
        .findFirst()
        .map(DataEntry::getLabel)
        .orElse("");
    summary.add(new SummaryEntry("", HelpDeskTaskPlannerServerPlugin.MSG.getMsg("EscalationSummaryLabel", valueString)));

    return new JobSummaryInfo(summary, new ArrayList<>());
  }

  @Override
  protected SetResourceJob createInstanceFrom(@Nonnull JobDefinition definition, @Nullable GUID taskID) {
    return new SetResourceJob(definition, taskID);
  }

  /**
   * getInformation and getSummary both call this method, so a subclass can swap the source of
   * resource keys.
   */
  protected FilterableFieldListGenerator getFieldListGenerator() {
    return FilterableFieldListGenerator.getInstance();
  }

  @Override
  public boolean isAvailable() {
    UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
    // Unavailable when no account is logged in; otherwise available only to supporters.
    return currentUserAccount != null && HDUsersAndGroups.isSupporter(currentUserAccount);
  }
}
