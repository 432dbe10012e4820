package com.inet.helpdesk.shared.model.reporttree;

import java.util.ArrayList;
import java.util.List;

import com.inet.annotations.JsonData;

/**
 * A folder of the report tree with its sub folders and its reports.
 */
@JsonData
public class ReportDir extends ReportTreeItem {

    private List<ReportDir>  dirs  = new ArrayList<>();

    private List<ReportFile> files = new ArrayList<>();

    /**
     * For the JSON reader.
     */
    protected ReportDir() {
    }

    /**
     * @param title the name of the folder
     */
    public ReportDir( String title ) {
        super( title, null );
    }

    /**
     * @return the sub folders, to change in place
     */
    public List<ReportDir> getDirs() {
        return dirs;
    }

    /**
     * @return the reports, to change in place
     */
    public List<ReportFile> getFiles() {
        return files;
    }
}
