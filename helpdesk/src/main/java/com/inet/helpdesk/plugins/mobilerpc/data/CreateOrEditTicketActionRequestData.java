package com.inet.helpdesk.plugins.mobilerpc.data;

import com.inet.helpdesk.core.model.general.ActionType;
import com.inet.helpdesk.shared.rpc.LargeContent;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The request data to create a action for the ticket
 *
 */
public class CreateOrEditTicketActionRequestData extends CreateOrEditTicketRequestData {

    /**
     * The constructor does not set this field. It stays null until setAttachments or
     * deserialization fills it.
     */
    private LargeContent[] attachments;

    /**
     * false when absent. shouldDispatch returns this flag unchanged.
     */
    private boolean dispatch;

    public CreateOrEditTicketActionRequestData(){
        // only for deserialize
    }

    public CreateOrEditTicketActionRequestData(ActionType action, HashMap<String, String> fields, ArrayList<String> htmlFields, boolean dispatch) {
        super(action, fields, htmlFields);
        this.dispatch = dispatch;
    }

    public LargeContent[] getAttachments() {
        return attachments;
    }

    public void setAttachments(LargeContent[] attachments) {
        this.attachments = attachments;
    }

    /**
     * Marks if the ticket should be dispatched
     *
     * @return true if the ticket should be dispatched
     */
    public boolean shouldDispatch() {
        return dispatch;
    }

}
