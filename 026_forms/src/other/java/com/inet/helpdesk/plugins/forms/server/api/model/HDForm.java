package com.inet.helpdesk.plugins.forms.server.api.model;

import com.inet.field.Field;
import com.inet.field.SelectOption;
import com.inet.field.fieldtypes.FieldOperator;
import com.inet.field.fieldtypes.FieldType;
import com.inet.field.fieldtypes.FieldTypeSelect;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketfieldsettings.TicketFieldSettingsManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.plugins.forms.client.handler.config.LoadFormDetails;
import com.inet.helpdesk.plugins.forms.server.FormsServerPlugin;
import com.inet.helpdesk.plugins.forms.server.api.FormsManager;
import com.inet.helpdesk.plugins.forms.server.api.model.condition.AndBlock;
import com.inet.helpdesk.plugins.forms.server.api.model.condition.FormCondition;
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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * Immutable form definition; validate() checks the whole configuration and reports problems as
 * ClientMessageException.
 */
@Immutable
public class HDForm implements ExportableWidget {

  private int submitType;

  private GUID id;

  private String name;

  private boolean activated;

  private boolean showOnStartPage;

  private boolean useFormLogo;

  private int maxAttachmentSizeMb;

  @Nullable
  private String startPageLinkName;

  @Nullable
  private String startPageLinkDescription;

  @Nonnull
  private GUID parentFolderId;

  @Nullable
  private String title;

  private List<FormSection> sections;

  private IconProvider icon;

  /**
   * @param name the ticket form name
   * @param id the ticket form id
   * @param sections the sections
   * @param parentFolderId the parentFolderId
   */
  public HDForm(@Nonnull String name, @Nonnull GUID id, @Nonnull GUID parentFolderId, @Nonnull List<FormSection> sections) {
    // Defaults: no title, activated, no icon, and CREATE_TICKET as submit type.
    this(name, id, parentFolderId, null, sections, true, null, FormSubmitAction.CREATE_TICKET);
  }

  /**
   * @param name the ticket form name
   * @param id the ticket form id
   * @param title the title shown to the user in the frontend.
   * @param sections the sections
   * @param parentFolderId the parentFolderId
   */
  public HDForm(@Nonnull String name, @Nonnull GUID id, @Nonnull GUID parentFolderId, String title, @Nonnull List<FormSection> sections,
                boolean activated, IconProvider icon, int submitType) {
    // Defaults: not on the start page, no link name or description, no form logo, and a 100 MB
    // attachment limit.
    this(name, id, parentFolderId, title, sections, activated, icon, submitType, false, null, null, false, 100);
  }

  /**
   * @param name the ticket form name
   * @param id the ticket form id
   * @param title the title shown to the user in the frontend.
   * @param sections the sections
   * @param parentFolderId the parentFolderId
   */
  public HDForm(@Nonnull String name, @Nonnull GUID id, @Nonnull GUID parentFolderId, String title, @Nonnull List<FormSection> sections,
                boolean activated, IconProvider icon, int submitType, boolean showOnStartPage, String startPageLinkName,
                String startPageLinkDescription, boolean useFormLogo, int maxAttachmentSizeMb) {
    this.title = title;
    this.maxAttachmentSizeMb = maxAttachmentSizeMb;
    Objects.requireNonNull(id);
    Objects.requireNonNull(name);
    Objects.requireNonNull(parentFolderId);
    Objects.requireNonNull(sections);
    // Any submit type other than the three action constants is rejected, so a constructed form
    // always holds one of them.
    switch (submitType) {
      case FormSubmitAction.CREATE_TICKET:
      case FormSubmitAction.APPLY_ACTION:
      case FormSubmitAction.NOTIFY_TASK_PLANNER:
        break;
      default:
        throw new IllegalArgumentException("unknown submittype: " + submitType);
    }
    this.name = name;
    this.id = id;
    this.parentFolderId = parentFolderId;
    this.activated = activated;
    // Copied so later changes to the caller's list do not reach the form. The FormSection objects
    // themselves are shared.
    this.sections = new ArrayList<>(sections);
    this.icon = icon;
    this.submitType = submitType;
    this.showOnStartPage = showOnStartPage;
    this.startPageLinkName = startPageLinkName;
    this.startPageLinkDescription = startPageLinkDescription;
    this.useFormLogo = useFormLogo;
  }

