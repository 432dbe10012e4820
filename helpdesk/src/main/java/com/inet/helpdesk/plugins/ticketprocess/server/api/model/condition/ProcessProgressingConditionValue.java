package com.inet.helpdesk.plugins.ticketprocess.server.api.model.condition;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import javax.annotation.concurrent.Immutable;

/**
 * The value of a condition on the progress of a process: the item (ticket or activity) that must be finished or
 * visited, and whether the condition counts as met once the item can no longer be reached.
 */
@JsonData
@Immutable
public class ProcessProgressingConditionValue {

    private GUID itemId;
    private boolean ignoreIfNoLongerReachable;

    private ProcessProgressingConditionValue() {
        // for the JSON parser
    }

    /**
     * Creates the value.
     * @param itemId the id of the ticket or activity
     * @param ignoreIfNoLongerReachable whether the condition is met once the item can no longer be reached
     */
    public ProcessProgressingConditionValue( GUID itemId, boolean ignoreIfNoLongerReachable ) {
        this.itemId = itemId;
        this.ignoreIfNoLongerReachable = ignoreIfNoLongerReachable;
    }

    /**
     * @return the id of the ticket or activity
     */
    public GUID getItemId() {
        return itemId;
    }

    /**
     * @return whether the condition is met once the item can no longer be reached
     */
    public boolean isIgnoreIfNoLongerReachable() {
        return ignoreIfNoLongerReachable;
    }
}
