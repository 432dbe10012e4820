package com.inet.helpdesk.plugins.mobilerpc.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.model.general.Entry;

import java.util.ArrayList;

/**
 * The response data to provide the data list
 *
 */
@JsonData
public class DataListResponseData {

    /**
     * Null until setResourceList is called. The accessors use the name resourceList and pass the
     * list by reference.
     */
    private ArrayList<Entry> resources;

    /**
     * Sets the resource list
     *
     * @param resources the resource list
     */
    public void setResourceList(ArrayList<Entry> resources) {
        this.resources = resources;
    }

    /**
     * Gets the resource list
     *
     * @return the resource list
     */
    public ArrayList<Entry> getResourceList() {
        return resources;
    }
}
