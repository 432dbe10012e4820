package com.inet.helpdesk.plugins.mobilerpc.data;

/**
 * The request data to provide the group tree
 *
 */
public class GroupTreeRequestData extends AbstractRequestData {

    /**
     * These are exposed as getPrimaryType and getSecondaryType. Each is 0 when the request omits
     * it.
     */
    private int firstGroupType;
    private int secondGroupType;
    /**
     * The version is -1 when the request omits it.
     */
    private int version = -1;

    /**
     * The default constructor needed for deserialize
     */
    public GroupTreeRequestData() {
        // do nothing
    }

    public GroupTreeRequestData(int firstGroupType, int secondGroupType, int version) {
        this.firstGroupType = firstGroupType;
        this.secondGroupType = secondGroupType;
        this.version = version;
    }

    public int getPrimaryType() {
        return this.firstGroupType;
    }

    public int getSecondaryType() {
        return this.secondGroupType;
    }

    public int getVersion(){
        return this.version;
    }
}
