/*
 * Builds, checks and summarizes a task planner action that sets one ticket field to one configured
 * value on the tickets named by a ticket ID property. getInformation walks all registered ticket
 * field definitions, offers the usable ones in a field selector and adds one value input per kind
 * of field, each shown only while the selector holds a matching key. It also stores the category
 * and resource option lists that getSummary later reads, so getInformation must have run on the
 * same instance first. validate dry-runs the configured value against an empty ticket data object,
 * getSummary turns the stored properties into readable text, and createInstanceFrom picks the
 * property that fits the chosen field's display type and passes it to SetTicketFieldAction.
 */
package com.inet.helpdesk.plugins.taskplanner.server.action.setticketfield;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.UnitConfigProperty;
import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.field.fieldtypes.FieldType;
import com.inet.field.fieldtypes.FieldTypeSelect_MultiString;
import com.inet.field.fieldtypes.FieldTypeTime;
import com.inet.field.fieldtypes.HasSelectOptions;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.SelectEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.plugins.taskplanner.HelpDeskTaskPlannerServerPlugin;
import com.inet.helpdesk.plugins.taskplanner.server.FilterableFieldListGenerator;
import com.inet.helpdesk.plugins.taskplanner.server.HDPlaceholderUtils;
import com.inet.helpdesk.plugins.taskplanner.server.HDPlaceholders;
import com.inet.helpdesk.plugins.taskplanner.server.RatingField;
import com.inet.helpdesk.plugins.taskplanner.server.series.ticketcreated.TicketCreatedSeries;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.taskplanner.server.api.DataEntry;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.action.ResultActionInfo;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.BooleanField;
import com.inet.taskplanner.server.api.field.CurrencyField;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.FieldCondition;
import com.inet.taskplanner.server.api.field.FieldCondition.OP;
import com.inet.taskplanner.server.api.field.FloatField;
import com.inet.taskplanner.server.api.field.LabelField;
import com.inet.taskplanner.server.api.field.NumberField;
import com.inet.taskplanner.server.api.field.SelectField;
import com.inet.taskplanner.server.api.field.SelectInputField;
import com.inet.taskplanner.server.api.field.TextAreaField;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.field.TimeField;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Action to set and update values in the tickets.
 */
@SuppressWarnings("java:S1192")
public class SetTicketFieldActionFactory extends ResultActionFactory<SetTicketFieldAction>
{

  /**
   * Prefix of the three filter-type keys below; the category and resource keys are put into the
   * field selector in place of the category and resource field keys.
   */
  public static final String PROPERTY_FILTER_TYPE = "FilterType";

  public static final String PROPERTY_FILTER_TYPE_NONE = PROPERTY_FILTER_TYPE + "None";

  public static final String PROPERTY_FILTER_TYPE_CATEGORY = PROPERTY_FILTER_TYPE + "Category";

  public static final String PROPERTY_FILTER_TYPE_RESOURCE = PROPERTY_FILTER_TYPE + "Resource";

  /**
   * Property that createInstanceFrom reads as the category value when the selector holds
   * PROPERTY_FILTER_TYPE_CATEGORY.
   */
  public static final String PROPERTY_CATEGORY = "Category";

  /**
   * getInformation drops every generated form field whose key contains this text.
   */
  public static final String PROPERTY_INCLUDE_SUB_CATEGORIES = "IncludeSubcategories";

  /**
   * Base key of the resource select; the value is read from this key plus ".noCustomEntry", the
   * suffix passed to the field list generator.
   */
  public static final String PROPERTY_RESOURCE = "Resource";

  /**
   * The extension name of this action.
   */
  public static final String EXTENSION_NAME = "result.setticketfield";
  
  /**
   * Property holding the chosen field key, or one of the two filter-type keys for category and
   * resource; validate, getSummary and createInstanceFrom all switch on it, so it must be set,
   * since a switch on a null String throws NullPointerException.
   */
  public static final String FIELD_TO_CHANGE = "fieldToChange";

  /**
   * Each *_VALUE_TO_SET key below names the property of one value input; extractFromType picks the
   * one that fits a display type, so a saved definition may carry several of them but only the
   * matching one is read.
   */
  public static final String TEXT_FIELD_VALUE_TO_SET = "textFieldValueToSet";
  
  public static final String TEXT_AREA_VALUE_TO_SET = "textAreaValueToSet";
  
  public static final String BOOLEAN_VALUE_TO_SET = "booleanValueToSet";

  /**
   * Shared by both date inputs; holds a signed whole number of minutes relative to execution, or a
   * placeholder, and validate requires Integer.valueOf to parse it.
   */
  public static final String DATE_VALUE_TO_SET = "dateValueToSet";

  public static final String NUMBER_VALUE_TO_SET = "numberValueToSet";

  public static final String FLOAT_VALUE_TO_SET = "floatValueToSet";

  /**
   * Holds milliseconds as a decimal string, turned into a time string with
   * FieldTypeTime.fromMillisSince1970 in getSummary and createInstanceFrom.
   */
  public static final String TIME_VALUE_TO_SET = "timeValueToSet";

  public static final String CURRENCY_VALUE_TO_SET = "currValueToSet";

  /**
   * Owner value; validate wraps it in a JSON SelectOption before the dry run.
   */
  public static final String USER_VALUE_TO_SET = "userValueToSet";

  public static final String RATING_VALUE_TO_SET = "ratingValueToSet";

  /**
   * Holds "true" or "false"; createInstanceFrom passes it on for any date field, while getSummary
   * shows the working-hours note only for the deadline field.
   */
  public static final String WORKING_HOURS = "workingHours";

