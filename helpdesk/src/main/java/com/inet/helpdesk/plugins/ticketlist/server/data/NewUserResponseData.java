package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

import java.util.ArrayList;

/**
 * Data for new user dialog.
 */
@JsonData
public class NewUserResponseData
{
    private ArrayList<FieldDescription> fields;
    private boolean createNewLocationsEnabled;

    /**
     * @param fields the fields settings
     * @param createNewLocationsEnabled true if the server is configured in order to allow the creation of unknown locations on client side,
     *        false if not - according to its settings
     */
    public NewUserResponseData( ArrayList<FieldDescription> fields, boolean createNewLocationsEnabled )
    {
        // The list is kept by reference without a copy or null check; no method in this class
        // reads either field.
        this.fields = fields;
        this.createNewLocationsEnabled = createNewLocationsEnabled;
    }
}
