package com.inet.helpdesk.plugins.forms.server.api.model;

import com.inet.field.Field;
import com.inet.field.SelectOption;
import com.inet.field.fieldtypes.FieldOperator;
import com.inet.field.fieldtypes.FieldType;
import com.inet.field.fieldtypes.FieldTypeSelect;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketfieldsettings.TicketFieldSettingsManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.plugins.forms.client.handler.config.LoadFormDetails;
import com.inet.helpdesk.plugins.forms.server.FormsServerPlugin;
import com.inet.helpdesk.plugins.forms.server.api.FormsManager;
import com.inet.helpdesk.plugins.forms.server.api.model.condition.AndBlock;
import com.inet.helpdesk.plugins.forms.server.api.model.condition.FormCondition;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.helpdesk.shared.model.Status;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.remote.gui.modules.importexport.ExportableWidget;
import com.inet.usersandgroups.api.FieldValidationException;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * A form definition/object in the system. Represents a single form.
 */
@Immutable
public class HDForm implements ExportableWidget {

  public static final int MAX_SUBMIT_BUTTON_LABEL_LENGTH = 100;
  public static final int MAX_FORM_NAME_LENGTH = 50;
  /**
   * Only 1, 2 or 3. Type 2 is the only type that allows ticket attribute and email fields and
   * conditions on ticket values. It is also the only type that skips the earlier-section rule for
   * conditions.
   */
  private int submitType;
  private GUID id;
  private String name;
  private boolean activated;
  private boolean showOnStartPage;
  private boolean useFormLogo;
  /**
   * This value is not range-checked here. Validation requires 1 to 2048 only when some field has
   * the data type "attachmentsadd".
   */
  private int maxAttachmentSizeMb;
  @Nullable private String startPageLinkName;
  @Nullable private String startPageLinkDescription;
  @Nonnull
  private GUID parentFolderId;
  @Nullable private String title;
  private List<FormSection> sections;
  private IconProvider icon;
  @Nullable
  private String submitButtonLabel;
  /**
   * Field keys (see {@link FormField#getKey()}) of fields on this form that are marked as link presets.
   */
  @Nonnull
  private List<String> linkPresetFieldKeys;


  /**
   * Creates a new instance.
   *
   * @param name name of the form
   * @param id the id of the form
   * @param parentFolderId the id of the folder the form shall be created in
   * @param sections the sections of the form
   */
  public HDForm(@Nonnull String name, @Nonnull GUID id, @Nonnull GUID parentFolderId, @Nonnull List<@Nonnull FormSection> sections) {
    // Uses no title, no icon and submit type 1, and the form is activated.
    this(name, id, parentFolderId, null, sections, true, null, 1);
  }

  /**
   * Creates a new instance.
   *
   * @param name name of the form
   * @param id the id of the form
   * @param parentFolderId the id for the directory of the form
   * @param title title of the form
   * @param sections the sections of the form
   * @param activated activated or not
   * @param icon icon of the form to show
   * @param submitType the submitType of the form
   */
  public HDForm(@Nonnull String name,
                @Nonnull GUID id,
                @Nonnull GUID parentFolderId,
                String title,
                @Nonnull List<@Nonnull FormSection> sections,
                boolean activated,
                IconProvider icon,
                int submitType) {
    // Defaults: not shown on the start page, no link name or description, no form logo, the
    // default submit label and a 100 MB attachment limit.
    this(name, id, parentFolderId, title, sections, activated, icon, submitType, false, null, null, false, null, 100);
  }

  /**
   * Creates a new instance.
   *
   * @param name name of the form
   * @param id the id of the form
   * @param parentFolderId the id for the directory of the form
   * @param title title of the form
   * @param sections the sections of the form
   * @param activated activated or not
   * @param icon icon of the form to show
   * @param submitType the submitType of the form
   * @param showOnStartPage if true, the form can be used on the startpage
   * @param startPageLinkName the name that shall be used on the startpage for linking. If empty, a default will be used
   * @param startPageLinkDescription the description that shall be shown on the startpage as tooltip
   * @param submitButtonLabel optional label for the submit button in the public form view; null or blank means default label
   * @param maxAttachmentSizeMb max size for a single attachment
   */
  public HDForm(@Nonnull String name,
                @Nonnull GUID id,
                @Nonnull GUID parentFolderId,
                String title,
                @Nonnull List<@Nonnull FormSection> sections,
                boolean activated,
                IconProvider icon,
                int submitType,
                boolean showOnStartPage,
                String startPageLinkName,
                String startPageLinkDescription,
                boolean useFormLogo,
                @Nullable String submitButtonLabel,
                int maxAttachmentSizeMb) {
    // An empty list means no fields are marked as link presets.
    this(name, id, parentFolderId, title, sections, activated, icon, submitType, showOnStartPage, startPageLinkName, startPageLinkDescription, useFormLogo,
        submitButtonLabel, maxAttachmentSizeMb, List.of());
  }

