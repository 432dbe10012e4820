package com.inet.helpdesk.plugins.dataimport.server.data;

import com.inet.annotations.JsonData;

import java.util.ArrayList;

/**
 * Response of ExamplesRequest with example connectionData entries of a configured dataimport.
 */
@JsonData
public class ExamplesResponseData
{

    /**
     * Holds one inner list of MappingEntry for each example entry. The outer list is null until
     * setExamples is called.
     */
    private ArrayList<ArrayList<DataImportEntry.MappingEntry>> examples;

    /**
     * @return example entries of the import definition
     */
    public ArrayList<ArrayList<DataImportEntry.MappingEntry>> getExamples()
    {
        return examples;
    }

    /**
     * @param examples example entries of the configured import
     */
    public void setExamples( ArrayList<ArrayList<DataImportEntry.MappingEntry>> examples )
    {
        this.examples = examples;
    }
}
