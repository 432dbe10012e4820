// Stand-in for the platform's report viewer, written from the program's calls; not the maker's code.
package com.inet.viewer;

/**
 * A viewer of reports with a tab for each report view.
 */
public interface ReportViewer {

    /**
     * @return the count of report views
     */
    int getReportViewCount();

    /**
     * @param index the index of a view
     * @return the view
     */
    ReportView getReportView( int index );
}