  /**
   * @param linkPresetFieldKeys field keys marked as link presets; empty if not used
   */
  public HDForm(@Nonnull String name,
                @Nonnull GUID id,
                @Nonnull GUID parentFolderId,
                String title,
                @Nonnull List<@Nonnull FormSection> sections,
                boolean activated,
                IconProvider icon,
                int submitType,
                boolean showOnStartPage,
                String startPageLinkName,
                String startPageLinkDescription,
                boolean useFormLogo,
                @Nullable String submitButtonLabel,
                int maxAttachmentSizeMb,
                @Nullable List<String> linkPresetFieldKeys) {
    this.title = title;
    this.maxAttachmentSizeMb = maxAttachmentSizeMb;
    Objects.requireNonNull(id);
    Objects.requireNonNull(name);
    Objects.requireNonNull(parentFolderId);
    Objects.requireNonNull(sections);

    // Only submit types 1, 2 and 3 are accepted; any other value throws IllegalArgumentException.
    // The null checks above run first, so a null argument throws NullPointerException even when
    // the submit type is also invalid.
    switch(submitType) {
      case FormSubmitAction.CREATE_TICKET:
      case FormSubmitAction.APPLY_ACTION:
      case FormSubmitAction.NOTIFY_TASK_PLANNER:
        this.name = name;
        this.id = id;
        this.parentFolderId = parentFolderId;
        this.activated = activated;
        // Copies the list, so later changes to the caller's list do not change this form. The
        // FormSection objects themselves are shared, not copied.
        this.sections = new ArrayList<>(sections);
        this.icon = icon;
        this.submitType = submitType;
        this.showOnStartPage = showOnStartPage;
        this.startPageLinkName = startPageLinkName;
        this.startPageLinkDescription = startPageLinkDescription;
        this.useFormLogo = useFormLogo;
        // The label is trimmed, and a blank label becomes null. For example, "  Send " is stored
        // as "Send" and "   " is stored as null. Length checks in validation therefore see the
        // trimmed text.
        String normalizedSubmitLabel = submitButtonLabel;
        if (normalizedSubmitLabel != null) {
          normalizedSubmitLabel = normalizedSubmitLabel.trim();
          if (normalizedSubmitLabel.isEmpty()) {
            normalizedSubmitLabel = null;
          }
        }
        this.submitButtonLabel = normalizedSubmitLabel;
        // This must run after this.sections is assigned, because the keys are checked against the
        // fields of the copied sections.
        this.linkPresetFieldKeys = sanitizeLinkPresetFieldKeys(linkPresetFieldKeys, this.sections);
        break;
      default: throw new IllegalArgumentException("unknown submittype: "+submitType);
    }
  }

  /**
   * Field keys (see {@link FormField#getKey()}) that are marked as link presets.
   */
  public @Nonnull List<String> getLinkPresetFieldKeys() {
    return Collections.unmodifiableList(linkPresetFieldKeys);
  }

  /**
   * Removes null or duplicate keys and restricts to the keys of the current form fields.
   */
  public static @Nonnull List<String> sanitizeLinkPresetFieldKeys(@Nullable List<String> keys,
                                                                    @Nonnull List<@Nonnull FormSection> sections) {
    // Null or empty input yields an immutable empty list.
    if (keys == null || keys.isEmpty()) {
      return List.of();
    }
    Set<String> formFieldKeys = new HashSet<>();
    for (FormSection section : sections) {
      for (FormField field : section.getFields()) {
        formFieldKeys.add(field.getKey());
      }
    }
    List<String> sanitized = new ArrayList<>();
    Set<String> seen = new HashSet<>();
    for (String key : keys) {
      // The key is recorded in seen only after it passes the earlier tests, so the first valid
      // occurrence is kept and the input order is preserved. For example, ["a", null, "x", "a",
      // "b"] on a form with fields a and b gives ["a", "b"].
      if (key != null && formFieldKeys.contains(key) && seen.add(key)) {
        sanitized.add(key);
      }
    }
    // Returns an immutable list. Nulls were filtered out above, so List.copyOf cannot fail on
    // them.
    return List.copyOf(sanitized);
  }


  /**
   * gets the name of the form
   * @return the name
   */
  public @Nonnull String getName() {
    return name;
  }


  /**
   * Gets the id of the form
   * @return the id
   */
  public @Nonnull GUID getId() {
    return id;
  }

