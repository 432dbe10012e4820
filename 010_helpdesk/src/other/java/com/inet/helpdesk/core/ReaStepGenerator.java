package com.inet.helpdesk.core;

import com.inet.helpdesk.shared.model.DataObjectDescription;
import com.inet.helpdesk.shared.model.ticket.ReaStepDefinition;

import java.awt.Component;
import java.awt.Frame;

/**
 * A provider for resource action steps
 */
public interface ReaStepGenerator
{
  /**
   * Create a single step for a resource enhancement action.
   *
   * @param parent parent
   * @param actionExecutor the current panel used to execute the action
   * @param react the reaction used
   * @param phase the phase used
   * @param helpdeskResource the used helpdesk resource instance
   * @param endDate the requested end date for the new step
   * @return the step
   */
  ReaStepDefinition reaStepFor( Frame parent, Component actionExecutor, int react, String phase,
                                DataObjectDescription helpdeskResource, DataObjectDescription endDate );
}
