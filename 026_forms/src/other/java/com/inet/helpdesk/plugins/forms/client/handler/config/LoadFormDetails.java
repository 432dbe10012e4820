/*
 * Serves the form editor's load request by turning a stored form into an editable description and
 * checking whether it is currently valid. It also gathers everything the editor needs to extend a
 * form: the ticket fields, standard data types and UI-only types offered in the add-field menu,
 * and the actions a form may apply. For conditions it adds a map from field keys or data types to
 * their supported comparison operators, plus a display name for every operator. The two static
 * type lists are built on first use and reused afterwards. The standard list includes
 * "attachmentsadd" only if the attachments plugin was loaded at that first call.
 */
package com.inet.helpdesk.plugins.forms.client.handler.config;

import com.inet.field.Field;
import com.inet.field.fieldtypes.FieldOperator;
import com.inet.field.fieldtypes.FieldType;
import com.inet.field.fieldtypes.FieldTypeBoolean;
import com.inet.field.fieldtypes.FieldTypeCurrency;
import com.inet.field.fieldtypes.FieldTypeDate;
import com.inet.field.fieldtypes.FieldTypeDouble;
import com.inet.field.fieldtypes.FieldTypeInteger;
import com.inet.field.fieldtypes.FieldTypeRating;
import com.inet.field.fieldtypes.FieldTypeSelect_String;
import com.inet.field.fieldtypes.FieldTypeString;
import com.inet.field.fieldtypes.FieldTypeTime;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.plugins.forms.client.data.config.AvailableFieldDescription;
import com.inet.helpdesk.plugins.forms.client.data.config.LoadFormDetailsResponse;
import com.inet.helpdesk.plugins.forms.client.data.config.SingleFormPacket;
import com.inet.helpdesk.plugins.forms.client.data.model.ActionDescription;
import com.inet.helpdesk.plugins.forms.client.data.model.FormDetailsDescription;
import com.inet.helpdesk.plugins.forms.client.handler.AbstractTicketFormsHandler;
import com.inet.helpdesk.plugins.forms.server.FormsServerPlugin;
import com.inet.helpdesk.plugins.forms.server.api.FormsManager;
import com.inet.helpdesk.plugins.forms.server.api.model.FormField;
import com.inet.helpdesk.plugins.forms.server.api.model.HDForm;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Backend endpoint to handle the loading of the HDForm details
 */
public class LoadFormDetails extends AbstractTicketFormsHandler<SingleFormPacket, LoadFormDetailsResponse> {

  /**
   * This is a list of the configurable form fields. If we add a new type, we need to make sure to add it to the list
   */
  private static List<String> FIELD_DATA_TYPES;

  /**
   * This is a list of possible form fields with no data input capabilities.
   */
  private static List<String> FIELD_UI_DATA_TYPES;

  /**
   * Builds the full editor response; the form part is filled only when a form id is sent, while
   * the menus, actions and operator maps are always returned.
   */
  @Override
  public LoadFormDetailsResponse handle(HttpServletRequest req, HttpServletResponse resp, SingleFormPacket payload) throws IOException {
    FormsManager m = FormsManager.getInstance();
    String formId = payload.getFormId();

    FormDetailsDescription formDetailsDescription = null;
    String error = null;

    // A null or empty id is treated as a new form: formDetailsDescription and error stay null, and
    // only the menu data is sent.
    if (!StringFunctions.isEmpty(formId)) {
      HDForm form = m.getForm(GUID.valueOf(formId));
      if (form == null) {
        // An unknown id ends the request with a client message instead of returning an empty
        // description.
        throw new ClientMessageException(FormsServerPlugin.MSG_CLIENT.getMsg("ticketForms.noSuchForm", formId));
      }
      formDetailsDescription = FormDetailsDescription.createForFormModification(form);

      // Validation failures are caught so an invalid form can still be opened for editing; the
      // message travels back in the response's error slot.
      try {
        form.validate();
      } catch (ClientMessageException | IllegalArgumentException ex) {
        //the exception already contains a human-displayable message
        error = ex.getMessage();
      }
    }
    // Fields for add-field menu
    List<AvailableFieldDescription> ticketFields = ticketFields();
    // Both lists are kept in variables because createOperatorMap must key its entries from exactly
    // the field entries sent to the client.
    List<AvailableFieldDescription> standardFields = standardFields();
    return new LoadFormDetailsResponse(formDetailsDescription, ticketFields, standardFields, uiFields(),
                                       error, getAvailableActions(), createOperatorMap(ticketFields, standardFields), createOperatorDisplayNames());
  }