  /**
   * Gets the form id of the folder
   * @return form id of the folder
   */
  public @Nonnull GUID getParentFolderId() {
    return parentFolderId;
  }


  /**
   * gets the sections of the form
   * @return the sections
   */
  public List<FormSection> getSections() {
    return Collections.unmodifiableList(sections);
  }


  /**
   * returns if the form is activated
   *
   * @return the activation state
   */
  public boolean isActivated() {
    return activated;
  }

  /**
   * Creates an copy of this form with a new activation state
   *
   * @param activated the new activation state to use
   * @return the new form
   */
  public HDForm copyWithActivated(boolean activated) {
    // The preset keys are sanitized again against the same sections. The label is already
    // normalized, so the copy keeps equal values.
    return new HDForm(name, id, parentFolderId, title, sections, activated, icon, submitType, showOnStartPage, startPageLinkName, startPageLinkDescription,
        useFormLogo, submitButtonLabel, maxAttachmentSizeMb, linkPresetFieldKeys);
  }

  /**
   * gets the title of the form
   * @return the title
   */
  public @Nullable String getTitle() {
    return title;
  }

  /**
   * gets the icon of the form
   * @return the image Provider or null
   */
  public @Nullable IconProvider getIcon() {
    return icon;
  }

  /**
   * gets the icon of the form as data uri
   * @return the data uri or null
   */
  public @Nullable String getIconAsDataUri() {
    if(icon == null) {
      return null;
    }
    return icon.getAsDataUri();
  }

  /**
   * Throws a ClientMessageException if the form has validation problems
   */
  public void validate() {
    validateInFolder(null);
  }