  /**
   * Joined with "." and a select field's key, e.g. "selectValueToSet." plus the priority key,
   * giving one value property per select field.
   */
  public static final String SELECT_VALUE_TO_SET_PREFIX = "selectValueToSet";
  
  /**
   * Category options from the field list generator, filled by getInformation and used by
   * getSummary to turn a stored category value into its label; null until getInformation has run.
   */
  private ArrayList<DataEntry> categoryKeys;

  /**
   * Resource options, filled and read the same way as categoryKeys.
   */
  private ArrayList<DataEntry> resourceKeys;
  
  /**
   * The default constructor.
   */
  public SetTicketFieldActionFactory()
  {
    super(EXTENSION_NAME);
  }

  /**
   * Declares ResultFlavor.NONE as the only flavor, whatever definition is passed.
   */
  public List<ResultFlavor> getSupportedFlavors(ResultActionDefinition definition)
  {
    return Arrays.asList(ResultFlavor.NONE);
  }

  /**
   * Returns the shared generator that getInformation uses to add the category and resource selects
   * and to fetch their option lists.
   */
  public FilterableFieldListGenerator getFieldListGenerator()
  {
    return FilterableFieldListGenerator.getInstance();
  }

  /**
   * Builds the form in two passes over the sorted field definitions: the first collects selector
   * entries, the second attaches visibility conditions to the value inputs. Every value input is
   * bound to the selector through FieldCondition.visible, so the saved definition holds only the
   * property of whichever input the user saw.
   */
  @Override
  public ResultActionInfo getInformation(@Nullable GUID taskID)
  {
    String name = HelpDeskTaskPlannerServerPlugin.MSG.getMsg("SetTicketFieldCategory");
    String description = HelpDeskTaskPlannerServerPlugin.MSG.getMsg("SetTicketFieldCategoryDesc");
    URL iconURL = getClass().getResource("/com/inet/helpdesk/plugins/taskplanner/structure/setticketfield_32.png");
    String helpKey = "taskplanner.action.set-ticket-field";

    List<Field> fields = new ArrayList<>();

    //ticket ID
    TextField textField = new TextField("Ticket ID",
                                        HelpDeskTaskPlannerServerPlugin.MSG.getMsg("TicketIDLabel"));
    // Lets the ticket ID be given by placeholders known for this task, so one action can target
    // the ticket of the triggering event.
    HDPlaceholders.setPlaceholderDynamicallyForTextFieldInAction(taskID, textField);
    fields.add(textField);
    //select what field to set/modify


    ArrayList<LocalizedKey> fieldTypeValues = new ArrayList<>();
    List<TicketFieldDefinition> fieldDefs = DynamicExtensionManager.getInstance().get(TicketFieldDefinition.class);
    // Sorting by priority fixes the order in which fields appear in the selector and in which the
    // per-field select inputs are added.
    Collections.sort(fieldDefs, Comparator.comparingInt(TicketFieldDefinition::getPriority));
    for (TicketFieldDefinition d : fieldDefs)
    {
      // Category and resource are listed under filter-type keys instead of their field keys, so
      // the generator's category and resource selects can attach to them; they skip the
      // edit-definition checks below.
      if (d.getKey().equals(Tickets.FIELD_CATEGORY_ID.getKey()))
      {
        fieldTypeValues.add(new LocalizedKey(PROPERTY_FILTER_TYPE_CATEGORY, Tickets.FIELD_CATEGORY_ID.getLabel()));
        continue;
      }
      else if (d.getKey().equals(Tickets.FIELD_RESOURCE_GUID.getKey()))
      {
        fieldTypeValues.add(new LocalizedKey(PROPERTY_FILTER_TYPE_RESOURCE, Tickets.FIELD_RESOURCE_GUID.getLabel()));
        continue;
      }

      FieldEditDefinition edit = d.getEditDefinition();

      // A field is offered only when it has an edit definition that is available for system
      // components and standalone; the same filter is repeated in the second pass so both passes
      // see the same set.
      if (edit == null || !edit.isAvailableForSystemComponents() || !edit.isStandaloneEditDefinition()) 
      {
        continue;
      }
      String displayType = edit.getDisplayType();

      switch (displayType)
      {
        case "select":
        case "selecteditable":
        case "selectmulti":
        case "selectmultieditable":
        case "itilselect":
          // A select field is listed only when its edit definition returns at least one option; a
          // select with no options could offer no value to set.
          if (edit instanceof SelectEditDefinition)
          {
            SelectOptionResult selectOptions = ((SelectEditDefinition) edit).getSelectOptions(new ArrayList<>(), "", 10000, 0);
            List<SelectOption> options = selectOptions.getOptions();
            if (options.size() > 0)
            {
              fieldTypeValues.add(new LocalizedKey(edit.getFieldKey(), Tickets.getFieldByKey(edit.getFieldKey()).getLabel()));
            }
          }
          continue;
        case "double":
        case "integer":
        case "timeonlyvalue":
        case "currency":
        case "textinput":
        case "boolean":
        case "textarea":
        case "ticketowner":
        case "datevalue":
        case "dateonlyvalue":
        case "rating":
          // Fields without a TicketField for their key are left out, since the entry needs that
          // field's label.
          TicketField<Object> fieldByKey = Tickets.getFieldByKey(edit.getFieldKey());
          if (fieldByKey != null)
          {
            fieldTypeValues.add(new LocalizedKey(edit.getFieldKey(), fieldByKey.getLabel()));
          }
          continue;
        default:
          // other field types are not supported
      }
    }

    SelectField fieldToChangeSelect = new SelectField(FIELD_TO_CHANGE,
                                                      HelpDeskTaskPlannerServerPlugin.MSG.getMsg("fieldChange"),
                                                      fieldTypeValues);
    // Preselects the subject, which the text input's conditions cover, so a new action starts with
    // a visible value input.
    fieldToChangeSelect.setValue(Tickets.FIELD_SUBJECT.getKey());
    fields.add(fieldToChangeSelect);

    FilterableFieldListGenerator generator = getFieldListGenerator();
    Set<String> list = new HashSet<>(Arrays.asList(PROPERTY_FILTER_TYPE_CATEGORY, PROPERTY_FILTER_TYPE_RESOURCE));
    // Adds the category and resource selects, keyed with the given prefix and suffix and tied to
    // the two filter-type entries of fieldToChangeSelect; fields must already hold the earlier
    // inputs because the generator appends to it.
    generator.addSelectionFields("SetTicketField.", ".noCustomEntry", fieldToChangeSelect, list, fields);
    
    //hide the includeSubcategories and includeSubResources, as we don't support that here
    fields.removeIf(f -> f.getKey().contains(PROPERTY_INCLUDE_SUB_CATEGORIES));
    fields.removeIf(f -> f.getKey().contains("IncludeSubresources"));

    // Cached for getSummary, which has no other source for the labels of stored category and
    // resource values.
    this.categoryKeys = generator.getCategoryKeys();
    this.resourceKeys = generator.getResourceKeys(false, false);

    // conditions for the fields for different dynamic types
    // for the single fields
    // Date fields
    //short option: date in hours and minutes
    List<UnitConfigProperty.Unit> howOftenOnlyHoursMinutesUnits = new ArrayList<>();
    // Unit factors convert the stored minute count into the displayed unit: minutes use 1.0, hours
    // 1/60, so the default 60 reads as 1 hour; days use 1/1440 and weeks 1/10080.
    howOftenOnlyHoursMinutesUnits.add(
        new UnitConfigProperty.Unit(0.016666666666666666, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("action.setticketfield.hours")));
    howOftenOnlyHoursMinutesUnits.add(new UnitConfigProperty.Unit(1.0, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("action.setticketfield.minutes")));

    // long option: date with minutes, hours, days, weeks and months
    List<UnitConfigProperty.Unit> howOftenUnits = new ArrayList<>(howOftenOnlyHoursMinutesUnits);
    // Each add at index 0 puts the larger unit in front, so the list ends up ordered months,
    // weeks, days, hours, minutes.
    howOftenUnits.add(
        0, new UnitConfigProperty.Unit(0.0006944444444444444, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("action.setticketfield.days")));
    howOftenUnits.add(
        0, new UnitConfigProperty.Unit(9.92063492063492e-05, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("action.setticketfield.weeks")));
    howOftenUnits.add(
        0, new UnitConfigProperty.Unit(2.48015873015873e-05, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("action.setticketfield.months")));
    NumberField dateField = new NumberField(DATE_VALUE_TO_SET, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("valueToSet"), howOftenUnits);
    dateField.setValue("60");

    // Uses the same property key as dateField; only one of the two is visible at a time because
    // the deadline gets its own condition list, so both can store into DATE_VALUE_TO_SET.
    NumberField dateFieldOnlyHoursMinutes = new NumberField(DATE_VALUE_TO_SET,
                                                            HelpDeskTaskPlannerServerPlugin.MSG.getMsg("valueToSet"),
                                                            howOftenOnlyHoursMinutesUnits);
    dateFieldOnlyHoursMinutes.setValue("60");
    LabelField dateLabel = new LabelField(DATE_VALUE_TO_SET + ".label",
                                          "",
                                          HelpDeskTaskPlannerServerPlugin.MSG.getMsg("action.setticketfield.dateExplanation"));

    List<FieldCondition> dateConditions = new ArrayList<>();
    List<FieldCondition> deadlineConditions = new ArrayList<>();

    // The working-hours checkbox and its label are shown only while the deadline is chosen and
    // default to off.
    BooleanField applyWorkingHours = new BooleanField(WORKING_HOURS, HelpDeskTaskPlannerServerPlugin.MSG.getMsg(WORKING_HOURS),
                                                        HelpDeskTaskPlannerServerPlugin.MSG.getMsg(WORKING_HOURS + ".postText"));
    applyWorkingHours.setValue("false");
    List<FieldCondition> workingHourConditions = new ArrayList<>();
    workingHourConditions.add(FieldCondition.visible(fieldToChangeSelect, OP.equals, Tickets.FIELD_DEADLINE.getKey()));

    LabelField workingHoursLabel = new LabelField(WORKING_HOURS + ".label",
                                                  "",
                                                  HelpDeskTaskPlannerServerPlugin.MSG.getMsg(WORKING_HOURS + ".label"));
    
    applyWorkingHours.setConditions(workingHourConditions);
    workingHoursLabel.setConditions(workingHourConditions);

    //normal text Fields
    NumberField intField = new NumberField(NUMBER_VALUE_TO_SET, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("valueToSet"));
    intField.setValue("");

    CurrencyField currField = new CurrencyField(CURRENCY_VALUE_TO_SET, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("valueToSet"));
    currField.setValue("");

    FloatField floatField = new FloatField(FLOAT_VALUE_TO_SET, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("valueToSet"));
    floatField.setValue("");

    TimeField timeField = new TimeField(TIME_VALUE_TO_SET, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("valueToSet"));
    timeField.setValue("");

    RatingField ratingField = new RatingField(RATING_VALUE_TO_SET, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("valueToSet"));
    ratingField.setValue("");

    // Set value field for User ticket assignment
    SelectInputField userField = new SelectInputField(USER_VALUE_TO_SET,
                                                      HelpDeskTaskPlannerServerPlugin.MSG.getMsg("valueToSet"),
                                                      13);
    userField.setValue("");
    userField.setAllowCustomValues(true);

    TextField textValueField = new TextField(TEXT_FIELD_VALUE_TO_SET, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("valueToSet"));
    textValueField.setValue("");

    TextAreaField textAreaField = new TextAreaField(TEXT_AREA_VALUE_TO_SET,
                                                    HelpDeskTaskPlannerServerPlugin.MSG.getMsg("valueToSet"));
    textAreaField.setValue("");

    BooleanField booleanField = new BooleanField(BOOLEAN_VALUE_TO_SET, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("valueToSet"));
    booleanField.setValue("false");// for clarity

    // set conditions for displaying data
    List<FieldCondition> conditions = new ArrayList<FieldCondition>( Arrays.asList(FieldCondition.visible(fieldToChangeSelect,
                                                                                                          OP.equals,
                                                                                                          Tickets.FIELD_SUBJECT.getKey()),
                                                                                      FieldCondition
                                                                                          .visible(fieldToChangeSelect,
                                                                                                   OP.equals,
                                                                                                   Tickets.FIELD_IDENTIFIER.getKey())));

    List<FieldCondition> conditionsTextArea = new ArrayList<>();
    List<FieldCondition> conditionsBoolean = new ArrayList<>();
    List<FieldCondition> conditionsInt = new ArrayList<>();
    List<FieldCondition> conditionsFloat = new ArrayList<>();
    List<FieldCondition> conditionsCurrency = new ArrayList<>();
    List<FieldCondition> conditionsTime = new ArrayList<>();
    List<FieldCondition> conditionsRating = new ArrayList<>();
    
    // Second pass: every usable field adds a condition to the list of the input that can hold its
    // value, so one input serves all fields of the same display type.
    for (TicketFieldDefinition d : fieldDefs)
    {
      FieldEditDefinition edit = d.getEditDefinition();

      if (edit == null || !edit.isAvailableForSystemComponents() || !edit.isStandaloneEditDefinition())
      {
        continue;
      }
      String displayType = edit.getDisplayType();
      switch (displayType)
      {
        case "textinput":
          conditions.add(FieldCondition.visible(fieldToChangeSelect, OP.equals, edit.getFieldKey()));
          continue;
        case "textarea":
          conditionsTextArea.add(FieldCondition.visible(fieldToChangeSelect, OP.equals, edit.getFieldKey()));
          continue;
        case "boolean":
          conditionsBoolean.add(FieldCondition.visible(fieldToChangeSelect, OP.equals, edit.getFieldKey()));
          continue;
        case "integer":
          conditionsInt.add(FieldCondition.visible(fieldToChangeSelect, OP.equals, edit.getFieldKey()));
          continue;
        case "double":
          conditionsFloat.add(FieldCondition.visible(fieldToChangeSelect, OP.equals, edit.getFieldKey()));
          continue;
        case "currency":
          conditionsCurrency.add(FieldCondition.visible(fieldToChangeSelect, OP.equals, edit.getFieldKey()));
          continue;
        case "timeonlyvalue":
          conditionsTime.add(FieldCondition.visible(fieldToChangeSelect, OP.equals, edit.getFieldKey()));
          continue;
        case "rating":
          conditionsRating.add(FieldCondition.visible(fieldToChangeSelect, OP.equals, edit.getFieldKey()));
          continue;
        case "datevalue":
        case "dateonlyvalue":
          // The deadline is routed to the short hours-and-minutes input; all other date fields use
          // the input with the longer unit list.
          if (Tickets.FIELD_DEADLINE.getKey().equals(edit.getFieldKey()))
          {
            deadlineConditions.add(FieldCondition.visible(fieldToChangeSelect, OP.equals, edit.getFieldKey()));
          }
          else
          {
            dateConditions.add(FieldCondition.visible(fieldToChangeSelect, OP.equals, edit.getFieldKey()));
          }
          continue;
        case "select":
        case "selecteditable":
        case "selectmulti":
        case "selectmultieditable":
        case "itilselect":
          if (edit instanceof SelectEditDefinition)
          {
            SelectOptionResult selectOptions = ((SelectEditDefinition) edit).getSelectOptions(new ArrayList<>(), "", 10000, 0);
            List<SelectOption> options = selectOptions.getOptions();
            if (options.size() > 0)
            {
              // Unlike the shared inputs, each select field gets its own input, keyed
              // SELECT_VALUE_TO_SET_PREFIX + "." + field key, which is the key createInstanceFrom
              // and getSummary read back.
              SelectInputField selectValueField = new SelectInputField(SELECT_VALUE_TO_SET_PREFIX + "." + edit.getFieldKey(),
                                                                       HelpDeskTaskPlannerServerPlugin.MSG.getMsg("valueToSet"),
                                                                       -12345);

              List<FieldCondition> selectValueConditions = new ArrayList<>();
              selectValueConditions.add(FieldCondition.visible(fieldToChangeSelect, OP.equals, edit.getFieldKey()));
              selectValueField.setConditions(selectValueConditions);
              selectValueField.setAllowCustomValues(true);

              //get the default Value if there is one
              TicketField<Object> ticketField = Tickets.getFieldByKey(edit.getFieldKey());
              // Preselection: the first option, replaced by the option whose value equals the
              // field's default value rendered as a string; with no default or no matching option
              // the first option stays.
              SelectOption selectedOption = options.get(0);
              if (ticketField != null)
              {
                //use the default value as the selected value, if there is a default value
                String defaultValue = ticketField.getFieldType().asString(ticketField.getDefaultValue());
                if (defaultValue != null)
                {
                  // Change the selected option to the default value if a respective option can be found
                  selectedOption = options.stream().filter(option -> Objects.equals(defaultValue, option.getValue())).findFirst().orElse(selectedOption);
                }
              }
              //then set the display to the label of this select option
              selectValueField.setValue(selectedOption.getValue());
              selectValueField.setDisplay(selectedOption.getLabel());
              fields.add(selectValueField);
            }
          }
          continue;
        default:
          continue;
      }
    }
    textValueField.setConditions(conditions);
    
    // Inputs without any matching field get this single condition, a startswith test against a
    // fixed text, so their condition list is never empty.
    FieldCondition alwaysFalse = FieldCondition.visible(fieldToChangeSelect, OP.startswith, "somethingnotinthefieldchangeselect");
    if (conditionsTextArea.size() == 0)
    {
      conditionsTextArea.add(alwaysFalse);
    }

    textAreaField.setConditions(conditionsTextArea);
    
    if (conditionsBoolean.size() == 0)
    {
      conditionsBoolean.add(alwaysFalse);
    }

    booleanField.setConditions(conditionsBoolean);

    // The date inputs get no fallback condition because they are only added below when their
    // condition list is non-empty.
    dateField.setConditions(dateConditions);

    dateFieldOnlyHoursMinutes.setConditions(deadlineConditions);

    if (conditionsFloat.size() == 0)
    {
      conditionsFloat.add(alwaysFalse);
    }
    floatField.setConditions(conditionsFloat);

    if (conditionsCurrency.size() == 0)
    {
      conditionsCurrency.add(alwaysFalse);
    }
    currField.setConditions(conditionsCurrency);

    if (conditionsInt.size() == 0)
    {
      conditionsInt.add(alwaysFalse);
    }
    intField.setConditions(conditionsInt);

    if (conditionsTime.size() == 0)
    {
      conditionsTime.add(alwaysFalse);
    }
    timeField.setConditions(conditionsTime);

    if (conditionsRating.size() == 0)
    {
      conditionsRating.add(alwaysFalse);
    }
    ratingField.setConditions(conditionsRating);

    // The user input is visible only for the owner field; the anonymous ArrayList subclass adds
    // that one condition in its initializer.
    userField.setConditions(new ArrayList<FieldCondition>()
       {
      {
        add(FieldCondition.visible(fieldToChangeSelect, OP.equals, Tickets.FIELD_OWNER_GUID.getKey()));
      }
       });

    fields.add(textValueField);
    fields.add(textAreaField);
    fields.add(booleanField);
    fields.add(floatField);
    fields.add(currField);
    fields.add(intField);
    fields.add(timeField);
    fields.add(ratingField);
    fields.add(userField);
    // A date input is added only when at least one field uses it, and the shared explanation label
    // is visible for the union of both condition lists, e.g. a start date and the deadline
    // together.
    boolean hadDateFieldOfSomeKind = false;
    List<FieldCondition> dateLabelConditions = new ArrayList<>();

    if (dateConditions.size() != 0)
    {
      fields.add(dateField);
      hadDateFieldOfSomeKind = true;
      dateLabelConditions.addAll(dateConditions);
    }

    if (deadlineConditions.size() != 0)
    {
      fields.add(dateFieldOnlyHoursMinutes);
      hadDateFieldOfSomeKind = true;
      dateLabelConditions.addAll(deadlineConditions);
    }

    if (hadDateFieldOfSomeKind)
    {
      dateLabel.setConditions(dateLabelConditions);
      fields.add(dateLabel);
    }
    // Always added; their deadline-only conditions decide when they show.
    fields.add(applyWorkingHours);
    fields.add(workingHoursLabel);

    return new ResultActionInfo(getExtensionName(), name, description, iconURL, helpKey, fields);
  }