  /**
   * creates operator display names Map.
   *
   * @return operator-name map
   */
  private Map<FieldOperator, String> createOperatorDisplayNames(){
      // Holds one entry for every FieldOperator constant, so the client can label any operator
      // that appears in the operator map.
      Map<FieldOperator, String> map = new HashMap<>();
      for(FieldOperator op : FieldOperator.values()){
          map.put(op, op.getOperatorDisplayName());
      }
      return map;
  }

  /**
   * creates Operator Map for ticket fields and standard fields.
   *
   * @return operator Map
   */
  private Map<String, List<FieldOperator>> createOperatorMap(List<AvailableFieldDescription> ticketFields, List<AvailableFieldDescription> standardFields){
    // Ticket entries are keyed as data type, underscore, field key, while standard entries use the
    // bare data type (for example "integer"), so a ticket field and a standard field of the same
    // type get separate operator lists.
    Map<String, List<FieldOperator>> operators = new HashMap<>();
    for(AvailableFieldDescription ticketField : ticketFields){
      String fieldDataType = ticketField.getFieldDataType();
      // The synthetic ticket text entry that ticketFields appends has no ticket field or attribute
      // behind it, so it gets no operator entry.
      if (ticketField.getKey().equals("special_ticket_text")){
        continue;
      }
      // Keys that are not ticket fields are looked up as attributes, such as the status entry
      // ticketFields adds from Tickets.ATTRIBUTE_STATUS_ID.
      Field fieldByKey = Tickets.getFieldByKey(ticketField.getKey());
      if(fieldByKey == null){
        fieldByKey = Tickets.getAttributeByKey(ticketField.getKey());
      }
      operators.put(fieldDataType + "_" + ticketField.getKey(), new ArrayList<>(fieldByKey.getFieldType().getSupportedOperators()));
    }


    // Standard fields have no backing ticket field, so a throwaway FieldType of the matching kind
    // is built only to ask which operators it supports; its key stays null and its label comes
    // from the menu entry.
    for(AvailableFieldDescription standardField : standardFields){
      String fieldDataType = standardField.getFieldDataType();
      FieldType<?> fieldType;
      String key = null;
      Supplier<String> displayname = ()-> standardField.getLabel();
      switch (fieldDataType) {
        // The boolean type's valueOf falls back to a case-insensitive "true" check when the base
        // parse yields null or false, so null input ends up false.
        case "boolean" ->
            fieldType = new FieldTypeBoolean(key, displayname) {
                @Override
                public Boolean valueOf(String value) {
                  Boolean valueOf = super.valueOf(value);
                  if (valueOf != null && valueOf) {
                    return valueOf;
                  }
                  return "true".equalsIgnoreCase(value);
                }
          };
        case "currency" -> fieldType = new FieldTypeCurrency(key, displayname);
        case "dateonlyvalue" -> fieldType = new FieldTypeDate(key, displayname, false);
        case "datevalue" -> fieldType = new FieldTypeDate(key, displayname, true);
        case "double" -> fieldType = new FieldTypeDouble(key, displayname);
        case "integer" -> fieldType = new FieldTypeInteger(key, displayname);
        case "rating" -> fieldType = new FieldTypeRating(key, displayname);
        // Select types get an option supplier that returns an empty list, since only their
        // operators are read here.
        case "select", "selecteditable", "selectmulti", "selectmultieditable" ->
            fieldType = new FieldTypeSelect_String(key, displayname, (includeDeleted-> List.of()));
        case "textarea", "textinput" -> fieldType = new FieldTypeString(key, displayname);
        // Attachment fields are given integer operators.
        case "attachmentsadd" -> fieldType = new FieldTypeInteger(key, displayname);
        case "timeonlyvalue" -> fieldType = new FieldTypeTime(key, displayname);
        // Rich text only allows the not-empty check.
        case "htmltext" -> fieldType = new FieldTypeString(key, displayname) {
            @Override
            public Set<FieldOperator> getSupportedOperators() {
              return Set.of(FieldOperator.IS_NOT_EMPTY);
            }
          };
        // Every type from standardFieldDataTypes that reaches this loop needs a case here, or the
        // whole load request fails with this exception.
        default -> throw new UnsupportedOperationException(fieldDataType);
      }
      operators.put(fieldDataType, new ArrayList<>(fieldType.getSupportedOperators()));
    }



    return operators;
  }