  /**
   * Throws a ClientMessageException if the form has validation problems
   * @param folder the folder of the form
   */
  public void validateInFolder( @Nullable FormDir folder ) {
    // The first pass collects the keys of all sections before any condition is checked. This lets
    // a condition in any section be resolved against fields defined anywhere in the form.
    Set<String> allFieldKeys = new HashSet<>();
    Map<String, FormField> fieldMap = new HashMap<>();
    Map<String, Integer> field_EarliestSectionMap = new HashMap<>();
    boolean foundSubjectOrFieldForText = false;
    boolean hasEmailField = false;
    boolean hasEmailSendingAction = false;
    boolean hasEmailSubjectField = false;
    boolean hasEmailSenderField = false;
    boolean hasEmailToField = false;
    for (int i = 0; i < sections.size(); i++) {
      FormSection s = sections.get(i);
      for (FormField f : s.getFields()) {
        allFieldKeys.add(f.getKey());
        // put overwrites an earlier entry, so fieldMap holds the last field seen for each key. The
        // type checks below compare against that field.
        fieldMap.put(f.getKey(), f);
        // Rejects a key that appears again in the section where it first appeared. Section numbers
        // in messages are 1-based.
        if ( field_EarliestSectionMap.containsKey( f.getKey() ) && field_EarliestSectionMap.get( f.getKey() ).equals( i ) ) {
          throw new ClientMessageException( FormsServerPlugin.MSG.getMsg( "validation.fieldDuplicated", f.getLabel(), i + 1 ) );
        }
        // keep the earliest section in which the key appears
        field_EarliestSectionMap.putIfAbsent(f.getKey(), i);
      }
    }

    for (int i = 0; i < sections.size(); i++) {
      FormSection s = sections.get(i);

      // Any action of type 1, 2 or 3 counts, so any section with such an action restricts the
      // conditions of all later sections.
      boolean hasSubmitAction = s.getActions().stream().anyMatch(action -> action.getType() == FormSubmitAction.CREATE_TICKET || action.getType() == FormSubmitAction.APPLY_ACTION
          || action.getType() == FormSubmitAction.NOTIFY_TASK_PLANNER);

      // Visibility conditions of later sections must not depend on fields introduced in a section with a submit action
      if (hasSubmitAction) {
        for (int j = i + 1; j < sections.size(); j++) {
          FormSection sj = sections.get(j);

          for(AndBlock block : sj.getConditions()) {
            for (FormCondition condition: block.getConditions()) {
              // the condition field was introduced in the section with the submit action
              if (field_EarliestSectionMap.containsKey(condition.getFieldKey()) && field_EarliestSectionMap.get(condition.getFieldKey()).equals(i)) {
                throw new ClientMessageException(
                    FormsServerPlugin.MSG.getMsg("validation.visibilityConditionWithSubmitAction", j + 1, getFieldLabelElseKey(fieldMap, condition.getFieldKey()), i + 1));
              }
            }
          }
        }
      }
      if (!s.getActions().isEmpty()) {
        // Only the first action of a section is checked for existence and for email sending.
        FormSubmitAction formSubmitAction = s.getActions().get(0);
        if (formSubmitAction.getType() == FormSubmitAction.APPLY_ACTION) {
          Integer action = formSubmitAction.getActionId();
          // A null action id skips the lookup and raises no error.
          ActionVO actionVO = action == null ? null :  ActionManager.getInstance().get(action);

          if(action != null && (actionVO == null || actionVO.isDeleted()) ) {
            throw new ClientMessageException(FormsServerPlugin.MSG.getMsg("validation.actionDoesNotExist", i + 1, action));
          }

          // An existing action with id -7 or status id 211 marks the form as sending email. The
          // form then needs subject, sender and recipient fields, which are checked after the
          // loop.
          if(action != null && actionVO != null && (actionVO.getId() == Actions.AKTION_EMAIL_SENDEN || actionVO.getStatusID() == Status.EMAIL_GESENDET)) {
            hasEmailSendingAction = true;
          }
        }
      }

      for (FormField f : s.getFields()) {
        // check if there are fields that have the same key but different datatypes or types
        String key = f.getKey();
        // Every key is in fieldMap after the first pass, so this check always runs. A mismatch in
        // form field type is reported before a mismatch in data type.
        if (fieldMap.containsKey(key)) {
          if(!fieldMap.get(key).getFormFieldType().equals(f.getFormFieldType()) ) {
            throw new ClientMessageException( FormsServerPlugin.MSG.getMsg("validation.fieldDataTypeDifferent", getFieldLabelElseKey( fieldMap, key ),
                fieldMap.get(key).getFormFieldType(), f.getFormFieldType()) );
          } else if(!fieldMap.get(key).getFieldDataType().equals(f.getFieldDataType())) {
            throw new ClientMessageException( FormsServerPlugin.MSG.getMsg("validation.fieldDataTypeDifferent", getFieldLabelElseKey( fieldMap, key ),
                FormField.getFieldDataTypeLabel( fieldMap.get(key).getFieldDataType()), FormField.getFieldDataTypeLabel(f.getFieldDataType())) );
          }
        }

        // test if changed ticket field key is not existing
        if(f.getFormFieldType() == FormField.FormFieldType.Ticket && !f.getKey().equals( "special_ticket_text" )) {
          // A ticket field needs a field, a definition and an edit definition. The owner field is
          // accepted without the system-component flag; any other field must have that flag.
          if(Tickets.getFieldByKey( f.getKey() ) == null
              || Tickets.getFieldDefinitionByKey( f.getKey() ) == null
              || Tickets.getFieldDefinitionByKey( f.getKey() ).getEditDefinition() == null
              || !(f.getKey().equals( Tickets.FIELD_OWNER_GUID.getKey())
                    || Tickets.getFieldDefinitionByKey( f.getKey() ).getEditDefinition().isAvailableForSystemComponents()
                  )
             ) {
            throw new ClientMessageException( FormsServerPlugin.MSG.getMsg("validation.unknownField", i + 1, key) );
          }
        } else if(f.getFormFieldType() == FormField.FormFieldType.TicketAttribute) {
          // Ticket attributes are allowed only in submit type 2. The key must resolve to an
          // attribute or to a field definition.
          if(submitType == FormSubmitAction.APPLY_ACTION) {
            TicketAttribute<Object> attribute =  Tickets.getAttributeByKey( f.getKey() );
            TicketFieldDefinition definition = Tickets.getFieldDefinitionByKey( f.getKey() );
            if(attribute == null && definition == null) {
              throw new ClientMessageException( FormsServerPlugin.MSG.getMsg("validation.unknownField", i + 1, key) );
            }
          } else {
            throw new ClientMessageException( FormsServerPlugin.MSG.getMsg("validation.ticketAttributeOnlyForModify", i + 1, getFieldLabelElseKey( fieldMap, key )) );
          }
        } else if(f.getFormFieldType() == FormField.FormFieldType.Standard) {
          if(!LoadFormDetails.standardFieldDataTypes().contains(f.getFieldDataType()) ) {
            throw new ClientMessageException( FormsServerPlugin.MSG.getMsg("validation.unknownFieldType", i + 1, getFieldLabelElseKey( fieldMap, key ), f.getFieldDataType()) );
          }

        } else if(f.getFormFieldType() == FormField.FormFieldType.Email) {
          // These flags are set before the submit type is checked. This only matters for type 2,
          // because other types throw just below.
          hasEmailField = true;
          if("email_subject".equals(f.getFieldDataType())) {
            hasEmailSubjectField = true;
          } else if("email_from".equals(f.getFieldDataType())) {
            hasEmailSenderField = true;
          } else if("email_to".equals(f.getFieldDataType())) {
            hasEmailToField = true;
          }

          if(submitType == FormSubmitAction.APPLY_ACTION) {
            if(!("email_subject".equals( f.getFieldDataType()) || "email_from".equals( f.getFieldDataType()) || "email_to".equals( f.getFieldDataType()) ||
                "email_cc".equals( f.getFieldDataType()) || "email_bcc".equals( f.getFieldDataType())) ) {
              throw new ClientMessageException( FormsServerPlugin.MSG.getMsg("validation.unknownFieldType", i + 1, getFieldLabelElseKey( fieldMap, key ), f.getFieldDataType()) );
            }
          } else {
            throw new ClientMessageException( FormsServerPlugin.MSG.getMsg("validation.emailFieldOnlyForModify", i + 1, getFieldLabelElseKey( fieldMap, key )) );
          }
        }

        // A hidden mandatory field with a null or empty default could never be filled in, so it is
        // rejected.
        if (f.isHidden() && ("".equals(f.getDefaultValue()) || f.getDefaultValue() == null) && f.isMandatory()) {
          throw new ClientMessageException( FormsServerPlugin.MSG.getMsg("validation.hiddenEmpty", i + 1, getFieldLabelElseKey( fieldMap, key )) );
        }
        // Either a subject field or a field applied to the ticket text satisfies the text
        // requirement for submit type 1.
        if (key.equals( Tickets.FIELD_SUBJECT.getKey() ) || f.isApplyToTicketText()) {
          foundSubjectOrFieldForText = true;
        }

        if (f.getFormFieldType() == FormField.FormFieldType.Ticket && f.isCustomDefaultValue() && !f.getKey().equals( "special_ticket_text" )) {
          if(!StringFunctions.isEmpty(f.getDefaultValue())) {
            // This is non-null, because the earlier check rejected unknown ticket keys other than
            // "special_ticket_text".
            TicketField<Object> ticketField = Tickets.getFieldByKey(f.getKey());
            try {
              String defaultValue = f.getDefaultValue();
              // Select-like defaults are stored as SelectOption JSON, and only the inner value is
              // validated. For example, {"label":"High","value":"3"} validates "3".
              if((f.getFieldDataType().equals("select") || f.getFieldDataType().equals("selecteditable") || f.getFieldDataType().equals("ticketowner") || f.getFieldDataType().equals("itilselect")) && defaultValue != null) {
                SelectOption option = new Json().fromJson(defaultValue, SelectOption.class, Json.NULL_MAP);
                defaultValue = option.getValue();
              }
              ticketField.validate(f.getFieldType().valueOf(defaultValue));
            } catch (FieldValidationException | NumberFormatException e) {
              HDLogger.info(e);
              throw new ClientMessageException(FormsServerPlugin.MSG.getMsg("validation.field.invalidDefaultvalue", f.getLabel(), e.getMessage()));
            }
          }
        }
        // The default of a standard select field must be SelectOption JSON or blank. Its options
        // must be unique.
        if (f.getFormFieldType() == FormField.FormFieldType.Standard && f.getFieldType() instanceof FieldTypeSelect) {
          validateSelectOptionJson(f, f.getDefaultValue(), "default value");
          List<String> select_options = f.getSelect_options();
          if (select_options != null) {
            Set<String> uniqueOptions = new HashSet<>();
            for (String option : select_options) {
              // The first repeated option is reported. For example, ["A","B","A"] reports "A".
              if (uniqueOptions.contains(option)) {
                throw new ClientMessageException(
                    getFieldLabelElseKey(fieldMap, key) + ": " + TicketFieldSettingsManager.MSG.getMsg("fields.validation.duplicateSelectOptions", option));
              }
              uniqueOptions.add(option);
            }
          }
        }
      }

      // Except in modify forms, a condition may only reference a field that has appeared in a section earlier than this one
      for (AndBlock block : s.getConditions()) {
        for (FormCondition c : block.getConditions()) {
          if (StringFunctions.isEmpty(c.getFieldKey())) {
            throw new ClientMessageException(FormsServerPlugin.MSG.getMsg("validation.condition.noFieldKey", i + 1));
          }
          FieldType<?> fieldType;
          // Conditions on ticket values look up a ticket field first and fall back to an
          // attribute. "special_ticket_text" takes its type from a ticket-text form field created
          // only for this lookup.
          if (c.isForTicketValue()) {
            if ( "special_ticket_text".equals(c.getFieldKey()) ) {
              fieldType = FormField.createForTicketText( false, false, null, null, "" ).getFieldType();
            } else {
              Object tabField = Tickets.getFieldByKey( c.getFieldKey() );
              if ( tabField == null ) {
                tabField = Tickets.getAttributeByKey( c.getFieldKey() );
                if ( tabField == null ) {
                  throw new ClientMessageException( FormsServerPlugin.MSG.getMsg( "validation.condition.noFieldKey", i + 1 ) );
                }
              }
              fieldType = ((Field<?>)tabField).getFieldType();
            }
          } else {
            final FormField formField = fieldMap.get( c.getFieldKey() );
            if ( formField == null ) {
              throw new ClientMessageException( FormsServerPlugin.MSG.getMsg( "validation.condition.noFieldKey", i + 1 ) );
            }
            try {
              fieldType = formField.getFieldType();
            } catch ( IllegalStateException e ) {
              // field type not available
              continue;
            }
          }

          if ( !operatorAllowedForType( c.getOperator(), fieldType ) ) {
            // findFieldDataType is used only for the message text, and it may itself throw an
            // invalidFieldKey message.
            throw new ClientMessageException( FormsServerPlugin.MSG.getMsg( "validation.condition.operatorMismatch",
                                              FormField.getFieldDataTypeLabel( findFieldDataType( fieldMap, c.getFieldKey(), i ) ),
                                              c.getOperator(), i + 1 ) );
          }

          FormField referencedField = fieldMap.get(c.getFieldKey());
          // Only single-select fields are checked. IS_OR_IS_BELOW conditions are exempt from the
          // JSON check.
          if (!c.isForTicketValue() && referencedField != null
              && isSingleSelectDataType(referencedField.getFieldDataType())
              && c.getOperator() != FieldOperator.IS_OR_IS_BELOW) {
            validateSelectOptionJson(referencedField, c.getValue(), "condition value");
          }

          if (submitType != FormSubmitAction.APPLY_ACTION) {
            // For types 1 and 3, this also rejects ticket-value conditions whose key is not a
            // field of this form.
            if (!allFieldKeys.contains(c.getFieldKey())) {
              throw new ClientMessageException(
                  FormsServerPlugin.MSG.getMsg("validation.condition.invalidFieldKey", getFieldLabelElseKey(fieldMap, c.getFieldKey()), i + 1));
            }

            // the field must first appear in an earlier section
            if (field_EarliestSectionMap.get(c.getFieldKey()) >= i) {
              throw new ClientMessageException(
                  FormsServerPlugin.MSG.getMsg("validation.condition.fieldNotInPreviousSection", getFieldLabelElseKey(fieldMap, c.getFieldKey()), i + 1));
            }
          }
        }
      }
    }
    // at least one section needs to have an associated action
    if (sections.stream().allMatch(s -> s.getActions().isEmpty())) {
      // A form where no section has any action is rejected.
      throw new ClientMessageException(FormsServerPlugin.MSG.getMsg("validation.noAction"));
    }
    // all actions of the form need to have the same type as the form does
    switch (submitType) {
      case FormSubmitAction.CREATE_TICKET:
      case FormSubmitAction.APPLY_ACTION:
      case FormSubmitAction.NOTIFY_TASK_PLANNER:
        // Every action must have the same type as the form.
        if (sections.stream().anyMatch(s -> s.getActions().stream().anyMatch(sa -> sa.getType() != submitType))) {
          throw new ClientMessageException("Can only set submitTypes matching the submitTypes of the form");
        }
        // load the folder of the form if none was given
        if(folder == null) {
          // The folder is loaded with privileged rights, independent of the current user.
          // try-with-resources closes the scope before the folder is used.
          try (UserAccountScope p = UserAccountScope.createPrivileged()){
            folder = FormsManager.getInstance().getFolder(parentFolderId);
          }
          if(folder == null) {
            // A missing folder is reported as an IllegalStateException, not as a client message.
            throw new IllegalStateException("folder does not exist: " + parentFolderId);
          }
        }
        if(folder.getSharings() == null) { // then this form counts as public and needs extra receiver checks
          // AtomicBoolean gives the lambda below a mutable flag, because local variables captured
          // by a lambda must be effectively final.
          AtomicBoolean foundReceiver = new AtomicBoolean(false);
          getSections().forEach(s -> s.getFields().forEach(f -> {
            // The branches are exclusive. A Normal-visibility email field never reaches the third
            // branch, so only a non-Normal "email_from" field with a non-empty custom default sets
            // foundReceiver.
            if(f.getFieldDataType().equals("ticketowner") && f.getVisibility() == FormField.FormFieldVisibility.Normal) {
              throw new ClientMessageException(FormsServerPlugin.MSG.getMsg("validation.publicFormCannotSelectUser"));
            } else if(f.getFormFieldType() == FormField.FormFieldType.Email && f.getVisibility() == FormField.FormFieldVisibility.Normal) {
              if(f.getFieldDataType().equals("email_from") || f.getFieldDataType().equals("email_to") || f.getFieldDataType().equals("email_cc") || f.getFieldDataType().equals("email_bcc")){
                throw new ClientMessageException(FormsServerPlugin.MSG.getMsg("validation.publicFormCannotSelectReceiver"));
              }
            } else if(f.getFormFieldType() == FormField.FormFieldType.Email && f.getFieldDataType().equals("email_from")) {
              if(f.isCustomDefaultValue()) {
                if(!StringFunctions.isEmpty(f.getDefaultValue())) {
                  foundReceiver.set(true);
                }
              }
            }
          }));
          if(hasEmailSendingAction && !foundReceiver.get()) {
            throw new ClientMessageException(FormsServerPlugin.MSG.getMsg("validation.publicFormMustPredefineReceiver"));
          }
        }
        // The 1 to 2048 MB limit applies only when some field has the data type "attachmentsadd".
        // For example, 0 or 4096 is rejected, and the default of 100 passes.
        if((maxAttachmentSizeMb <= 0 || maxAttachmentSizeMb > 2048L)
            && sections.stream().anyMatch(s -> s.getFields().stream().anyMatch(f-> f.getFieldDataType().equals("attachmentsadd")))) throw new ClientMessageException(FormsServerPlugin.MSG.getMsg("validation.invalidMaxAttachmentSize"));
        if (name.length() > MAX_FORM_NAME_LENGTH) {
          throw new ClientMessageException(FormsServerPlugin.MSG.getMsg("validation.formNameTooLong", MAX_FORM_NAME_LENGTH));
        }
        // The label was trimmed in the constructor, so the length counts the trimmed text.
        if (submitButtonLabel != null && submitButtonLabel.length() > MAX_SUBMIT_BUTTON_LABEL_LENGTH) {
          throw new ClientMessageException(FormsServerPlugin.MSG.getMsg("validation.submitButtonLabelTooLong", MAX_SUBMIT_BUTTON_LABEL_LENGTH));
        }
        // These checks run in this order, so only the first unmet email requirement is reported.
        if(hasEmailField && !hasEmailSendingAction) {
          throw new ClientMessageException(FormsServerPlugin.MSG.getMsg("validation.emailFieldWithoutEmailAction"));
        }
        if(hasEmailSendingAction && !hasEmailSubjectField) {
          throw new ClientMessageException(FormsServerPlugin.MSG.getMsg("validation.emailFieldWithoutSubject"));
        }
        if(hasEmailSendingAction && !hasEmailSenderField) {
          throw new ClientMessageException(FormsServerPlugin.MSG.getMsg("validation.emailFieldWithoutSender"));
        }
        if(hasEmailSendingAction && !hasEmailToField) {
          throw new ClientMessageException(FormsServerPlugin.MSG.getMsg("validation.emailFieldWithoutRecipient"));
        }
        if (submitType == FormSubmitAction.CREATE_TICKET && !foundSubjectOrFieldForText) {
          throw new ClientMessageException(FormsServerPlugin.MSG_CLIENT.getMsg( "ticketForms.configuration.validate.mandatoryText" ));
        }

        // validate manual escalation configuration
        if (submitType == FormSubmitAction.APPLY_ACTION) {
          // Action id 8 is the action this check treats as manual escalation. It requires a
          // resource ticket field somewhere in the form.
          boolean doesmanualEscalation = sections.stream().anyMatch(s -> s.getActions().stream()
                  .anyMatch(a -> a.getType() == FormSubmitAction.APPLY_ACTION && a.getActionId() != null && a.getActionId() == 8));
          if (doesmanualEscalation) {
            boolean noResourceField = sections.stream().noneMatch(s -> s.getFields().stream()
                        .anyMatch(f -> f.getFormFieldType() == FormField.FormFieldType.Ticket && f.getKey().equals(Tickets.FIELD_RESOURCE_GUID.getKey())));
            if (noResourceField) {
              String actionName = ActionManager.getInstance().get(8).getDisplayValue();
              String resFieldName = Tickets.FIELD_RESOURCE_GUID.getLabel();
              throw new ClientMessageException(FormsServerPlugin.MSG.getMsg("validation.resourceMissingForManualEscalation", actionName,
                      resFieldName));
            }
          }
        }
        break;
      default: throw new IllegalArgumentException("unknown submittype: "+submitType);
    }
  }