  /**
   * The name of the form
   *
   * @return the name
   */
  @Nonnull
  public String getName() {
    return name;
  }

  /**
   * The id
   *
   * @return the id
   */
  @Nonnull
  public GUID getId() {
    return id;
  }

  /**
   * The forms parent folder id.
   *
   * @return the forms folder id
   */
  @Nonnull
  public GUID getParentFolderId() {
    return parentFolderId;
  }

  /**
   * The sections of this form.
   *
   * @return the sections
   */
  public List<FormSection> getSections() {
    return Collections.unmodifiableList(sections);
  }

  /**
   * Whether the form is activated.
   * 
   * @return true means the form is activated otherwise false
   */
  public boolean isActivated() {
    return activated;
  }

  /**
   * Create a copy with the given activate status.
   * 
   * @param activated the new activated status
   * @return the copy
   */
  public HDForm copyWithActivated(boolean activated) {
    // Goes through the full constructor again, so the same argument checks run. The copy shares
    // sections and icon with this form.
    return new HDForm(name, id, parentFolderId, title, sections, activated, icon, submitType, showOnStartPage, startPageLinkName,
                      startPageLinkDescription, useFormLogo, maxAttachmentSizeMb);
  }

  /**
   * The title for the ticket form.
   *
   * @return the title
   */
  @Nullable
  public String getTitle() {
    return title;
  }

  /**
   * Get the icon for the form.
   *
   * @return the icon provider, or null if not set
   */
  @Nullable
  public IconProvider getIcon() {
    return icon;
  }

  /**
   * Get the icon as a data uri. This method fully reads the icon into memory.
   *
   * @return the data uri encoded icon, or null if not set
   */
  @Nullable
  public String getIconAsDataUri() {
    if (icon == null) {
      return null;
    }
    // Reads the whole icon stream on every call; nothing is cached.
    return icon.getAsDataUri();
  }

