package com.inet.helpdesk.plugins.quickticket;

import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepField;
import com.inet.id.GUID;

/**
 * Undo field for store the quick-ticket ID
 *
 */
public class ReaStepFieldQuickTicketId extends ReaStepField<GUID> {

    /** The key of the step field for reastep table. **/
    public static final String KEY = "reastepquickticketid";

    /**
     * This is the only instance, because the constructor is private.
     */
    public static final ReaStepFieldQuickTicketId INSTANCE = new ReaStepFieldQuickTicketId();

    private ReaStepFieldQuickTicketId() {
        super( ReaStepFieldQuickTicketId.KEY );
    }

    @Override
    public GUID copyValue( GUID value ) {
        if (value == null) {
            return null;
        }

        // Returns a separate GUID parsed from the string form of the value. A null value gives
        // null.
        return GUID.valueOf( value.toString() );
    }

}
