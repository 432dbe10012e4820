package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.ticketlist.api.data.EditDuration;
import com.inet.http.upload.AttachmentDescription;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Define the json request to perform an action
 *
 */
@JsonData
public class ExecuteActionRequest
{

  /**
   * No setters: every field is filled only by JSON deserialization, and omitted fields keep Java
   * defaults (null, false).
   */
  private String clientID;

  private List<Integer> ticketIds;

  /**
   * Boxed, so a missing step id is null rather than 0.
   */
  private Integer stepId;

  private String actionId;

  private Map<String, String> values;

  private EditDuration duration;

  /**
   * Starts as an immutable empty list, so an omitted key yields an empty list instead of null; it
   * must not be modified.
   */
  private List<String> additionalCloseActionKeys = Collections.emptyList();

  /**
   * attachments and values have no default and stay null when omitted.
   */
  private List<AttachmentDescription> attachments;

  private HashMap<String, String> mandatoryValues;

  private boolean leaveTicketAfterSuccess;

  private String actionCountKey;

  /**
   * @return the ticketIds
   */
  public List<Integer> getTicketIds()
  {
    return ticketIds;
  }

  /**
   * @return the stepId
   */
  public Integer getStepId()
  {
    return stepId;
  }

  /**
   * @return the actionId
   */
  public String getActionId()
  {
    return actionId;
  }

  /**
   * @return the values
   */
  public Map<String, String> getValues()
  {
    return values;
  }

  /**
   * @return the duration
   */
  public EditDuration getDuration()
  {
    return duration;
  }

  /**
   * @return the additionalCloseActionKeys
   */
  public List<String> getAdditionalCloseActionKeys()
  {
    return additionalCloseActionKeys;
  }

  /**
   * @return attachments
   */
  public List<AttachmentDescription> getAttachments()
  {
    return attachments;
  }

  /**
   * Gets the mandatory values the frontend requires but doesnt handle directly
   * 
   * @return the values of the mandatory info
   */
  public HashMap<String, String> getMandatoryValues()
  {
    return mandatoryValues;
  }

  /**
   * Returns leaveTicketAfterSuccess
   * 
   * @return boolean
   */
  public boolean isLeaveTicketAfterSuccess()
  {
    return leaveTicketAfterSuccess;
  }

  /**
   * Returns clientID
   * 
   * @return id
   */
  public String getClientID()
  {
    return clientID;
  }

  /**
   * Returns the action count key
   * 
   * @return key
   */
  public String getActionCountKey()
  {
    return actionCountKey;
  }
}
