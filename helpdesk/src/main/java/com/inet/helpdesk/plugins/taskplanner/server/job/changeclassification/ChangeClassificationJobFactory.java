/*
 * Describes the change-classification job to the task planner. getInformation offers a ticket ID
 * text field prefilled with the "{Ticket ID}" placeholder and a select field for the
 * classification. validate rejects definitions that lack either property, getSummary turns the
 * stored classification ID back into its label, and createInstanceFrom builds the
 * ChangeClassificationJob. The property keys "Ticket ID" and
 * Tickets.FIELD_CLASSIFICATION_ID.getKey() are the ones the job constructor reads, so renaming a
 * key on one side breaks the other. The job is offered only to logged-in supporters.
 */
package com.inet.helpdesk.plugins.taskplanner.server.job.changeclassification;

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
import com.inet.taskplanner.server.api.series.SeriesDefinition;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Factory for the job that changes the classification of tickets
 */
public class ChangeClassificationJobFactory extends JobFactory<ChangeClassificationJob> {


  /**
   * Name of the Job/Worker.
   */
  public static final String EXTENSION_NAME = "taskplanner.helpdesk.change-classification";


  public ChangeClassificationJobFactory() {
    super(EXTENSION_NAME);
  }


  @Override
  public List<ResultFlavor> getResultFlavors(JobDefinition definition) {
    // The job produces no result flavors, so an empty list is returned for every definition.
    return new ArrayList<>();
  }

  @Override
  public @Nullable Map<String, String> updateValues(@Nonnull JobDefinition patchedDefinition,
                                                    @Nullable JobDefinition unpatchedDefinition,
                                                    @Nullable SeriesDefinition seriesDefinition,
                                                    @Nonnull GUID id) {
    // Adds no behavior over JobFactory; the result comes straight from the superclass.
    return super.updateValues(patchedDefinition, unpatchedDefinition, seriesDefinition, id);

  }

  /**
   * Both getInformation and getSummary get their classification keys through this method, so a
   * subclass can supply a different generator.
   */
  protected FilterableFieldListGenerator getFieldListGenerator() {
    return FilterableFieldListGenerator.getInstance();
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
    URL iconURL = getClass().getResource("/com/inet/helpdesk/plugins/taskplanner/structure/change_classification_32.png");
    // help
    String helpKey = "taskplanner.job.change-classification";

    String name = HelpDeskTaskPlannerServerPlugin.MSG.getMsg("ChangeClassificationName");
    String description = HelpDeskTaskPlannerServerPlugin.MSG.getMsg("ChangeClassificationDesc");

    // Fields
    List<Field> fields = new ArrayList<>();

    // The field key must stay "Ticket ID" because validate and the job constructor read the
    // property under that name; the default "{Ticket ID}" is a placeholder that the job rejects if
    // it is never replaced.
    TextField textField = new TextField("Ticket ID", HelpDeskTaskPlannerServerPlugin.MSG.getMsg("TicketIDLabel"));
    textField.setValue("{Ticket ID}");
    fields.add(textField);

    FilterableFieldListGenerator generator = getFieldListGenerator();
    // Classifications
    ArrayList<DataEntry> classificationKeys = generator.getClassificationKeys();
    SelectInputField f = new SelectInputField(Tickets.FIELD_CLASSIFICATION_ID.getKey(), HelpDeskTaskPlannerServerPlugin.MSG.getMsg("classificationLabel"), 3);
    // The first classification key becomes the preselected value and display text; with a null or
    // empty key list, the field starts without a value.
    if (classificationKeys != null && classificationKeys.size() > 0) {
      f.setValue(classificationKeys.get(0).getValue());
      f.setDisplay(classificationKeys.get(0).getLabel());
    }
    fields.add(f);

    // The empty ConditionInfo list means the job offers no conditions, which matches the empty
    // validateCondition.
    return new JobInfo(getExtensionName(), name, description, iconURL, helpKey, new ConditionInfo(new ArrayList<>()), fields, new ArrayList<>());
  }

  @Override
  protected void validate(@Nonnull JobDefinition def, @Nullable GUID taskID) throws ValidationException {
    Map<String, String> props = def.getProperties();
    // A missing or empty ticket ID is refused here, before any job is built; the classification
    // only has to be present, because the job parses its number later.
    if (props.get("Ticket ID") == null || props.get("Ticket ID").isEmpty()) {
      throw new ValidationException(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("ErrorNoTicketEmpty"));
    }
    if (props.get(Tickets.FIELD_CLASSIFICATION_ID.getKey()) == null) {
      throw new ValidationException(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("ErrorNoClassification"));
    }
  }

  @Override
  protected void validateCondition(@Nonnull JobDefinition def) throws ValidationException {
    //nothing needed
  }

  @Override
  public boolean isAvailable() {
    UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
    // A null current account, as when nobody is logged in, makes the job unavailable instead of
    // failing in the supporter check.
    return currentUserAccount != null && HDUsersAndGroups.isSupporter(currentUserAccount);
  }

  @Override
  public JobSummaryInfo getSummary(@Nonnull JobDefinition definition) {
    ArrayList<SummaryEntry> summary = new ArrayList<>();
    String classId = definition.getProperty(Tickets.FIELD_CLASSIFICATION_ID.getKey());
    // Finds the label of the key whose value equals the stored ID, so a stored "5" gives the label
    // of the entry with value "5"; a null ID, or an ID no longer in the list, falls back to the
    // "CategoryNoLonger" message.
    String valueString = getFieldListGenerator().getClassificationKeys().stream()
        .filter(k -> classId != null && classId.equals(k.getValue()))
        .findFirst()
        .map(DataEntry::getLabel)
        .orElse(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("CategoryNoLonger"));
    summary.add(new SummaryEntry("", HelpDeskTaskPlannerServerPlugin.MSG.getMsg("ChangeClassificationSummaryLabel", valueString)));
    return new JobSummaryInfo(summary, new ArrayList<>());
  }

  @Override
  protected ChangeClassificationJob createInstanceFrom(@Nonnull JobDefinition definition, @Nullable GUID taskID) {
    return new ChangeClassificationJob(definition, taskID);
  }
}
