// Stand-in for the platform's report viewer, written from the program's calls; not the maker's code.
package com.inet.viewer;

import java.beans.PropertyChangeListener;

/**
 * A tab of a report viewer that shows one report. Its property "LoadingStatus" tells the state of the loading
 * (see the constants).
 */
public interface ReportView {

    /** loading status: not loaded yet */
    int NOT_LOADED = 0;

    /** loading status: loading */
    int LOADING = 1;

    /** loading status: loaded */
    int FINISHED = 2;

    /** loading status: the loading failed */
    int FAILED = -1;

    /**
     * @return the state of the loading
     */
    int getLoadingStatus();

    /**
     * @return where the report comes from
     */
    RenderData getReportData();

    /**
     * Loads the report again.
     */
    void refresh();

    /**
     * @param enabled true if clicking into the report opens details
     */
    void setDrilldownEnabled( boolean enabled );

    /**
     * Prints pages of the report.
     * @param fromPage the first page
     * @param toPage the last page, -1 for all
     * @param showPrintDialog true if the print dialog shows
     * @return the progress of the printing
     * @throws ViewerException if it can't be printed
     */
    Progress print( int fromPage, int toPage, boolean showPrintDialog ) throws ViewerException;

    /**
     * @param listener gets the changes of the view's properties
     */
    void addPropertyChangeListener( PropertyChangeListener listener );
}
