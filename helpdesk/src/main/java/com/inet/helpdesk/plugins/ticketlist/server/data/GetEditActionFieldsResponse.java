package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.ticketlist.api.data.AutoTextDescription;
import com.inet.helpdesk.plugins.ticketlist.api.data.EditDuration;
import com.inet.helpdesk.plugins.ticketlist.api.data.SavedAttachmentData;
import com.inet.helpdesk.plugins.ticketlist.api.editing.AdditionalCloseActions;
import com.inet.helpdesk.plugins.ticketlist.api.editing.FieldEditDescription;
import com.inet.helpdesk.plugins.ticketlist.api.fieldconditions.FieldConditionsDescription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Defines the response from the server when asking for the available properties for an action
 *
 */
@JsonData
public class GetEditActionFieldsResponse
{

  /**
   * Fields are declared in a different order than the constructor parameters; positional calls
   * must follow the signature, where initialProperties comes first and renderers third.
   */
  private List<String> renderers;

  private Map<String, String> initialProperties;

  private List<SavedAttachmentData> initialAttachments;

  private List<AdditionalCloseActions> additionalCloseActions;

  /**
   * The duration is sent independently of this flag; the constructor accepts both without checking
   * them against each other.
   */
  private boolean supportsEditDuration;

  /**
   * One duration applies to all tickets of the action.
   */
  private EditDuration duration;

  private List<AutoTextDescription> autoTexts;

  /**
   * One attachment list per Integer key, shared by all tickets rather than kept per ticket.
   */
  private HashMap<Integer, List<SavedAttachmentData>> autoTextAttachments;

  /**
   * Concrete ArrayList and HashMap types are required here, while initialProperties accepts any
   * Map.
   */
  private ArrayList<FieldEditDescription> mandatoryFields;

  private HashMap<String, String> mandatoryValues;
  
  private HashMap<String, String> mandatoryEditHints;

  private FieldConditionsDescription fieldConditions;

  /**
   * Creates a new GetEditActionFieldsResponse from all required values
   * 
   * @param initialProperties the initial properties set by the action
   * @param initialAttachments the initial attachments set by the action
   * @param renderers editor ids which are rendered in an extra client
   * @param additionalCloseActions close actions which can be performed by this action
   * @param supportsEditDuration if editing the duration is supported
   * @param duration the duration for all tickets
   * @param autoTexts the auto texts for all tickets
   * @param autoTextAttachments the auto text attachments shared by all tickets
   * @param mandatoryFields the fields which are mandatory
   * @param mandatoryValues values for the mandatory fields given by the action
   * @param mandatoryEditHints edit hints for the mandatory fields
   * @param fieldConditions the field conditions
   */
  public GetEditActionFieldsResponse( Map<String, String> initialProperties,
                                      List<SavedAttachmentData> initialAttachments,
                                      List<String> renderers,
                                      List<AdditionalCloseActions> additionalCloseActions,
                                      boolean supportsEditDuration,
                                      EditDuration duration,
                                      List<AutoTextDescription> autoTexts,
                                      HashMap<Integer, List<SavedAttachmentData>> autoTextAttachments,
                                      ArrayList<FieldEditDescription> mandatoryFields,
                                      HashMap<String, String> mandatoryValues,
                                      HashMap<String, String> mandatoryEditHints,
                                      FieldConditionsDescription fieldConditions )
  {
    // Every argument is stored by reference, without copying or null checks, so later changes by
    // the caller show up in the serialized response.
    this.initialProperties = initialProperties;
    this.initialAttachments = initialAttachments;
    this.renderers = renderers;
    this.additionalCloseActions = additionalCloseActions;
    this.supportsEditDuration = supportsEditDuration;
    this.duration = duration;
    this.autoTexts = autoTexts;
    this.autoTextAttachments = autoTextAttachments;
    this.mandatoryFields = mandatoryFields;
    this.mandatoryValues = mandatoryValues;
    this.mandatoryEditHints = mandatoryEditHints;
    this.fieldConditions = fieldConditions;
  }
}
