/*
 * Describes the "form submitted" task planner trigger to the planner: it builds the editor fields
 * and placeholder list, validates and summarizes stored trigger properties, and creates
 * FormsTrigger instances that react to submissions. A trigger definition holds two string
 * properties, the mode ("when.any" or "when.specific") and, for the specific mode, the form GUID
 * as text. The editor options and the validation both keep only forms with submit type 3, so a
 * form that can be chosen in the editor also passes validation. Failures while looking up forms
 * are caught and turned into empty option lists, a "deleted" summary text or validation messages
 * instead of being thrown.
 */
package com.inet.helpdesk.plugins.taskplanner.server.trigger.formsubmitted;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.plugins.forms.server.api.FormsManager;
import com.inet.helpdesk.plugins.forms.server.api.model.FormField;
import com.inet.helpdesk.plugins.forms.server.api.model.HDForm;
import com.inet.helpdesk.plugins.taskplanner.HelpDeskTaskPlannerServerPlugin;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.FieldCondition;
import com.inet.taskplanner.server.api.field.LabelField;
import com.inet.taskplanner.server.api.field.SelectField;
import com.inet.taskplanner.server.api.trigger.Trigger;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerFactory;
import com.inet.taskplanner.server.api.trigger.TriggerInfo;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Factory for creating Trigger instances, responsible for validating trigger properties
 * and creating TriggerInfo for the UI.
 */
public class FormsTriggerFactory extends TriggerFactory<Trigger> {

  /**
   * The extension name of this trigger.
   */
  public static final String EXTENSION_NAME = "trigger.helpdesk.formsubmitted";

  /**
   * The property within the trigger definition properties map which tells the trigger whether it
   * should get executed if any form is submitted or only if a specific form is submitted.
   */
  public static final String PROPERTY_WHEN_TO_TRIGGER = "whenToTrigger";

  /**
   * Value for trigger when any form is submitted: {@value}
   */
  public static final String WHEN_TO_TRIGGER_ANY = "when.any";

  /**
   * Value for trigger when a specific form is submitted: {@value}
   */
  public static final String WHEN_TO_TRIGGER_SPECIFIC = "when.specific";

  /**
   * The property within the trigger definition properties map, which points to the {@link GUID} of
   * the form, which should trigger the task, if submitted.
   *
   * <p><b>Note:</b> Stores the GUID <b>as String</b>. We don't store the whole Form object!</p>
   */
  public static final String PROPERTY_FORM_ID = "formId";

  public FormsTriggerFactory() {
    super(EXTENSION_NAME);
  }