  /**
   * Returns early for category and resource, then dry-runs the value for the chosen field by
   * feeding it to that field's edit definition on an empty MutableTicketData. Any exception from
   * the dry run becomes a ValidationException.
   */
  @Override
  protected void validate(@Nonnull ResultActionDefinition definition, @Nullable GUID taskID) throws ValidationException
  {
    String field = definition.getProperty(FIELD_TO_CHANGE);
    switch (field)
    {
      //cases for category or resource changes. these are by definition always specific values. no modification needed.
      case PROPERTY_FILTER_TYPE_CATEGORY:
      case PROPERTY_FILTER_TYPE_RESOURCE:
        return;
      default:
        { //if it is the special select fields, we must check their values, as they too can not be removed
          // A missing or blank select value for classification, ITIL or priority is rejected
          // before any dry run.
          if (Tickets.FIELD_CLASSIFICATION_ID.getKey().equals(field) || Tickets.FIELD_ITIL_ID.getKey().equals(field) || Tickets.FIELD_PRIORITY_ID.getKey().equals(field))
          {
            String c = definition.getProperty(SELECT_VALUE_TO_SET_PREFIX + "." + field);
            if (c == null || c.isBlank())
            {
              throw new ValidationException(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("action.setticketfield.error.notpossibletoremovevalue"));
            }
          }
          //in general, check if the set up action is possible
          //simulate an action to see if the set process works
          //if there is an error in return, create a ValidationError
          List<TicketFieldDefinition> fieldDefs = DynamicExtensionManager.getInstance().get(TicketFieldDefinition.class);
          for (TicketFieldDefinition d : fieldDefs)
          {
            if (d.getKey().equals(field))
            {   //found the field to set. Set up an example string and check update handling method to see if it works
              String key = d.getKey();
              // Date fields are checked here instead of by a dry run: a placeholder passes, the
              // literal "NaN" and any text Integer.valueOf rejects fail, e.g. "90" passes while
              // "1.5" fails.
              if (d.getEditDefinition().getDisplayType().equals("datevalue") || d.getEditDefinition().getDisplayType().equals("dateonlyvalue"))
              {
                String valueString = definition.getProperty(DATE_VALUE_TO_SET);
                if (hasPlaceholderSet(valueString, taskID))
                { //if there is at least one placeholder in the query, just assume everything to be fine.
                  return;
                }
                if ("NaN".equals(valueString))
                {
                  throw new ValidationException(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("action.setticketfield.notnumber"));
                }
                if (valueString != null && !valueString.trim().isEmpty())
                {
                  try
                  {
                    Integer.valueOf(valueString);
                  }
                  catch (NumberFormatException e)
                  {
                    throw new ValidationException(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("action.setticketfield.notnumber"));
                  }
                }
                //else continue, as empty value is ok

              }
              //no select fields for now. They are complicated to check.
              else if (!(d.getEditDefinition() instanceof SelectEditDefinition))
              {
                FieldEditDefinition edit = d.getEditDefinition();
                if (edit == null || !edit.isAvailableForSystemComponents())
                {
                  return;
                }
                // extractFromType returns null for display types it does not map, which sends the
                // method to the early return below.
                String valueString = extractFromType(definition, edit);

                //return if there is no value or at least one placeholder in the query
                if (valueString != null && !hasPlaceholderSet(valueString, taskID))
                {
                  // The owner value goes through the dry run as a JSON-encoded SelectOption with
                  // an empty label rather than as the plain stored value.
                  if (Tickets.FIELD_OWNER_GUID.getKey().equals(key))
                  { //assigned changes value selection to be a list of possible assignees.

                    Json j = new Json();
                    SelectOption o = new SelectOption(valueString,"");
                    valueString =j.toJson(o);
                  }
                  //we will  simulate an action to see if the set process works and if there is an error in return, create a ValidationError
                  MutableTicketData dummyData = new MutableTicketData();
                  HashMap<String, String> map = new HashMap<>();
                  map.put(key, valueString);
                  try
                  {
                    // A NumberFormatException gets the localized not-a-number text; any other
                    // exception passes its own message to the user.
                    d.getEditDefinition().updateTicketData(dummyData, map);
                  }
                  catch (Exception e)
                  {
                    if (e instanceof NumberFormatException)
                    {
                      throw new ValidationException(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("action.setticketfield.notnumber"));
                    }
                    else
                    {
                      throw new ValidationException(e.getMessage());
                    }
                  }

                }
                else
                {
                  return;
                }
              }
            }
          }
          break;
        }
    }
  }