  /**
   * Determines the field data type for condition validation. Depending on the type the allowed operators differ.
   * @param fieldMap Map of fields by fieldKey
   * @param fieldKey key under which the field was retrieved
   * @param sectionIndex index while iterating over the sections
   * @return the type of the field that belongs to the given fieldKey.
   *         Returns "" for a ticket field without edit definition.
   */
  private @Nonnull String findFieldDataType( Map<String, FormField> fieldMap, String fieldKey, int sectionIndex ) {
    // A form field takes precedence over a ticket field with the same key.
    FormField formField = fieldMap.get( fieldKey  );
    if ( formField != null) {
      // it is a custom field defined in the form
      return formField.getFieldDataType();
    }
    // Retrieve field type for ticket fields.
    if ( getSubmitType() == FormSubmitAction.APPLY_ACTION ) {
      if ( "special_ticket_text".equals( fieldKey )) {
        // The ticket text is treated as the "htmltext" data type.
        return "htmltext";
      } else {
        TicketFieldDefinition def = Tickets.getFieldDefinitionByKey( fieldKey );
        if ( def != null) {
          FieldEditDefinition editDefinition = def.getEditDefinition();
          if ( editDefinition != null ) {
            return editDefinition.getDisplayType();
          } else {
            // no editing allowed for this field
            return "";
          }
        } else {
          TicketAttribute<?> attribute = Tickets.getAttributeByKey( fieldKey );
          if ( attribute != null) {
            return FormField.mapFieldTypeToFieldDataType( attribute.getFieldType() );
          }
        }
      }
    }
    throw new ClientMessageException(FormsServerPlugin.MSG.getMsg("validation.condition.invalidFieldKey", getFieldLabelElseKey( fieldMap, fieldKey ), sectionIndex + 1));
  }

