// Stand-in for the platform's ad hoc reporting, written from the program's calls; not the maker's code.
package com.inet.adhoc.base.model;

/**
 * The commands of ad hoc requests.
 */
public enum AHCommand {
    /** starts the wizard */
    Init( false ),
    /** changes the page */
    Page( true ),
    /** sends the current page again */
    Reload( true ),
    /** renders a preview */
    Preview( false ),
    /** loads a stored state */
    LoadDump( false ),
    /** stores the report */
    StoreSettings( true ),
    /** removes a stored report */
    RemoveSettings( false );

    private final boolean canRemovePageData;

    AHCommand( boolean canRemovePageData ) {
        this.canRemovePageData = canRemovePageData;
    }

    /**
     * @return true if the page data can be left out of the request (the server holds it)
     */
    public boolean canRemovePageData() {
        return canRemovePageData;
    }
}