  /**
   * Validate this ticket form, checking it is not malformed.
   */
  public void validate() {
    // The first pass collects every key across all sections. fieldMap keeps the last field seen
    // for a key, and field_EarliestSectionMap keeps the index of the first section that has it.
    Set<String> allFieldKeys = new HashSet<>();
    Map<String, FormField> fieldMap = new HashMap<>();
    Map<String, Integer> field_EarliestSectionMap = new HashMap<>();
    boolean foundSubjectOrFieldForText = false;

    for (int sectionIndex = 0; sectionIndex < this.sections.size(); sectionIndex++) {
      FormSection formSection = sections.get(sectionIndex);
      List<FormField> allFields = formSection.getFields();
      for (FormField field : allFields) {
        allFieldKeys.add(field.getKey());
        fieldMap.put(field.getKey(), field);

        // check no duplicate fields in same section
        if (field_EarliestSectionMap.containsKey(field.getKey()) && field_EarliestSectionMap.get(field.getKey()).equals(sectionIndex)) {
          throw new ClientMessageException(FormsServerPlugin.MSG.getMsg("validation.fieldDuplicated", field.getLabel(), sectionIndex + 1));
        }
        field_EarliestSectionMap.putIfAbsent(field.getKey(), sectionIndex);
      }
    }

    // The second pass checks each section against the maps from the first pass.
    for (int sectionIndex = 0; sectionIndex < this.sections.size(); sectionIndex++) {
      FormSection section = this.sections.get(sectionIndex);

      boolean hasSubmitAction = section.getActions().stream()
                                       .anyMatch(action -> action.getType() == FormSubmitAction.CREATE_TICKET
                                                           || action.getType() == FormSubmitAction.APPLY_ACTION
                                                           || action.getType() == FormSubmitAction.NOTIFY_TASK_PLANNER);

      if (hasSubmitAction) {
        // found submit action
        for (int laterSectionIndex = sectionIndex + 1; laterSectionIndex < this.sections.size(); laterSectionIndex++) {
          FormSection conditionSection = this.sections.get(laterSectionIndex);
          for (AndBlock condition : conditionSection.getConditions()) {
            for (FormCondition formCondition : condition.getConditions()) {
              // check for condition on previous section, and return Exception
              if (field_EarliestSectionMap.containsKey(formCondition.getFieldKey())
                  && field_EarliestSectionMap.get(formCondition.getFieldKey()).equals(sectionIndex)) {
                throw new ClientMessageException(FormsServerPlugin.MSG.getMsg("validation.visibilityConditionWithSubmitAction",
                                                                              laterSectionIndex + 1,
                                                                              getFieldLabelElseKey(fieldMap, formCondition.getFieldKey()),
                                                                              sectionIndex + 1));
              }
            }
          }
        }
      }

      // check internal action
      if (!section.getActions().isEmpty()) {
        // Only the first action of a section is checked for its action id. A null id passes; an
        // unknown or deleted action is rejected.
        FormSubmitAction formSubmitAction = section.getActions().get(0);
        if (formSubmitAction.getType() == FormSubmitAction.APPLY_ACTION) {
          Integer action = formSubmitAction.getActionId();
          if (action != null && (ActionManager.getInstance().get(action) == null
                                 || ActionManager.getInstance().get(action).isDeleted())) {
            throw new ClientMessageException(FormsServerPlugin.MSG.getMsg("validation.actionDoesNotExist", sectionIndex + 1, action));
          }
        }
      }

      // verify fields
      List<FormField> allFields = section.getFields();
      for (FormField field : allFields) {
        String key = field.getKey();

        // Always true, since the first pass registered every key. Each occurrence is compared
        // against the last field stored under that key, so differing form field types or data
        // types across sections are rejected.
        if (fieldMap.containsKey(key)) {
          if (!fieldMap.get(key).getFormFieldType().equals(field.getFormFieldType())) {
            throw new ClientMessageException(FormsServerPlugin.MSG.getMsg("validation.fieldDataTypeDifferent",
                                                                          getFieldLabelElseKey(fieldMap, key), fieldMap.get(key)
                                                                                                                       .getFormFieldType(),
                                                                          field.getFormFieldType()));
          }
          if (!fieldMap.get(key).getFieldDataType().equals(field.getFieldDataType())) {
            throw new ClientMessageException(FormsServerPlugin.MSG.getMsg("validation.fieldDataTypeDifferent",
                                                                          getFieldLabelElseKey(fieldMap, key),
                                                                          FormField.getFieldDataTypeLabel(fieldMap.get(key)
                                                                                                                  .getFieldDataType()),
                                                                          FormField.getFieldDataTypeLabel(field.getFieldDataType())));
          }
        }

        // check if the ticket field is available
        if (field.getFormFieldType() == FormField.FormFieldType.Ticket && !field.getKey().equals("special_ticket_text")
            && Tickets.getFieldByKey(field.getKey()) == null) {
          throw new ClientMessageException(FormsServerPlugin.MSG.getMsg("validation.unknownField", sectionIndex + 1, key));
        }

        // check for illegal field type
        if (field.getFormFieldType() == FormField.FormFieldType.Standard
            && !LoadFormDetails.standardFieldDataTypes().contains(field.getFieldDataType())) {
          throw new ClientMessageException(FormsServerPlugin.MSG.getMsg("validation.unknownFieldType", sectionIndex + 1,
                                                                        getFieldLabelElseKey(fieldMap, key),
                                                                        field.getFieldDataType()));
        }

        // check that a hidden mandatory field has a default value assigned
        if (field.isHidden() && (("").equals(field.getDefaultValue()) || field.getDefaultValue() == null) && field.isMandatory()) {
          throw new ClientMessageException(FormsServerPlugin.MSG.getMsg("validation.hiddenEmpty", sectionIndex + 1,
                                                                        getFieldLabelElseKey(fieldMap, key)));
        }

        // check for text
        if (key.equals(Tickets.FIELD_SUBJECT.getKey()) || field.isApplyToTicketText()) {
          foundSubjectOrFieldForText = true;
        }

        // check if the default value for ticket fields are correct
        if (field.getFormFieldType() == FormField.FormFieldType.Ticket && field.isCustomDefaultValue()
            && !field.getKey().equals("special_ticket_text")) {
          @SuppressWarnings("unchecked")
          TicketField<Object> ticketField = Tickets.getFieldByKey(field.getKey());
          try {
            // read default value
            String defaultValue = field.getDefaultValue();

            // select default values are stored as json, the value is extracted for validation
            if ((field.getFieldDataType().equals("select") || field.getFieldDataType().equals("selecteditable")
                 || field.getFieldDataType().equals("ticketowner") || field.getFieldDataType().equals("itilselect"))
                && defaultValue != null) {
              SelectOption option = (SelectOption)new Json().fromJson(defaultValue, SelectOption.class, Json.NULL_MAP);
              defaultValue = option.getValue();
            }

            // Only FieldValidationException and NumberFormatException become a
            // ClientMessageException carrying their message; other exceptions propagate.
            ticketField.validate(field.getFieldType().valueOf(defaultValue));
          } catch (FieldValidationException | NumberFormatException e) {
            HDLogger.info(e);
            throw new ClientMessageException(FormsServerPlugin.MSG.getMsg("validation.field.invalidDefaultvalue", field.getLabel(), e.getMessage()));
          }
        }

        // Select options are compared as exact, case-sensitive strings. A null option list is
        // skipped.
        if (field.getFormFieldType() == FormField.FormFieldType.Standard && field.getFieldType() instanceof FieldTypeSelect) {

          List<String> select_options = field.getSelect_options();
          if (null != select_options) {
            Set<String> uniqueOptions = new HashSet<>();
            for (String option : select_options) {
              if (uniqueOptions.contains(option)) {
                throw new ClientMessageException(getFieldLabelElseKey(fieldMap, key) + ": " +
                                                 TicketFieldSettingsManager.MSG.getMsg("fields.validation.duplicateSelectOptions",
                                                                                       option));
              }
              uniqueOptions.add(option);
            }
          }
        }
      }


      // verify conditions
      for (AndBlock andBlock : section.getConditions()) {
        for (FormCondition fc : andBlock.getConditions()) {
          if (StringFunctions.isEmpty(fc.getFieldKey())) {
            throw new ClientMessageException(FormsServerPlugin.MSG.getMsg("validation.condition.noFieldKey", sectionIndex + 1));
          }

          // Step 1: figure out field data type
          FieldType<?> fieldType = null;
          // A ticket value is looked up first as a ticket field, then as an attribute. If neither
          // exists, the error is the same as for an empty key.
          if (fc.isForTicketValue()) {
            Object fieldOrAttribute = Tickets.getFieldByKey(fc.getFieldKey());

            // fall back to attribute
            if (fieldOrAttribute == null) {
              fieldOrAttribute = Tickets.getAttributeByKey(fc.getFieldKey());
              if (fieldOrAttribute == null) {
                throw new ClientMessageException(FormsServerPlugin.MSG.getMsg("validation.condition.noFieldKey", sectionIndex + 1));
              }
            }

            fieldType = (FieldType<?>)((Field<?>)fieldOrAttribute).getFieldType();
          } else {
            // fieldMap holds fields of all sections, so any section may be referenced here. Step 3
            // narrows this for CREATE_TICKET forms.
            FormField formField = fieldMap.get(fc.getFieldKey());
            if (formField == null) {
              throw new ClientMessageException(FormsServerPlugin.MSG.getMsg("validation.condition.noFieldKey", sectionIndex + 1));
            }
            try {
              fieldType = formField.getFieldType();
            } catch (IllegalStateException ex) {
              // field type cannot be determined, skip this condition
              continue;
            }
          }

          // Step 2: compare field data type and operator
          if (!operatorAllowedForType(fc.getOperator(), fieldType)) {
            // findFieldDataType only builds the message, but it can throw invalidFieldKey first
            // when the key is not a form field and the form is not APPLY_ACTION.
            throw new ClientMessageException(FormsServerPlugin.MSG.getMsg("validation.condition.operatorMismatch",
                                                                          FormField.getFieldDataTypeLabel(findFieldDataType(fieldMap,
                                                                                                                            fc.getFieldKey(),
                                                                                                                            sectionIndex)),
                                                                          fc.getOperator(), sectionIndex + 1));
          }

          // Step 3: compare field to previous sections only (just for forms creating tickets)
          if (submitType == FormSubmitAction.CREATE_TICKET) {
            // This also applies to ticket-value conditions: the key must be a form field key.
            if (!allFieldKeys.contains(fc.getFieldKey())) {
              throw new ClientMessageException(FormsServerPlugin.MSG.getMsg("validation.condition.invalidFieldKey",
                                                                            getFieldLabelElseKey(fieldMap, fc.getFieldKey()),
                                                                            sectionIndex + 1));
            }
            // The field must first appear in an earlier section. A condition in section index 2 on
            // a field first seen in index 1 passes; one first seen in index 2 fails.
            if (field_EarliestSectionMap.get(fc.getFieldKey()) >= sectionIndex) {
              throw new ClientMessageException(FormsServerPlugin.MSG.getMsg("validation.condition.fieldNotInPreviousSection",
                                                                            getFieldLabelElseKey(fieldMap, fc.getFieldKey()),
                                                                            sectionIndex + 1));
            }
          }
        }
      }
    }

    // At least one section must define an action.
    boolean noAction = sections.stream().allMatch(section -> section.getActions().isEmpty());
    if (noAction) {
      throw new ClientMessageException(FormsServerPlugin.MSG.getMsg("validation.noAction"));
    }

    switch (submitType) {
      case FormSubmitAction.CREATE_TICKET:
      case FormSubmitAction.APPLY_ACTION:
      case FormSubmitAction.NOTIFY_TASK_PLANNER:
        break;
      default:
        throw new IllegalArgumentException("unknown submittype: " + submitType);
    }
    // Every action must match the form's submit type, so a form cannot mix, for example,
    // CREATE_TICKET and APPLY_ACTION actions.
    if (sections.stream()
                .anyMatch(s -> s.getActions().stream().anyMatch(a -> a.getType() != submitType))) {
      throw new ClientMessageException("Can only set submitTypes matching the submitTypes of the form");
    }

    FormDir folder;
    // The scope is closed by try-with-resources before the checks below run. A missing folder is
    // an IllegalStateException, not a client message.
    try (UserAccountScope scope = UserAccountScope.createPrivileged()) {
      folder = FormsManager.getInstance().getFolder(parentFolderId);
    }
    if (folder == null) {
      throw new IllegalStateException("folder does not exist: " + parentFolderId);
    }
    if (folder.getSharings() == null) {
      // When the folder has no sharings, any ticketowner field that is not hidden is rejected.
      getSections()
                   .forEach(s -> {
                     s.getFields().forEach(fld -> {
                       if (fld.getFieldDataType().equals("ticketowner")
                           && fld.getVisibility() != FormField.FormFieldVisibility.Hidden) {
                         throw new ClientMessageException(FormsServerPlugin.MSG.getMsg("validation.publicFormCannotSelectUser"));
                       }
                     });
                   });
    }

    // Values up to 0 and above 2048 MB are rejected only when an attachmentsadd field exists. For
    // example, 2048 passes and 2049 or 0 fail; without such a field any value passes.
    boolean isMax2GB = maxAttachmentSizeMb <= 0 || maxAttachmentSizeMb > 2048;
    boolean attachmentFieldExists = sections.stream()
                                            .anyMatch(s -> {
                                              return s.getFields()
                                                      .stream()
                                                      .anyMatch(fld -> {
                                                        return fld.getFieldDataType().equals("attachmentsadd");
                                                      });
                                            });
    if (isMax2GB && attachmentFieldExists) {
      throw new ClientMessageException(FormsServerPlugin.MSG.getMsg("validation.invalidMaxAttachmentSize"));
    }

    // for form submission of create ticket -> check if the subject field is existing
    if (submitType == FormSubmitAction.CREATE_TICKET && !foundSubjectOrFieldForText) {
      throw new ClientMessageException(FormsServerPlugin.MSG_CLIENT.getMsg("ticketForms.configuration.validate.mandatoryText"));
    }

    // for form submission of action -> check if (if it is a manual escalations), the resource field needs to exists
    if (submitType == FormSubmitAction.APPLY_ACTION) {
      // "manual escalation" is the action with id 8
      boolean doesmanualEscalation = sections.stream().anyMatch(section -> section.getActions().stream().anyMatch(act -> {
        // The null check must come first, because comparing with 8 unboxes the Integer.
        return act.getType() == FormSubmitAction.APPLY_ACTION && act.getActionId() != null && act.getActionId() == 8;
      }));
      if (doesmanualEscalation) {
        // in this case, check if a resource field exists
        final String resourceFieldName = Tickets.FIELD_RESOURCE_GUID.getKey();
        // Only a Ticket-type field with the resource key counts, and it may sit in any section.
        boolean noResourceField = sections.stream().noneMatch(section -> section.getFields().stream().anyMatch(fld -> {
          return fld.getFormFieldType() == FormField.FormFieldType.Ticket && fld.getKey().equals(resourceFieldName);
        }));
        if (noResourceField) {
          String actionName = ActionManager.getInstance().get(8).getDisplayValue();// Manual Escalation
          String resFieldName = Tickets.FIELD_RESOURCE_GUID.getLabel(); //Resource
          throw new ClientMessageException(FormsServerPlugin.MSG.getMsg("validation.resourceMissingForManualEscalation",
                                                                        actionName, resFieldName));
        }
      }
    }
  }

