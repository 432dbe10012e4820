package com.inet.helpdesk.plugins.mobilerpc.data;

/**
 * The request data to provide the data list
 *
 */
public class DataListRequestData extends AbstractRequestData {

    /**
     * The value is 0 when the request omits the data type.
     */
    private int dataType;

    public DataListRequestData() {
        // do nothing
    }

    public DataListRequestData(int dataType) {
        this.dataType = dataType;
    }

    /**
     * Get the dataType
     *
     * @return the dataType
     */
    public int getDataType() {
        return this.dataType;
    }
}
