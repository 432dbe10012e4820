/*
 * Response holding a list of DataEntry items and a totalCount, both set together by
 * setResourceList. totalCount is stored as given, not taken from the list size, so it can differ
 * from the number of entries.
 */
package com.inet.helpdesk.plugins.knowledgebase.server.handler.data;

import com.inet.annotations.JsonData;

import java.util.List;

@JsonData
public class DataResponseData {

    private List<DataEntry> entries;
    private int totalCount;

    public DataResponseData() {
    }

    public void setResourceList(List<DataEntry> resources, int totalCount)
    {
        this.entries = resources;
        this.totalCount = totalCount;
    }

    public List<DataEntry> getResourceList()
    {
        return entries;
    }

    public int getTotalCount() {
        return totalCount;
    }
}