  /**
   * Produces one summary entry for the configured ticket ID, either "set field to value" or
   * "remove value from field". Which property holds the value and how it is turned into display
   * text depend on the chosen field's display type, mirroring createInstanceFrom.
   */
  @Override
  public SummaryInfo getSummary(@Nonnull ResultActionDefinition definition)
  {
    List<SummaryEntry> summary = new ArrayList<>();
    String ticketId = definition.getProperty("Ticket ID");
    String field = definition.getProperty(FIELD_TO_CHANGE);
    String valueString;
    String fieldDisplayName = field;

    TicketFieldDefinition d = null;
    List<TicketFieldDefinition> fieldDefs = DynamicExtensionManager.getInstance().get(TicketFieldDefinition.class);
    // The loop does not stop at the first match, so if several definitions share the key the last
    // one sets d and the display name; with no match the raw key is shown.
    for (TicketFieldDefinition tDef : fieldDefs)
    {
      if (tDef.getKey().equals(field))
      {
        d = tDef;
        fieldDisplayName = d.getDisplayName();
      }
    }
    switch (field)
    {
      case PROPERTY_FILTER_TYPE_CATEGORY:
        {
          String catId = definition.getProperty(TicketCreatedSeries.PROPERTY_CATEGORY);
          // Reads categoryKeys, so getInformation must have filled it on this instance; an ID that
          // matches no option shows the "CategoryNoLonger" text.
          valueString = categoryKeys.stream()
              .filter(k -> k.getValue().equals(catId))
              .findFirst()
              .map(DataEntry::getLabel)
              .orElse(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("CategoryNoLonger"));
          // A stored value that is not all digits is shown as it stands instead of the looked-up
          // label.
          if (catId != null && !catId.matches("\\d+"))
          { // just in case an ID is set, but the Category is still available as a name...
            valueString = catId;
          }
          field = Tickets.FIELD_CATEGORY_ID.getLabel();
        }
        break;
      case PROPERTY_FILTER_TYPE_RESOURCE:
        {
          String resource = definition.getProperty(PROPERTY_RESOURCE + ".noCustomEntry");
          // Same lookup against resourceKeys, using the ".noCustomEntry" property that
          // createInstanceFrom also reads.
          valueString = resourceKeys.stream()
              .filter(k -> k.getValue().equals(resource))
              .findFirst()
              .map(DataEntry::getLabel)
              .orElse(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("CategoryNoLonger"));
          if (resource != null && !resource.matches("\\d+"))
          { // just in case an ID is set, but the resource is still available as a name...
            valueString = resource;
          }
          field = Tickets.FIELD_RESOURCE_GUID.getLabel();
        }
        break;

      case "targettime":
        valueString = definition.getProperty(TEXT_FIELD_VALUE_TO_SET);
        try {
          // The target time text is parsed by the field's own edit definition on a throwaway
          // ticket, then formatted from minutes; a ClientMessageException keeps the raw text.
          MutableTicketData dummyData = new MutableTicketData();
          Map<String, String> values = new HashMap<>();
          values.put(field, valueString);
          d.getEditDefinition().updateTicketData(dummyData, values);
          Integer minutes = dummyData.get(Tickets.FIELD_TARGET_TIME);
          valueString = Tickets.FIELD_TARGET_TIME.valueToString(minutes);
        } catch (ClientMessageException e) {
          //value was not parsable. Just use it without translation
        }
        field = fieldDisplayName;
        break;
    
      default:
        valueString = "";
        if (d != null && d.getEditDefinition() != null)
        {
          FieldEditDefinition editDefinition = d.getEditDefinition();
          if (editDefinition.getDisplayType().equals("datevalue") || editDefinition.getDisplayType().equals("dateonlyvalue"))
          {
            valueString = definition.getProperty(DATE_VALUE_TO_SET);
            if (valueString != null && !valueString.trim().isEmpty())
            {
              // A value containing "[" or "{" is treated as a placeholder and shown by name;
              // anything else must parse as an integer and is described as a time offset, e.g.
              // "-1440" becomes "1 day before execution" style text.
              if (!valueString.contains("[") && !valueString.contains("{"))
              {
                int hours = Integer.valueOf(valueString);
                String descriptionKey = "action.setticketfield.datedescription";
                valueString = generateTimeRangeEntry(hours, descriptionKey);
              }
              //otherwise, a placeholder was set. this is fine, just pass in the placeholder name
            }
            else
            {
              // The quoted empty string stands for "no value" and sends the summary to the
              // remove-value message below.
              valueString = "''";//name for the empty value
            }
          }
          else{
            String displayType = editDefinition.getDisplayType();
            if (editDefinition instanceof SelectEditDefinition)
            {
              valueString = definition.getProperty(SELECT_VALUE_TO_SET_PREFIX + "." + d.getFieldKey());
            }
            else
            {
              valueString = extractFromType(definition, editDefinition);
            }

           
           
            // Only concrete values are turned into display text; blank values and values
            // containing placeholder markers are left as they are.
            if (valueString != null && !valueString.isBlank() && !valueString.contains("{") && !valueString.contains("["))
            {//get Label of the correct option of the select. ignore if a value is a placeholder string.
              if (displayType.equals("timeonlyvalue"))
              {
                valueString = FieldTypeTime.fromMillisSince1970(Long.valueOf(valueString));
              }
              else if (displayType.equals("rating"))
              {
                valueString = RatingField.getDisplayValue(valueString, valueString);
              }
              else if (displayType.equals("boolean"))
              {
                valueString = getBooleanDisplayValue(valueString);
              }
              else
              {
                TicketField<Object> ticketField = Tickets.getFieldByKey(field);
                if (ticketField != null)
                {
                  FieldType<Object> fieldType = ticketField.getFieldType();
                  //try to use a select value if such part of the field value
                  if (fieldType instanceof HasSelectOptions)
                  {
                    // For select field types the stored value is first mapped to option labels,
                    // with multi-value handling for FieldTypeSelect_MultiString.
                    valueString = SetTicketFieldAction.resolveSelectValue((HasSelectOptions) fieldType, valueString, fieldType instanceof FieldTypeSelect_MultiString);
                  }
                  //run the value through the display formatter if possible
                  try
                  {
                    // Formatting through valueOf and getDisplayValue fails with
                    // NumberFormatException on text that is not a number, in which case the
                    // select-resolved value is kept.
                    valueString = fieldType.getDisplayValue(fieldType.valueOf(valueString));
                  }
                  catch (NumberFormatException e)
                  {
                    //Was not a number, probably a select with placeholder.
                  }
                }
              }
            }
          }
        }
        field = fieldDisplayName;
    }
    // The note about working hours is added only when the flag is "true" and the chosen field is
    // the deadline.
    String workingHoursOnlySuffix = "true".equals(definition.getProperty(WORKING_HOURS)) && Tickets.FIELD_DEADLINE.getKey().equals(definition.getProperty(FIELD_TO_CHANGE))
        ? " " + HelpDeskTaskPlannerServerPlugin.MSG.getMsg("countingWorkingHoursOnly") : "";
   
    // Null, blank and the quoted empty marker all produce the remove-value message.
    if (valueString == null || valueString.isBlank()|| valueString.equals("''"))
    {
      summary.add(
          new SummaryEntry(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("RemoveValueFromTicketField", field, valueString),
                           "Ticket #" + ticketId));
    }
    else
    {
      summary.add(new SummaryEntry(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("SetTicketFieldTo", field, valueString) + workingHoursOnlySuffix,
          "Ticket #" + ticketId));
    }
    return new SummaryInfo(summary);
  }

