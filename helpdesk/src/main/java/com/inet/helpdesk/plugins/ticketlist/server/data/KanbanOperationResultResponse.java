/*
 * Reports the outcome of a Kanban operation with success and conflict flags and a message, plus
 * optional required field keys, a required action key and provided field values. The two shorter
 * constructors delegate to the full one and pass null for whatever they omit.
 */
package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

import java.util.List;
import java.util.Map;

@JsonData
public class KanbanOperationResultResponse {

    private boolean success;

    private boolean conflict;

    private String message;

    private List<String> requiredFieldKeys;

    private String requiredActionKey;

    private Map<String, String> providedFieldValues;

    /**
     * Delegates with requiredFieldKeys, requiredActionKey and providedFieldValues all null.
     */
    public KanbanOperationResultResponse( boolean success, boolean conflict, String message ) {
        this( success, conflict, message, null, null, null );
    }

    /**
     * Delegates with only providedFieldValues null.
     */
    public KanbanOperationResultResponse( boolean success,
                                          boolean conflict,
                                          String message,
                                          List<String> requiredFieldKeys,
                                          String requiredActionKey ) {
        this( success, conflict, message, requiredFieldKeys, requiredActionKey, null );
    }

    /**
     * The only constructor that assigns fields; both others end here. Lists and maps are kept by
     * reference, not copied.
     */
    public KanbanOperationResultResponse( boolean success,
                                          boolean conflict,
                                          String message,
                                          List<String> requiredFieldKeys,
                                          String requiredActionKey,
                                          Map<String, String> providedFieldValues ) {
        this.success = success;
        this.conflict = conflict;
        this.message = message;
        this.requiredFieldKeys = requiredFieldKeys;
        this.requiredActionKey = requiredActionKey;
        this.providedFieldValues = providedFieldValues;
    }


    /**
     * Private, so outside code gets instances only through the public constructors or reflection.
     */
    private KanbanOperationResultResponse() {
       //hide default constructor
    }
}
