package com.inet.helpdesk.plugins.taskplanner.server.trigger.emailreceived;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtension;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.plugins.taskplanner.HelpDeskTaskPlannerServerPlugin;
import com.inet.helpdesk.plugins.taskplanner.server.FilterFieldValues;
import com.inet.helpdesk.plugins.taskplanner.server.FilterableFieldListGenerator;
import com.inet.helpdesk.plugins.taskplanner.server.HDPlaceholders;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.trigger.Trigger;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerFactory;
import com.inet.taskplanner.server.api.trigger.TriggerInfo;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link TriggerFactory} for creating an {@link EmailReceivedTrigger}.
 */
public class EmailReceivedTriggerFactory extends TriggerFactory<com.inet.taskplanner.server.api.trigger.Trigger> implements TicketActionExtensionFactory {

  /** id */
  public final static String EXTENSION_NAME = "trigger.helpdesk.emailreceived";

  /** id */
  final static String SUBJECT_FILTER = "SUBJECT_FILTER";

  /** id */
  final static String SENDER_FILTER = "RECIPIENT_FILTER";

  /** id */
  final static String RECIPIENT_FILTER = "EMAIL_IN_RECIPIENT_FILTER";

  /** id */
  final static String BODY_FILTER = "BODY_FILTER";

  /**
   * A {@link FilterableFieldListGenerator} was used to create this fields.
   */
  private FilterFieldValues fieldValues;


  /**
   * Create a new factory calling the super with the id of the factory {@link #EXTENSION_NAME}.
   */
  public EmailReceivedTriggerFactory() {
    super(EXTENSION_NAME);
  }

  @Override
  public TriggerInfo getInformation(@Nullable GUID taskGuid) {
    // fieldValues is assigned here. validate() and getSummary() create it on first use if
    // getInformation has not yet run on this instance.
    fieldValues = new FilterFieldValues(getFieldListGenerator());

    //get icon for EmailReceivedTrigger
    URL iconURL = getClass().getResource("/com/inet/helpdesk/plugins/taskplanner/structure/receivemail_32.png");

    // create here your additional parameters which uses your trigger
    List<Field> fields = new ArrayList<>();
    TextField subject = new TextField(SUBJECT_FILTER, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("EmailReceivedTrigger.subjectmustcontain"));
    subject.setPlaceholder(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("EmailReceivedTrigger.subjectmustcontain.placeholder"));
    fields.add(subject);
    TextField sender = new TextField(SENDER_FILTER, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("EmailReceivedTrigger.sendermustcontain"));
    sender.setPlaceholder(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("EmailReceivedTrigger.sendermustcontain.placeholder"));
    fields.add(sender);
    TextField recip = new TextField(RECIPIENT_FILTER, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("EmailReceivedTrigger.emailinmustcontain"));
    recip.setPlaceholder(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("EmailReceivedTrigger.emailinmustcontain.placeholder"));
    fields.add(recip);
    TextField body = new TextField(BODY_FILTER, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("EmailReceivedTrigger.bodytextmustcontain"));
    body.setPlaceholder(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("EmailReceivedTrigger.bodytextmustcontain.placeholder"));
    fields.add(body);

    // The generic filter-field chooser fields are appended after the four email text filters.
    ArrayList<Field> filterFieldChooser = fieldValues.getFilterFieldChooser();
    fields.addAll(filterFieldChooser);

    List<String> placeholderKeys = HDPlaceholders.getHDPlaceholderKeys();

    // EXTENSION_NAME is the same id passed to super in the constructor. Both must stay equal for
    // the info to match this factory.
    return new TriggerInfo(EXTENSION_NAME, // extension id
        HelpDeskTaskPlannerServerPlugin.MSG.getMsg("EmailReceivedTrigger.name"), // name of trigger
        HelpDeskTaskPlannerServerPlugin.MSG.getMsg("EmailReceivedTrigger.desc"), // description of trigger
        iconURL, // icon of trigger
        "taskplanner.trigger.email-received", // link to the help
        fields, // additional parameter for this trigger
        placeholderKeys); // placeholders which can used in this trigger
  }

  /**
   * Returns the generator for the filterable fields.
   *
   * @return the {@link FilterableFieldListGenerator}
   */
  public FilterableFieldListGenerator getFieldListGenerator() {
    return FilterableFieldListGenerator.getInstance();
  }

  /**
   * Validates the TriggerDefinition
   *
   * @param definition the TriggerDefinition which be validates
   * @param taskGuid the GUID of the task
   * @throws ValidationException when the validation is not successful
   */
  @Override
  public void validate(@Nonnull TriggerDefinition definition, GUID taskGuid) throws ValidationException {
    if (fieldValues == null) { fieldValues = new FilterFieldValues(getFieldListGenerator()); }
    fieldValues.validate(definition, taskGuid);
  }