  /**
   * Generates a summary that describes a time based in the number of minutes and the matching unit of measuring.
   * 
   * @param minutes The number of minutes.
   * @param descriptionKey The base key of the localization entry.
   * @return The generated summary.
   */
  private String generateTimeRangeEntry(int minutes, String descriptionKey)
  {
    boolean negativeNum = minutes < 0;
    int howOftenNum = minutes;
    String beforeOrAfterKey;
    String unitString;
    // Sign is kept only in negativeNum and picks "before" versus "after"; the unit search works on
    // the absolute value.
    howOftenNum = Math.abs(howOftenNum);

    //convert to the largest unit of time that divides the value evenly
    unitString = "action.setticketfield.datedescription.minute";
    if (howOftenNum >= 60 && howOftenNum % 60 == 0)
    {
      unitString = "action.setticketfield.datedescription.hour";
      howOftenNum = howOftenNum / 60;

      if (howOftenNum >= 24 && howOftenNum % 24 == 0)
      {
        unitString = "action.setticketfield.datedescription.day";
        howOftenNum = howOftenNum / 24;

        if (howOftenNum >= 7 && howOftenNum % 7 == 0)
        {
          unitString = "action.setticketfield.datedescription.week";
          howOftenNum = howOftenNum / 7;
        }
      }
    }
    if (howOftenNum > 1)
    {
      // The plural is formed by appending "s" to the message key, so keys like ".minutes" and
      // ".hours" must exist next to the singular ones.
      unitString += "s";//        Minutes/Hours/Days/Weeks
    }
    String suffix = "";
    beforeOrAfterKey = HelpDeskTaskPlannerServerPlugin.MSG.getMsg(descriptionKey + (negativeNum ? ".beforeexecution" : ".afterexecution"));
    suffix = " " + beforeOrAfterKey;
    // A count of exactly one is left out of the text so it reads e.g. "1 hour" style as just the
    // unit name.
    String howOftenString = howOftenNum == 1 ? "" : howOftenNum+" ";
    return HelpDeskTaskPlannerServerPlugin.MSG.getMsg(descriptionKey,howOftenString,HelpDeskTaskPlannerServerPlugin.MSG.getMsg(unitString)) + suffix;
  }