  @Override
  public TriggerInfo getInformation(@Nullable GUID triggerEditIndex) {
    final URL iconURL = getClass().getResource("/com/inet/helpdesk/plugins/taskplanner/structure/form_submitted_32.png");

    ArrayList<Field> fields = new ArrayList<>();

    ArrayList<LocalizedKey> whenOptions = new ArrayList<>();
    whenOptions.add(new LocalizedKey(WHEN_TO_TRIGGER_ANY, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("FormsTrigger.when.any")));
    whenOptions.add(new LocalizedKey(WHEN_TO_TRIGGER_SPECIFIC, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("FormsTrigger.when.specific")));
    // The mode select starts at "any", so a new trigger fires for every form until the user picks
    // a specific one.
    SelectField whenSelect = new SelectField(PROPERTY_WHEN_TO_TRIGGER, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("FormsTrigger.whenToTrigger"), whenOptions);
    whenSelect.setValue(WHEN_TO_TRIGGER_ANY);
    fields.add(whenSelect);

    // The same visibility condition is attached to whichever field is added next, so the form
    // choice or the hint appears only while the mode select equals "when.specific".
    ArrayList<LocalizedKey> formOptions = getFormOptions();
    final List<FieldCondition> conds = new ArrayList<>();
    conds.add(FieldCondition.visible(whenSelect, FieldCondition.OP.equals, WHEN_TO_TRIGGER_SPECIFIC));
    // With no eligible forms, a read-only hint replaces an empty select, and validate rejects the
    // specific mode in this same case.
    if (formOptions.isEmpty()) {
      LabelField noFormsLabel = new LabelField("FormsTrigger.noFormsAvailable.label", "", HelpDeskTaskPlannerServerPlugin.MSG.getMsg("FormsTrigger.noFormsAvailable"));
      noFormsLabel.setConditions(conds);
      fields.add(noFormsLabel);
    } else {
      SelectField formSelect = new SelectField(PROPERTY_FORM_ID, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("FormsTrigger.form"), formOptions);
      // Preselects the first form in the case-insensitive name order from getFormOptions, so a
      // stored formId exists even if the user never touches the select.
      if (formSelect.getValues().size() > 0) {
        formSelect.setValue(formSelect.getValues().get(0).getKey());
      }
      formSelect.setConditions(conds);
      fields.add(formSelect);
    }
    List<String> placeHolderKeys = new ArrayList<>();
    // Placeholders are only listed when editing an existing task, looked up by this GUID, whose
    // trigger uses the specific mode and whose form still exists; a new task or the "any" mode
    // gets an empty list.
    if (triggerEditIndex != null) {
      try {
        TaskDefinition taskDefinition = TaskPlanner.getInstance().getTaskDefinition(triggerEditIndex);
        if (taskDefinition != null) {
          taskDefinition.getTriggers().stream().filter(
              triggerDefinition -> EXTENSION_NAME.equals(triggerDefinition.getExtensionName()))
              .forEach(triggerDefinition -> {
                String when = triggerDefinition.getProperties().get(PROPERTY_WHEN_TO_TRIGGER);
                if (WHEN_TO_TRIGGER_SPECIFIC.equals(when)) {
                  String formIdStr = triggerDefinition.getProperties().get(PROPERTY_FORM_ID);
                  if (formIdStr != null && !formIdStr.isBlank()) {
                    // Any failure while parsing the id or loading the form is swallowed, leaving
                    // the placeholder list as built so far.
                    try {
                      HDForm form = FormsManager.getInstance().getForm(GUID.valueOf(formIdStr));
                      if (form != null) {
                        // These keys match the ones FormsTrigger puts into the placeholder map on
                        // submission. Field keys are de-duplicated case-sensitively and then
                        // sorted case-insensitively, so keys "b", "A", "c" yield form.field.A,
                        // form.field.b, form.field.c after the three form keys.
                        placeHolderKeys.add("form.id");
                        placeHolderKeys.add("form.name");
                        placeHolderKeys.add("form.title");
                        form.getSections().stream()
                            .flatMap(s -> s.getFields().stream())
                            .map(FormField::getKey)
                            .distinct()
                            .sorted(String.CASE_INSENSITIVE_ORDER)
                            .forEach(k -> placeHolderKeys.add("form.field." + k));
                      }
                    } catch (Exception ignore) {
                      // ignore
                    }
                  }
                }
              });
        }
      } catch (Exception ignore) {
        // ignore
      }
    }
    return new TriggerInfo(EXTENSION_NAME,
        HelpDeskTaskPlannerServerPlugin.MSG.getMsg("FormsTrigger.name"),
        HelpDeskTaskPlannerServerPlugin.MSG.getMsg("FormsTrigger.desc"),
        iconURL, "taskplanner.trigger.form-submitted",
        fields, placeHolderKeys);
  }

  /**
   * Returns the list of form options for the "form" select field.
   * Only forms with submit type {@code 3} are considered.
   *
   * @return the list of form options for the property field {@link FormsTriggerFactory#PROPERTY_FORM_ID}
   */
  private ArrayList<LocalizedKey> getFormOptions() {
    // Option keys are the form GUID strings, which is the format stored under PROPERTY_FORM_ID;
    // labels are names sorted ignoring case, so forms "beta" and "Alpha" are listed as Alpha,
    // beta.
    final ArrayList<LocalizedKey> formOptions = new ArrayList<>();
    try {
      List<HDForm> forms = FormsManager.getInstance().getAllForms();
      forms.stream()
          .filter(f -> f.getSubmitType() == 3)
          .sorted((a, b) -> a.getName().compareToIgnoreCase(b.getName()))
          .forEach(form -> formOptions.add(new LocalizedKey(form.getId().toString(), form.getName())));
    } catch (Exception ignore) {
      // On failure the error is logged and an empty or partly filled list is returned, which makes
      // the editor show the hint and validate reject the specific mode.
      HDLogger.error(ignore);
    }
    return formOptions;
  }

