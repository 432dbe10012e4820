/*
 * Request naming a data type as an int, together with chunkSize, currentSize and a filter string,
 * all read through getters. The one-argument constructor sets only dataType, leaving both sizes at
 * 0 and filter null.
 */
package com.inet.helpdesk.plugins.knowledgebase.server.handler.data;

import com.inet.annotations.JsonData;

@JsonData
public class DataRequestData {

    private int dataType;
    private int chunkSize;
    private int currentSize;
    private String filter;

    public DataRequestData() {
    }

    public DataRequestData(int dataType) {
        this.dataType = dataType;
    }

    public int getDataType(){
        return dataType;
    }

    public int getChunkSize() {
        return chunkSize;
    }

    public int getCurrentSize() {
        return currentSize;
    }

    public String getFilter() {
        return filter;
    }
}