  /**
   * Creates the ticket field data used to construct the selection of ticket fields shown when a new field is added to
   * the form
   *
   * @return The available description of ticket fields
   */
  private List<AvailableFieldDescription> ticketFields() {
    // Keeps a ticket field only when it has an edit definition that reports itself available for
    // an empty list. The owner field also needs an edit definition but skips the availability
    // check.
    List<AvailableFieldDescription> list = Tickets.getAllTicketFields().stream()//
                                                  .map(f -> {
                                                      TicketFieldDefinition fieldDefinitionByKey =
                                                              Tickets.getFieldDefinitionByKey(f.getKey());
                                                      if (fieldDefinitionByKey == null ||
                                                              fieldDefinitionByKey.getEditDefinition() == null) {
                                                        return null;
                                                      }
                                                      if (fieldDefinitionByKey.getEditDefinition().isAvailable(List.of()) ||
                                                              f.getKey().equals(Tickets.FIELD_OWNER_GUID.getKey())) {
                                                        return AvailableFieldDescription.forTicketField(f, fieldDefinitionByKey.getEditDefinition().getDisplayType());
                                                      } else {
                                                        return null;
                                                      }
                                                  })//
                                                  .filter(Objects::nonNull)//
                                                  .collect(Collectors.toCollection(ArrayList::new));
    // Status is appended by hand as a "select" entry.
    list.add(new AvailableFieldDescription(FormField.FormFieldType.Ticket, Tickets.ATTRIBUTE_STATUS_ID.getKey(),
                                           Tickets.ATTRIBUTE_STATUS_ID.getLabel(),
                                           "select",
                                           null, Collections.emptyMap()));
    // The ticket text entry uses the "htmltext" type under the key "special_ticket_text", which
    // createOperatorMap skips.
    list.add(new AvailableFieldDescription(FormField.FormFieldType.Ticket, "special_ticket_text",
                                           FormsServerPlugin.MSG_CLIENT.getMsg("ticketforms.configuration.field.tickettext"),
                                           "htmltext", null, Collections.emptyMap()));
    return list;
  }

  /**
   * Creates the standard field data used to construct the selection of standard fields shown when a new field is added
   * to the form
   *
   * @return The available description of standard fields
   */
  private List<AvailableFieldDescription> standardFields() {
    Function<String, AvailableFieldDescription> converter = fieldDataType -> AvailableFieldDescription.forStandardField(fieldDataType, FormField.getFieldDataTypeLabel(fieldDataType));
    // "selecteditable" and "selectmulti" stay valid types but are hidden from the menu; the 14
    // base types give 12 menu entries, or 13 when "attachmentsadd" is present.
    return standardFieldDataTypes().stream()//
                                   .filter(t -> !t.equals("selecteditable") && !t.equals("selectmulti"))
                                   .map(converter)//
                                   .collect(Collectors.toList());
  }

