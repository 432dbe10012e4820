package com.inet.helpdesk.core.ticketmanager.fields;

import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;

import javax.annotation.Nullable;

/**
 * Mandatory settings of one ticket field. Dispatcher and supporter each have their own required
 * and must-change-default flags, while users get one MandatoryType.
 */
public class MandatoryFieldVO<T> {
  
  /**
   * Applies only to users. Dispatchers and supporters use the boolean flags instead.
   */
  public static enum MandatoryType {
    REQUIRED,//the field is needed an thus must be filled by the user
    VISIBLE,//the field is visible but isn't required
    HIDDEN//the field is hidden to the user
  }
  
  private TicketField<T> ticketField;
  private boolean requiredForDispatcher;
  private boolean requiredForSupporter;
  private boolean defaultMustBeChangedDispatcher;
  private boolean defaultMustBeChangedSupporter;
  private MandatoryType userMandatorySetting;
  /**
   * May be null when no default that must be changed is configured.
   */
  private T defaultValueToBeChanged;

  /**
   * Create the Value Object
   * @param ticketField the ticketField
   * @param requiredForDispatcher true, if the Dispatcher need to fill this field out
   * @param requiredForSupporter true, if the Supporter need to fill this field out
   * @param userMandatorySetting the mandatory type for users
   * @param defaultValueToBeChanged a value that is set as a default and needs to be
   * changed by the user if this option is set, may be null
   */
  public MandatoryFieldVO(TicketField<T> ticketField, boolean requiredForDispatcher,  boolean requiredForSupporter, MandatoryType userMandatorySetting, T defaultValueToBeChanged, boolean defaultMustBeChangedDispatcher, boolean defaultMustBeChangedSupporter) {
    // Parameter order differs from field order: the two must-be-changed flags come last, after the
    // default value.
    this.ticketField = ticketField;
    this.requiredForDispatcher = requiredForDispatcher;
    this.requiredForSupporter = requiredForSupporter;
    this.userMandatorySetting = userMandatorySetting;
    this.defaultValueToBeChanged = defaultValueToBeChanged;
    this.defaultMustBeChangedDispatcher=defaultMustBeChangedDispatcher;
    this.defaultMustBeChangedSupporter=defaultMustBeChangedSupporter;
  }
  
  public TicketField<T> getTicketField() {
    return ticketField;
  }
  
  public MandatoryType getUserMandatorySetting() {
    return userMandatorySetting;
  }
  
  public boolean isRequiredForDispatcher() {
    return requiredForDispatcher;
  }
  public boolean isRequiredForSupporter() {
    return requiredForSupporter;
  }
  
  public @Nullable T getDefaultValueToBeChanged() {
    return defaultValueToBeChanged;
  }
  
  /**
   * @return true, if the dispatcher must change the default value
   */
  public boolean isDefaultMustBeChangedDispatcher() {
    return defaultMustBeChangedDispatcher;
  }
  
  /**
   * @return true, if the Supporter must change the default value
   */
  public boolean isDefaultMustBeChangedSupporter() {
    return defaultMustBeChangedSupporter;
  }

}
