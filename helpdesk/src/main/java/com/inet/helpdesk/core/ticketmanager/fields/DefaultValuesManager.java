package com.inet.helpdesk.core.ticketmanager.fields;

import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.UserAccount;

import javax.annotation.Nullable;

/**
 * Supplies the default values for new tickets, including the default priority. The user passed to
 * setDefaultValuesForNewTicket may be null.
 */
public interface DefaultValuesManager {

  static final int STANDARD_PRIORITY = 0; //priority 0 for standard settings
  static final int LOCATION_PRIORITY = 1; //priority 1 for settings from locations
  static final int USERGROUP_PRIORITY = 2; //priority 2 for settings from usergroups
  /**
   * Identifier settings use 13, not 3, so the values 3 to 12 stay free between the usergroup and
   * identifier levels.
   */
  static final int IDENTIFIER_SETTINGS = 13; //priority 13 for settings from identifiers

  /**
   * get the default priority ID for ticket creation
   * @return the id, null if not configured
   */
  Integer getPriorityDefault();
  
  /**
   * is there are SLA setting that sets the priority
   * @return true, if there is
   */
  boolean hasSlaSettings();
  
  /**
   * get the SLA-priority, if it exists
   * @return the priority id, if there is a SLA-setting for priority, null if not
   */
  Integer getSlaSettings();
  
  /**
   * get the field that defines the default value based on the sender
   * @return the user field
   */
  UserField<Object> getFieldForIdentifierValue();
  
  /**
   * get the default priority ID for a user
   * @return the priority ID computed from all priority-settings, null if no priority is defined
   */
  Integer getDefaultPriorityID(UserAccount user);
  
  /**
   * set the configured default values to the ticket
   * @param ticketData the ticket data to fill
   */
  void setDefaultValuesForNewTicket(ReaStepTextVO stepText, MutableTicketData ticketData, @Nullable UserAccount user);
 
}
