/*
 * Registers the change-classification job with the task planner: it builds the configuration form,
 * validates submitted definitions, renders a summary line and creates the job. The form has a
 * ticket id text field prefilled with the placeholder and a classification select field. The
 * select's options come from the shared FilterableFieldListGenerator, which getInformation first
 * asks to generate a list filtered to classifications. getSummary reads classification keys from
 * the same generator to turn the stored id back into a label. The job type is offered only to
 * users with configuration permission.
 */
package com.inet.helpdesk.plugins.taskplanner.server;

import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.plugins.taskplanner.HelpDeskTaskPlannerServerPlugin;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.DataEntry;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.SelectInputField;
import com.inet.taskplanner.server.api.field.TaskFieldListGenerator;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.job.ConditionInfo;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.job.JobInfo;
import com.inet.taskplanner.server.api.job.JobSummaryInfo;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.inet.taskplanner.server.api.series.SeriesDefinition;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Factory class for ChangeClassificationJob
 */
public class ChangeClassificationJobFactory extends JobFactory<ChangeClassificationJob> {

  public static final String EXTENSION_NAME = "taskplanner.helpdesk.change-classification";

  /**
   * Create a new ChangeClassificationJobFactory
   */
  public ChangeClassificationJobFactory(String extensionName) {
    super(extensionName);
  }

  @Override
  public List<ResultFlavor> getResultFlavors(JobDefinition jobDefinition) {
    return new ArrayList<>();
  }

  @Override
  @Nullable
  public Map<String, String> updateValues(@Nonnull JobDefinition patchedDefinition, @Nullable JobDefinition unpatchedDefinition, @Nullable SeriesDefinition seriesDefinition, @Nonnull GUID taskID) {
    // Pure delegation to the base class; no values are changed here.
    return super.updateValues(patchedDefinition, unpatchedDefinition, seriesDefinition, taskID);
  }

  protected FilterableFieldListGenerator getFieldListGenerator() {
    // The cast throws ClassCastException if the registered TaskFieldListGenerator is not a
    // FilterableFieldListGenerator.
    return (FilterableFieldListGenerator) ServerPluginManager.getInstance().getSingleInstance(TaskFieldListGenerator.class);
  }

  @Override
  public JobInfo getInformation(@Nullable GUID guid) {
    URL iconURL = getClass().getResource("/com/inet/helpdesk/plugins/taskplanner/structure/change_classification_32.png");
    String helpKey = "taskplanner.job.change-classification";
    String name = HelpDeskTaskPlannerServerPlugin.MSG.getMsg("ChangeClassificationName");
    String description = HelpDeskTaskPlannerServerPlugin.MSG.getMsg("ChangeClassificationDesc");
    getServerValuesConnector();

    List<Field> fields = new ArrayList<>();
    // Input Field for ticket-id
    TextField textField = new TextField(ChangeClassificationJob.PROPERTY_TICKETID, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("TicketIDLabel"));
    // The placeholder is only a visible prompt; ChangeClassificationJob's constructor rejects it,
    // so the user must enter a real ticket id.
    textField.setValue(TicketCreatedSeries.PLACEHOLDER_TICKET_ID);
    fields.add(textField);

    FilterableFieldListGenerator fieldListGenerator = getFieldListGenerator();
    // restrict the generated field list to classifications
    fieldListGenerator.generateFilterableFieldList(new HashSet<String>(){{ add("FilterTypeClassification"); }});

    // Input field for Classification-ID
    SelectInputField classificationField = new SelectInputField("Classification", HelpDeskTaskPlannerServerPlugin.MSG
        .getMsg("classificationLabel"), 3);
    // Read after the filtered list has been generated.
    ArrayList<DataEntry> classificationKeys = fieldListGenerator.getClassificationKeys();
    // The first classification becomes the preselected value and label; with a null or empty list
    // the field is left without a default.
    if (null != classificationKeys && classificationKeys.size()>0) {
      classificationField.setValue(classificationKeys.get(0).getValue());
      classificationField.setDisplay(classificationKeys.get(0).getLabel());
    }

    fields.add(classificationField);

    // The condition list and the trailing list are both empty.
    return new JobInfo(getExtensionName(), name, description, iconURL, helpKey, new ConditionInfo(new ArrayList<>()), fields, new ArrayList<>());
  }

  @Override
  protected void validate(@Nonnull JobDefinition definition, @Nullable GUID guid) throws ValidationException {
    Map<String,String> props = definition.getProperties();
    // Only presence is checked here; whether the id is numeric is checked later, when the job is
    // constructed.
    if(props.get(ChangeClassificationJob.PROPERTY_TICKETID) == null || props.get(ChangeClassificationJob.PROPERTY_TICKETID).isEmpty()){
      throw new ValidationException(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("ErrorNoTicketEmpty"));
    }
    // An empty string passes this check but fails Integer.valueOf in the job constructor.
    if(props.get("Classification") == null){
      throw new ValidationException(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("ErrorNoClassification"));
    }
  }

  @Override
  protected void validateCondition(@Nonnull JobDefinition jobDefinition) throws ValidationException {
    // NOP
  }

  @Override
  public boolean isAvailable() {
    return SystemPermissionChecker.checkAccess(Permission.CONFIGURATION);
  }

  @Override
  public JobSummaryInfo getSummary(@Nonnull JobDefinition definition) {
    ArrayList<SummaryEntry> summary = new ArrayList<>();

    String classId = definition.getProperty("Classification");
    // Matches the stored id against each entry's value, e.g. "5" resolves to the label of the
    // entry whose value is "5". A null id, or one not found among the current keys, falls back to
    // the "CategoryNoLonger" message.
    String valueString = (String) getFieldListGenerator().getClassificationKeys().stream()
        .filter((k)-> classId != null && classId.equals(k.getValue()))
        .findFirst()
        .map(DataEntry::getLabel)
        .orElse(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("CategoryNoLonger"));

    summary.add(new SummaryEntry("", HelpDeskTaskPlannerServerPlugin.MSG.getMsg("ChangeClassificationSummaryLabel", valueString)));
    return new JobSummaryInfo(summary, new ArrayList<>());
  }

  @Override
  protected ChangeClassificationJob createInstanceFrom(@Nonnull JobDefinition definition, @Nullable GUID taskID) {
    // The task id is not used; the job is built from the definition alone.
    return new ChangeClassificationJob(definition);
  }

  protected ServerValuesConnector getServerValuesConnector() {
    return ServerPluginManager.getInstance().getSingleInstance(ServerValuesConnector.class);
  }
}
