/*
 * Mutable JSON carrier for one ticket step, filled field by field through setters. It declares no
 * constructor, so Java's default one serves serialization. It bundles timing, e-mail addresses,
 * the action and user behind the step, classification flags, an optional parent step id and
 * additional field descriptions. The owner and supporter flags, parent step id and additional
 * fields have setters but no getters, so they reach the client only through the serialized form.
 */
package com.inet.helpdesk.plugins.ticketlist.api.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.AdditionalReaStepFieldDescription;

import java.util.List;

/**
 * Contains data of a ticket step.
 */
@JsonData
public class StepDescription
{
  private int id;

  private String description;

  /**
   * startDate and endDate are plain longs; no unit or ordering is enforced here, and an unset
   * value stays 0.
   */
  private long startDate;

  private long endDate;

  /**
   * May be null for not time relevant steps.
   */
  private String duration;

  /**
   * Each e-mail field is a single string stored as given; the setters do not split or check
   * multiple addresses.
   */
  private String emailSenderAddress;

  private String emailReceiverAddresses;

  private String emailCCAdresses;

  private String emailBCCAdresses;

  /**
   * Null until setAction is called.
   */
  private ActionDescription action;

  private UserIdentifier userIdentifier;

  /**
   * These flags are independent booleans and default to false until their setters run.
   */
  private boolean conversationStep;

  private boolean systemStep;

  private boolean fromTicketOwner;

  private boolean fromSupporter;

  /**
   * Boxed so that a step without a parent can hold null.
   */
  private Integer parentStepId;

  /**
   * The setter stores the passed list reference, so later changes to that list also appear here.
   */
  private List<AdditionalReaStepFieldDescription> additionalFieldDescriptions;

  /**
   * @param id the id
   */
  public void setId( int id )
  {
    this.id = id;
  }

  /**
   * @param description the description
   */
  public void setDescription( String description )
  {
    this.description = description;
  }

  public String getDescription()
  {
    return description;
  }

  /**
   * @param conversationStep the conversationStep
   */
  public void setConversationStep( boolean conversationStep )
  {
    this.conversationStep = conversationStep;
  }

  /**
   * @param startDate the startDate
   */
  public void setStartDate( long startDate )
  {
    this.startDate = startDate;
  }

  /**
   * @param endDate the endDate
   */
  public void setEndDate( long endDate )
  {
    this.endDate = endDate;
  }

  /**
   * @param emailSenderAddress the emailSenderAddress
   */
  public void setEmailSenderAddress( String emailSenderAddress )
  {
    this.emailSenderAddress = emailSenderAddress;
  }

  public String getEmailSenderAddress()
  {
    return emailSenderAddress;
  }

  public void setEmailReceiverAddresses( String emailReceiverAddresses )
  {
    this.emailReceiverAddresses = emailReceiverAddresses;
  }

  public String getEmailReceiverAddresses()
  {
    return emailReceiverAddresses;
  }

  public void setEmailCCAdresses( String emailCCAdresses )
  {
    this.emailCCAdresses = emailCCAdresses;
  }

  public String getEmailCCAdresses()
  {
    return emailCCAdresses;
  }

  public void setEmailBCCAdresses( String emailBCCAdresses )
  {
    this.emailBCCAdresses = emailBCCAdresses;
  }

  public String getEmailBCCAdresses()
  {
    return emailBCCAdresses;
  }

  /**
   * @param action the action
   */
  public void setAction( ActionDescription action )
  {
    this.action = action;
  }

  public ActionDescription getAction()
  {
    return action;
  }

  public void setUserIdentifier( UserIdentifier userIdentifier )
  {
    this.userIdentifier = userIdentifier;
  }

  public UserIdentifier getUserIdentifier()
  {
    return userIdentifier;
  }

  public void setSystemStep( boolean systemStep )
  {
    this.systemStep = systemStep;
  }

  /**
   * @return the id
   */
  public int getId()
  {
    return id;
  }

  /**
   * @return the systemStep
   */
  public boolean isSystemStep()
  {
    return systemStep;
  }

  /**
   * @return the conversationStep
   */
  public boolean isConversationStep()
  {
    return conversationStep;
  }

  public void setFromTicketOwner( boolean fromTicketOwner )
  {
    this.fromTicketOwner = fromTicketOwner;
  }

  public void setFromSupporter( boolean fromSupporter )
  {
    this.fromSupporter = fromSupporter;
  }

  public void setAdditionalFieldDescriptions( List<AdditionalReaStepFieldDescription> additionalFieldDescriptions )
  {
    this.additionalFieldDescriptions = additionalFieldDescriptions;
  }

  public void setParentStepId( Integer parentStepId )
  {
    this.parentStepId = parentStepId;
  }

  /**
   * The setter accepts null, which matches the field note for steps without time relevance.
   */
  public void setDuration( String duration )
  {
    this.duration = duration;
  }

  public String getDuration()
  {
    return duration;
  }
}
