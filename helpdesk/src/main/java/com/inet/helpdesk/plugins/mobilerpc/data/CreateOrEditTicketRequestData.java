package com.inet.helpdesk.plugins.mobilerpc.data;

import com.inet.helpdesk.core.model.general.ActionType;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The request data to create a ticket
 *
 */
public class CreateOrEditTicketRequestData extends AbstractRequestData {
    
    private ActionType action;
    
    /**
     * Maps field keys to string values. htmlFields names which of these fields carry HTML content.
     */
    private HashMap<String, String> fields;

    private ArrayList<String> htmlFields;

    /**
     * All three fields stay null with this constructor until deserialization fills them.
     */
    public CreateOrEditTicketRequestData(){
        // only for deserialize
    }

    /**
     * The map and list are kept by reference, so later changes by the caller show through the
     * getters.
     */
    public CreateOrEditTicketRequestData(ActionType action, HashMap<String, String> fields, ArrayList<String> htmlFields){
        this.action = action;
        this.fields = fields;
        this.htmlFields = htmlFields;
    }

    /**
     * Fields 
     * @return the hashMap of string keys of the fields
     */
    public HashMap<String, String> getFields() {
        return fields;
    }

    /**
     * What kind of action is requested
     * @return the request action
     */
    public ActionType getAction() {
        return action;
    }

    /**
     * HTML fields
     * @return the list of the fields with HTML content
     */
    public ArrayList<String> getHtmlFields() {
        return htmlFields;
    }
}
