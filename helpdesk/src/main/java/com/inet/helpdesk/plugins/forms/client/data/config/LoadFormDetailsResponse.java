/*
 * Carries the answer to a form-details request as JSON. It holds the form's description, five
 * separate lists of field descriptions for ticket fields, ticket attributes, standard, email and
 * UI fields, the available actions, operator lists keyed by string, display names for operators,
 * and an initial error text. Only the action list has a getter here.
 */
package com.inet.helpdesk.plugins.forms.client.data.config;

import com.inet.annotations.JsonData;
import com.inet.field.fieldtypes.FieldOperator;
import com.inet.helpdesk.plugins.forms.client.data.model.ActionDescription;
import com.inet.helpdesk.plugins.forms.client.data.model.FormDetailsDescription;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

@JsonData
public class LoadFormDetailsResponse
{
  private FormDetailsDescription form;

  private List<AvailableFieldDescription> ticketFields;

  private List<AvailableFieldDescription> ticketAttributes;

  private List<AvailableFieldDescription> standardFields;

  private List<AvailableFieldDescription> emailFields;
  
  private List<AvailableFieldDescription> uiFields;

  private List<ActionDescription> availableActions;

  /**
   * Maps each string key to the list of operators offered for it.
   */
  private Map<String, List<FieldOperator>> possibleOperatorMap;

  /**
   * Gives each operator the text shown for it.
   */
  private Map<FieldOperator, String> operatorDisplayNames;

  private String initialError;

  private LoadFormDetailsResponse()
  { // needed for JSON-deserialization
  }

  /**
   * Only the description is marked as nullable. The lists and maps are kept as the same objects
   * that are passed in, not copies, so changes the caller makes later show up in this response.
   */
  public LoadFormDetailsResponse(final @Nullable FormDetailsDescription description, final List<AvailableFieldDescription> ticketFields,
                                 final List<AvailableFieldDescription> ticketAttributes, final List<AvailableFieldDescription> standardFields,
                                 final List<AvailableFieldDescription> emailFields, final List<AvailableFieldDescription> uiFields,
                                 final String initialError, final List<ActionDescription> availableActions,
                                 final Map<String, List<FieldOperator>> possibleOperatorMap, final Map<FieldOperator, String> operatorDisplayNames)
  {
    this.form = description;
    this.ticketFields = ticketFields;
    this.ticketAttributes = ticketAttributes;
    this.standardFields = standardFields;
    this.emailFields = emailFields;
    this.uiFields = uiFields;
    this.initialError = initialError;
    this.availableActions = availableActions;
    this.possibleOperatorMap = possibleOperatorMap;
    this.operatorDisplayNames = operatorDisplayNames;
  }

  public List<ActionDescription> getAvailableActions()
  {
    return availableActions;
  }
}