  /**
   * Find the data type of the field with the given key.
   * 
   * @param fieldMap the form fields by key
   * @param fieldKey the key of the field
   * @param sectionIndex the index of the section, used for the error message
   * @return the field type, this is either the current field or the data type of the ticket field attributes (e.g.
   *         selection, button, ...)
   */
  @Nonnull
  private String findFieldDataType(Map<String, FormField> fieldMap, String fieldKey, int sectionIndex) {
    // A form field wins over a ticket field definition. Ticket definitions are consulted only for
    // APPLY_ACTION forms.
    FormField formField = fieldMap.get(fieldKey);
    if (formField != null) {
      return formField.getFieldDataType();
    }

    if (submitType == FormSubmitAction.APPLY_ACTION) {
      TicketFieldDefinition definition = Tickets.getFieldDefinitionByKey(fieldKey);
      if (definition != null) {
        return definition.getEditDefinition().getDisplayType();
      }
    }

    throw new ClientMessageException(FormsServerPlugin.MSG.getMsg("validation.condition.invalidFieldKey",
                                                                  getFieldLabelElseKey(fieldMap, fieldKey), sectionIndex + 1));
  }

  private String getFieldLabelElseKey(Map<String, FormField> keyToFieldMap, String fieldKey) {
    FormField field = keyToFieldMap.get(fieldKey);
    // A missing or empty label falls back to the key, so messages always name the field somehow.
    return (field == null || field.getLabel() == null || field.getLabel().isEmpty()) ? fieldKey : field.getLabel();
  }

  private boolean operatorAllowedForType(FieldOperator operator, FieldType<?> type) {
    return type.getSupportedOperators().contains(operator);
  }

  public int getSubmitType() {
    return submitType;
  }

  /**
   * Get if the form should be listed on the FormsStartPageWidget
   * 
   * @return true if visible on the FormsStartPageWidget
   */
  public boolean isShowOnStartPage() {
    return showOnStartPage;
  }

  /**
   * Get the name for the link to list the form on the FormsStartPageWidget.
   * 
   * @return the name for the link or null, if not set
   */
  @Nullable
  public String getStartPageLinkName() {
    return startPageLinkName;
  }

  /**
   * Get the description for the link to list the form on the FormsStartPageWidget.
   * 
   * @return the description for the link or null, if not set
   */
  @Nullable
  public String getStartPageLinkDescription() {
    return startPageLinkDescription;
  }

  /**
   * Get if this form uses its own logo.
   * 
   * @return true if the form uses its own logo.
   */
  public boolean isUseFormLogo() {
    return useFormLogo;
  }

  /**
   * Get the max attachment size in megabytes.
   * 
   * @return the size in megabytes
   */
  public int getMaxAttachmentSizeMb() {
    return maxAttachmentSizeMb;
  }
}