  /**
   * Returns the standard field data types. Each data type implies particular handling in the client.
   *
   * @return The list of standard field data types
   */
  public static List<String> standardFieldDataTypes() {
    // The list is built once and cached in the static field, and every caller receives that same
    // instance; a plugin loaded after the first call does not change it.
    if (FIELD_DATA_TYPES == null) {
      List<String> list = new ArrayList<>();
      list.add("boolean");
      list.add("currency");
      list.add("dateonlyvalue");
      list.add("datevalue");
      list.add("double");
      list.add("textarea");
      list.add("integer");
      list.add("rating");
      list.add("select");
      list.add("selecteditable");
      list.add("selectmulti");
      list.add("textinput");
      list.add("timeonlyvalue");
      list.add("htmltext");

      // "attachmentsadd" is offered only while the attachments plugin is loaded.
      if (ServerPluginManager.getInstance().isPluginLoaded("attachments")) {
        list.add("attachmentsadd");
      }
      FIELD_DATA_TYPES = list;
    }
    return FIELD_DATA_TYPES;
  }

  /**
   * Creates the ui field data used to construct the selection of ui fields shown when a new field is added to the form
   *
   * @return The available description of ui fields
   */
  private List<AvailableFieldDescription> uiFields() {
   // Converts each UI type into a menu entry labelled via FormField.getFieldDataTypeLabel.
   Function<String, AvailableFieldDescription> converter = fieldDataType -> AvailableFieldDescription.forUiField(fieldDataType, FormField.getFieldDataTypeLabel(fieldDataType));
    return uiFieldDataTypes().stream()//
                                   .map(converter)//
                                   .collect(Collectors.toList());
  }

  /**
   * Returns the ui field data types. Each data type implies particular handling in the client.
   *
   * @return The list of ui field data types
   */
  public static List<String> uiFieldDataTypes() {
    // These types carry no input value; the list is cached on first call like the standard types.
    if (FIELD_UI_DATA_TYPES == null) {
      List<String> list = new ArrayList<>();
      list.add("line");
      list.add("link");
      list.add("text");
      list.add("emptyline");
      list.add("image");

      FIELD_UI_DATA_TYPES = list;
    }
    return FIELD_UI_DATA_TYPES;
  }

  @Override
  public String getMethodName() {
    // Name under which the client calls this handler.
    return "ticketforms.loadformdetails";
  }

  /**
   * @return Actions suitable for the form
   */
  private List<ActionDescription> getAvailableActions() {
    // action -41 is in this list because it is added separately at the top
    List<Integer> notAllowedActions = Arrays.asList(-41, -33, -19, -7, -3, 10, -25, -37, -1, -13, -214);
    // Filters all actions: listed ids and internal actions are dropped, except -40.
    List<ActionDescription> result = new ArrayList<>();
    ActionManager actionManager = ActionManager.getInstance();
    List<ActionVO> all = actionManager.getAll(true);
    for (ActionVO actionVO : all) {
      // action -40 is always offered
      if (actionVO.getId() != -40 && (notAllowedActions.contains(actionVO.getId()) || actionVO.isInternal())) {
        continue;
      }
      result.add(new ActionDescription(actionVO.getId(), actionVO.getDisplayValue(), actionVO.getStatusID()));
    }

    // sorted alphabetically by name
    result.sort((a, b)->a.getName().compareTo(b.getName()));

    // The apply-form action -41 is inserted at index 0 only after sorting, so the alphabetical
    // sort cannot move it from the top.
    ActionVO applyForm = actionManager.get(-41);
    result.add(0, new ActionDescription(-41, applyForm.getDisplayValue(), applyForm.getStatusID()));
    return result;
  }
}