  /**
   * Checks are only made for the specific mode; "any", a missing mode or any other value passes
   * without checks.
   */
  @Override
  public void validate(@Nonnull TriggerDefinition triggerDefinition, GUID triggerEditIndex) throws ValidationException {
    Map<String, String> props = triggerDefinition.getProperties();

    String when = props.get(PROPERTY_WHEN_TO_TRIGGER);
    if (WHEN_TO_TRIGGER_SPECIFIC.equals(when)) {
      // Checks run in order: no eligible forms at all, then a missing or blank id, then an
      // unparsable id, an unknown form and finally a form whose submit type is not 3.
      if (getFormOptions().isEmpty()) {
        throw new ValidationException(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("FormsTrigger.error.noFormsAvailable"));
      }
      String formIdStr = props.get(PROPERTY_FORM_ID);
      if (formIdStr == null || formIdStr.isBlank()) {
        throw new ValidationException(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("FormsTrigger.error.formMissing"));
      }
      try {
        GUID formId = GUID.valueOf(formIdStr);
        HDForm form = FormsManager.getInstance().getForm(formId);
        if (form == null) {
          throw new ValidationException(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("FormsTrigger.error.formMissing"));
        }
        if (form.getSubmitType() != 3) {
          throw new ValidationException(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("FormsTrigger.error.invalidFormType"));
        }
      } catch (IllegalArgumentException e) {
        // An id that GUID.valueOf cannot parse is reported with the same "form missing" message as
        // an unknown form.
        throw new ValidationException(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("FormsTrigger.error.formMissing"));
      }
    }
  }

  @Override
  public SummaryInfo getSummary(@Nonnull TriggerDefinition triggerDefinition) {
    // A missing mode counts as "any", while every other value, including an unknown one, is
    // summarized as a specific form.
    String when = triggerDefinition.getProperties().getOrDefault(PROPERTY_WHEN_TO_TRIGGER, WHEN_TO_TRIGGER_ANY);
    List<SummaryEntry> entries = new ArrayList<>();
    if (WHEN_TO_TRIGGER_ANY.equals(when)) {
      entries.add(new SummaryEntry(null, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("FormsTrigger.summary.any")));
    } else {
      String formId = triggerDefinition.getProperties().get(PROPERTY_FORM_ID);
      String formName = formId;
      // A form that can no longer be found, or a lookup that throws, is shown with the "deleted"
      // text instead of the raw id.
      try {
        HDForm form = FormsManager.getInstance().getForm(GUID.valueOf(formId));
        if (form != null) {
          formName = form.getName();
        } else {
          formName = HelpDeskTaskPlannerServerPlugin.MSG.getMsg("FormsTrigger.summary.deleted");
        }
      } catch (Exception ignore) {
        formName = HelpDeskTaskPlannerServerPlugin.MSG.getMsg("FormsTrigger.summary.deleted");
      }
      entries.add(new SummaryEntry(null, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("FormsTrigger.summary.specific", formName)));
    }
    return new SummaryInfo(entries);
  }

  @Override
  public List<ZonedDateTime> getNextExecutionTimes(TriggerDefinition definition) {
    return super.getNextExecutionTimes(definition);
  }

  /**
   * FormsTrigger reads its mode and form id once in its constructor, so changed properties take
   * effect only through a new instance from this method.
   */
  @Override
  protected Trigger createInstanceFrom(@Nonnull TriggerDefinition trigger, @Nullable GUID taskID) {
    return new FormsTrigger(trigger, taskID);
  }

  /**
   * Offered only to a logged-in user who is a supporter; with no current user account it returns
   * false.
   */
  public boolean isAvailable() {
    UserAccount uacc = UserManager.getInstance().getCurrentUserAccount();
    return uacc != null && HDUsersAndGroups.isSupporter(uacc);
  }
}
