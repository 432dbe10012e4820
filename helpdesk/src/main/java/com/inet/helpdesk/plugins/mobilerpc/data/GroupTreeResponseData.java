package com.inet.helpdesk.plugins.mobilerpc.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.model.resource.Resource;

import java.util.ArrayList;

/**
 * The response data to provide the group tree
 *
 */
@JsonData
public class GroupTreeResponseData {

    /**
     * Null until setResourceList is called. The accessors use the name resourceList and share the
     * list without copying.
     */
    private ArrayList<Resource> resources;
    /**
     * The version stays -1 until setVersion is called.
     */
    private int version = -1;

    public GroupTreeResponseData(){
        // serializer
    }
    /**
     * Sets the resource list
     *
     * @param resources the resource list
     */
    public void setResourceList(ArrayList<Resource> resources) {
        this.resources = resources;
    }

    /**
     * Gets the resource list
     *
     * @return the resource list
     */
    public ArrayList<Resource> getResourceList() {
        return resources;
    }

    /**
     * Sets the version
     *
     * @param version the version
     */
    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * Gets the version
     *
     * @return the version
     */
    public int getVersion() {
        return version;
    }
}