  /**
   * Find the field by fieldKey in keyToFieldMap, and return either it's
   * label or the fieldKey if the label is null or empty.
   *
   * @param keyToFieldMap Map that can be looked up with fieldKey
   * @param fieldKey fieldKey
   * @return label or fieldKey as substitute, if label does not exist
   */
  private String getFieldLabelElseKey(Map<String, FormField> keyToFieldMap, String fieldKey) {
    FormField field = keyToFieldMap.get(fieldKey);
    // A null or empty label falls back to the key.
    return field != null && field.getLabel() != null && !field.getLabel().isEmpty() ? field.getLabel() : fieldKey;
  }


  private boolean operatorAllowedForType(FieldOperator operator, FieldType<?> fieldType) {
    return fieldType.getSupportedOperators().contains(operator);
  }

  /**
   * Validates that a select field default or condition value is a parsable {@link SelectOption} JSON payload.
   *
   * @param field form field that owns the value
   * @param value JSON string or {@code null}
   * @param valueKind language-neutral kind describing where the value is used
   */
  private static void validateSelectOptionJson(@Nonnull FormField field, @Nullable String value, @Nonnull String valueKind) {
    // A null or blank value counts as unset and is accepted.
    if (value == null || value.isBlank()) {
      return;
    }
    try {
      // Any RuntimeException, including the one thrown just below, becomes a
      // ClientMessageException. Its message is not localized and includes the field key.
      SelectOption option = new Json().fromJson(value, SelectOption.class, Json.NULL_MAP);
      if (option == null || option.getValue() == null) {
        throw new IllegalArgumentException("missing value");
      }
    } catch (RuntimeException exception) {
      throw new ClientMessageException("Invalid select " + valueKind + " for field " + field.getKey() + ": expected JSON {\"label\":\"...\",\"value\":\"...\"}.");
    }
  }