  /**
   * Only "true" in any letter case and "1" count as true; every other string, including "yes", is
   * shown as false.
   */
  private String getBooleanDisplayValue(@Nonnull String valueString)
  {
    boolean value = "true".equalsIgnoreCase(valueString) || "1".equals(valueString);
    return com.inet.field.Field.MSG.getMsg(value ? "true" : "false");
  }

  /**
   * Resolves the property holding the value for the chosen field and passes it, the ticket IDs
   * from HDPlaceholderUtils and the working-hours flag to a new SetTicketFieldAction.
   */
  @Override
  protected SetTicketFieldAction createInstanceFrom(ResultActionDefinition definition, GUID taskID)
  {
    String ticketId = definition.getProperty("Ticket ID");

    // A ticket ID that still contains the text "Ticket ID" is rejected with a localized message
    // before any action is created.
    if (ticketId != null && ticketId.contains("Ticket ID"))
    {
      throw new IllegalArgumentException(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("ErrorNoTicketIDPlaceholder"));
    }
    String value;
    String field = definition.getProperty(FIELD_TO_CHANGE);
    boolean applyWorkingHours = false;
    switch (field)
    {
      case PROPERTY_FILTER_TYPE_CATEGORY:
        value = definition.getProperty(PROPERTY_CATEGORY);
        break;
      case PROPERTY_FILTER_TYPE_RESOURCE:
        value = definition.getProperty(PROPERTY_RESOURCE + ".noCustomEntry");
        break;
      default:
        // Stays empty when no field definition matches the key or the match has no edit
        // definition.
        value = "";
        List<TicketFieldDefinition> fieldDefs = DynamicExtensionManager.getInstance().get(TicketFieldDefinition.class);
        for (TicketFieldDefinition d : fieldDefs)
        {
          if (d.getKey().equals(field))
          {
            FieldEditDefinition editDef = d.getEditDefinition();
            if (d.getEditDefinition() != null)
            {
              if (editDef.getDisplayType().equals("datevalue") || editDef.getDisplayType().equals("dateonlyvalue"))
              {
                value = definition.getProperty(DATE_VALUE_TO_SET);
                // Boolean.valueOf yields false for a missing property, so working hours are off
                // unless "true" was stored.
                applyWorkingHours = Boolean.valueOf(definition.getProperty(WORKING_HOURS));
              }
              else if (editDef instanceof SelectEditDefinition)
              { //use the value of the select field the user had set
                value = definition.getProperty(SELECT_VALUE_TO_SET_PREFIX + "." + editDef.getFieldKey());
              }
              else if (editDef.getDisplayType().equals("timeonlyvalue"))
              {
                value = extractFromType(definition, editDef);
                if (value != null && !value.isEmpty())
                {
                  // The stored milliseconds are converted to a time string here, so the action
                  // receives the formatted time; a non-numeric value makes Long.valueOf throw
                  // NumberFormatException.
                  value = FieldTypeTime.fromMillisSince1970(Long.valueOf(value));
                }
              }
              else
              {
                value = extractFromType(definition, editDef);
              }
            }
          }
        }

        break;
    }

    return new SetTicketFieldAction(HDPlaceholderUtils.getTicketIds(ticketId), field, value, taskID, applyWorkingHours);
  }

