package com.inet.helpdesk.plugins.ticketprocess.server.internal.fields;

import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepField;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ProcessRef;

/**
 * The additional field for end-users to trigger a new process from end-user.
 */
public class ReaStepFieldProcess extends ReaStepField<ProcessRef>
{

    public ReaStepFieldProcess()
    {
        // Registered under the key "reastep.process".
        super( "reastep.process" );
    }

    @Override
    public ProcessRef copyValue( ProcessRef value )
    {
        // ProcessRef values are shared between copies, not duplicated.
        return value;
    }

}