  private static boolean isSingleSelectDataType(@Nullable String dataType) {
    // Only single-select types count; other data types return false.
    return "select".equals(dataType) || "selecteditable".equals(dataType);
  }

  /**
   * Submit type of this form.
   */
  public int getSubmitType() {
    return submitType;
  }
  
  /**
   * return true if the form is allowed to be shown on the startpage
   * @return true if the form is allowed to be shown on the startpage
   */
  public boolean isShowOnStartPage() {
    return showOnStartPage;
  }

  /**
   * returns the name of the startpage link or null if default shall be used
   * @return the name of the startpage link or null if default shall be used
   */
  public @Nullable String getStartPageLinkName() {
    return startPageLinkName;
  }

  /**
   * returns the description of the startpage link or null if default shall be used
   * @return the description of the startpage link or null if default shall be used
   */
  public @Nullable String getStartPageLinkDescription() {
    return startPageLinkDescription;
  }

  /**
   * returns true if the form logo shall be used 
   * @return true if the form logo shall be used 
   */
  public boolean isUseFormLogo() {
    return useFormLogo;
  }
  /**
   * returns the max attachment file size in Mb
   * @return max file size in Mb
   */
  public int getMaxAttachmentSizeMb() {
    return maxAttachmentSizeMb;
  }

  /**
   * Optional public submit button label, or {@code null} if the default should be used.
   */
  public @Nullable String getSubmitButtonLabel() {
    return submitButtonLabel;
  }
}
