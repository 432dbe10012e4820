package com.inet.helpdesk.shared.model.reporttree;

import com.inet.annotations.JsonData;

/**
 * A report of the report tree.
 */
@JsonData
public class ReportFile extends ReportTreeItem {

    private String reportFile;

    /**
     * For the JSON reader.
     */
    private ReportFile() {
    }

    /**
     * @param title the title of the report
     * @param reportFile the location of the report in the repository, e.g. "repo:..."
     * @param description the description of the report
     */
    public ReportFile( String title, String reportFile, String description ) {
        super( title, description );
        this.reportFile = reportFile;
    }

    /**
     * @return the location of the report in the repository
     */
    public String getReportFile() {
        return reportFile;
    }
}
