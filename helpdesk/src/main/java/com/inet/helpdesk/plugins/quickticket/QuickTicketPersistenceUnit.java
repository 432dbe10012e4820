package com.inet.helpdesk.plugins.quickticket;

import com.inet.annotations.JsonData;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Persistence container for all quick ticket data.
 */
@JsonData
public class QuickTicketPersistenceUnit {

    /** MUST NOT BE <code>null</code>! Independent and dependent field values. **/
    private HashMap<String, String> fields;
    /** MUST NOT BE <code>null</code>! **/
    private HashMap<String, String> extArgs;
    /** MUST NOT BE <code>null</code>! Entries MUST NOT BE <code>null</code>! **/
    private ArrayList<ApplicableActionDataPersistenceUnit> actions;

    /**
     * Constructor for JSON parser.
     */
    private QuickTicketPersistenceUnit() {
        // nothing todo
    }

    /**
     *
     * @param fields independent and dependent field values, MUST NOT BE <code>null</code>!
     * @param extArgs MUST NOT BE <code>null</code>!
     * @param applicableActionData MUST NOT BE <code>null</code>! Entries MUST NOT BE <code>null</code>!
     */
    public QuickTicketPersistenceUnit( HashMap<String, String> fields,
                                       HashMap<String, String> extArgs,
                                       ArrayList<ApplicableActionDataPersistenceUnit> applicableActionData ) {
        // The passed collections are stored as they are, not copied, so later changes by the
        // caller show up in this unit.
        this.fields = fields;
        this.extArgs = extArgs;
        this.actions = applicableActionData;
    }

    /**
     * @return independent and dependent field values, MUST NOT BE <code>null</code>!
     */
    public HashMap<String, String> getFields() {
        // The field is only null when the JSON parser used the private constructor and the key was
        // absent. The empty map handed out then is not stored, so entries put into it do not reach
        // this unit.
        return fields == null ? new HashMap<>() : fields;
    }

    /**
     * @return MUST NOT BE <code>null</code>!
     */
    public HashMap<String, String> getExtArgs() {
        return extArgs == null ? new HashMap<>() : extArgs;
    }

    /**
     * @return MUST NOT BE <code>null</code>! Entries MUST NOT BE <code>null</code>!
     */
    public ArrayList<ApplicableActionDataPersistenceUnit> getActions() {
        return actions == null ? new ArrayList<>() : actions;
    }
}