  /**
   * Gets the value to set from the property, per the edit definition type.
   * 
   * @param definition the workflow action definition.
   * @param editDef the field's edit definition.
   * @return The value to set.
   */
  private String extractFromType(ResultActionDefinition definition, FieldEditDefinition editDef)
  {
    // Shared by validate, getSummary and createInstanceFrom so all three read the same property
    // for a display type; select and date display types are handled by their callers and fall to
    // the null default.
    switch (editDef.getDisplayType())
    {
      case "textinput":
        return definition.getProperty(TEXT_FIELD_VALUE_TO_SET);
      case "textarea":
        return definition.getProperty(TEXT_AREA_VALUE_TO_SET);
      case "boolean":
        return definition.getProperty(BOOLEAN_VALUE_TO_SET);
      case "integer":
        return definition.getProperty(NUMBER_VALUE_TO_SET);
      case "double":
        return definition.getProperty(FLOAT_VALUE_TO_SET);
      case "currency":
        return definition.getProperty(CURRENCY_VALUE_TO_SET);
      case "timeonlyvalue":
        return definition.getProperty(TIME_VALUE_TO_SET);
      case "ticketowner":
        return definition.getProperty(USER_VALUE_TO_SET);
      case "rating":
        return definition.getProperty(RATING_VALUE_TO_SET);
      default:
        //this edit definition is not supported by this action
        return null;
    }
  }

  /**
   * The action is offered only to a signed-in user who is a supporter; with no current user it is
   * hidden.
   */
  public boolean isAvailable()
  {
    UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
    return currentUserAccount != null && HDUsersAndGroups.isSupporter(currentUserAccount);
  }
}
