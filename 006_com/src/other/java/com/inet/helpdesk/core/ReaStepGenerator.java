/*
 * Declares one callback that builds a ReaStepDefinition from a reaStep object class name plus
 * source and target DataObjectDescriptions.
 */
package com.inet.helpdesk.core;

import com.inet.helpdesk.shared.model.DataObjectDescription;
import com.inet.helpdesk.shared.model.ticket.ReaStepDefinition;

public interface ReaStepGenerator
{
    public ReaStepDefinition reaStepFor( String reaStepObjectclass, DataObjectDescription sourceObject,
            DataObjectDescription targetObject );
}
