package com.inet.helpdesk.core;

import com.inet.helpdesk.shared.model.DataObjectDescription;
import com.inet.helpdesk.shared.model.ticket.ReaStepDefinition;

/**
 * A generator for steps that moves one database column to another using an algorithm implemented in a plugin.
 *
 * Instances of this system are asked if they want to handle any steps they can generate from a given pair
 * of source and destination DataObjectDescriptions.
 */
public interface ReaStepGenerator
{

  /**
   * Generate the correct ReaStep to move data from a source DataObjectDescription to a target DataObjectDescription.
   * 
   * @param ticketId Id of Ticket which is edited as job.
   * @param userLogin the login of the user responsible for this data change
   * @param sourceData A DataObjectDescription of something that presently exists.
   * @param targetData A DataObjectDescription of something that can be created with the same dataOrigin table
   * @return the generated ReaStep
   */
  public ReaStepDefinition reaStepFor( int ticketId, String userLogin, DataObjectDescription sourceData, DataObjectDescription targetData );

}
