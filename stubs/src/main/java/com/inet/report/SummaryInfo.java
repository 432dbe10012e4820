// Stand-in for the platform's reporting engine, written from the program's calls; not the maker's code.
package com.inet.report;

/**
 * The title and comments of a report.
 */
public class SummaryInfo {

    private String reportTitle = "";

    private String comments = "";

    /**
     * @return the title
     */
    public String getReportTitle() {
        return reportTitle;
    }

    /**
     * @param reportTitle the title
     */
    public void setReportTitle( String reportTitle ) {
        this.reportTitle = reportTitle;
    }

    /**
     * @return the comments
     */
    public String getComments() {
        return comments;
    }

    /**
     * @param comments the comments
     */
    public void setComments( String comments ) {
        this.comments = comments;
    }
}