  /**
   * Generates a readable summary of the {@link TriggerDefinition}
   *
   * @param definition the {@link TriggerDefinition} which should get the summary
   * @return a {@link SummaryInfo}
   */
  @Override
  public SummaryInfo getSummary(@Nonnull TriggerDefinition definition) {
    String baseMsg = HelpDeskTaskPlannerServerPlugin.MSG.getMsg("EmailReceivedTrigger.summary");
    Map<String, String> props = definition.getProperties();
    String subjectFilter = props.getOrDefault(EmailReceivedTriggerFactory.SUBJECT_FILTER, "");
    // A blank or missing filter is left out of the summary. Example: only the subject "Invoice"
    // set gives the base message, then ", " and the subject part.
    if ( subjectFilter != null && !subjectFilter.isBlank()) {
      baseMsg += ", " + HelpDeskTaskPlannerServerPlugin.MSG.getMsg("EmailReceivedTrigger.summary.subject", subjectFilter);
    }
    String senderFilter = props.getOrDefault(EmailReceivedTriggerFactory.SENDER_FILTER, "");
    if ( senderFilter != null && !senderFilter.isBlank()) {
      baseMsg += ", " + HelpDeskTaskPlannerServerPlugin.MSG.getMsg("EmailReceivedTrigger.summary.sender", senderFilter);
    }
    String recipFilter = props.getOrDefault(EmailReceivedTriggerFactory.RECIPIENT_FILTER, "");
    if ( recipFilter != null && !recipFilter.isBlank()) {
      baseMsg += ", " + HelpDeskTaskPlannerServerPlugin.MSG.getMsg("EmailReceivedTrigger.summary.recipient", recipFilter);
    }
    String bodyFilter = props.getOrDefault(EmailReceivedTriggerFactory.BODY_FILTER, "");
    if ( bodyFilter != null && !bodyFilter.isBlank()) {
      baseMsg += ", " + HelpDeskTaskPlannerServerPlugin.MSG.getMsg("EmailReceivedTrigger.summary.bodytext", bodyFilter);
    }

    // The assembled text is passed as the base message. The shared filter fields then extend it in
    // the current client language.
    if (fieldValues == null) { fieldValues = new FilterFieldValues(getFieldListGenerator()); }
    return fieldValues.getSummary(definition, currentLanguage(), baseMsg, "EmailReceivedTrigger.summary", "TicketCreatedSeriesSummaryInfoLabel");
  }

  /**
   * Returns the current language as language-tag.
   *
   * @return the current language
   */
  private String currentLanguage() {
    // The language comes from the locale bound to the current thread, not from the definition.
    return ClientLocale.getThreadLocale().toLanguageTag();
  }

  /**
   * Generates a {@link EmailReceivedTrigger} from the {@link TriggerDefinition}.
   *
   * @param definition - the {@link TriggerDefinition} which should run. Can not be null.
   * @param taskID - the GUID of the corresponding task. May be null.
   * @return the new trigger
   */
  @Override
  protected com.inet.taskplanner.server.api.trigger.Trigger createInstanceFrom(@Nonnull TriggerDefinition definition, @Nullable GUID taskID) {
    // Every instance is forced into action-based triggering, whatever was stored in the
    // definition. This changes the passed definition itself.
    definition.setProperty("PROPERTY_WHEN_TO_TRIGGER", "WHEN_TO_TRIGGER_ON_TICKET_ACTION");
    return new EmailReceivedTrigger(definition, taskID);
  }

    /**
     * Returns true in case of the current user is an 'Supporter' user. If not then
     * false.
     *
     * @return true when this user has access to this trigger otherwise
     *         false
     */
    public boolean isAvailable() {
      UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();

      // Without a current account, for example with no logged-in user, the trigger is unavailable.
      return currentUserAccount != null && HDUsersAndGroups.isSupporter(currentUserAccount);
    }

  @Override
  public Map<String, String> updateValues(@Nonnull TriggerDefinition definition, GUID taskID) {
    // The resource display value is refreshed in the definition before the superclass computes the
    // values, so they reflect the update.
    FilterableFieldListGenerator.updateResourceDisplayValueIfNecessary(definition);
    return super.updateValues(definition, taskID);
  }

  /**
   * no {@link TicketActionExtension} is looking for actions from the {@link EmailReceivedTrigger}.
   *
   * @param operationChangedTicket the current {@link OperationChangedTicket} of the ticket which changes
   * @param actionVO the current {@link ActionVO} which will be applied
   * @param extensionArguments the {@link ExtensionArguments}
   * @param mutableReaStepData the {@link MutableReaStepData} which is used for the textfields
   * @return null
   */
  @Nullable
  public TicketActionExtension createIfApplicable(@Nonnull OperationChangedTicket operationChangedTicket, @Nonnull ActionVO actionVO, @Nonnull ExtensionArguments extensionArguments, @Nonnull MutableReaStepData mutableReaStepData) {
    // Always null: this factory never adds a ticket action extension. The trigger gets actions
    // through the listener registration instead.
    return null;
  }

}
