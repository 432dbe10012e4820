// Stand-in for the platform's ad hoc reporting, written from the program's calls; not the maker's code.
package com.inet.adhoc.base;

import java.net.URL;

/**
 * Gives the help pages of the ad hoc wizard.
 */
public interface AHHelpProvider {

    /** The help topics of the wizard. */
    enum HelpType {
        /** choosing the data */
        DATASOURCE( "adhoc_datasource" ),
        /** choosing the report */
        REPORT( "adhoc_report" ),
        /** anything else */
        GENERAL( "adhoc" );

        private final String page;

        HelpType( String page ) {
            this.page = page;
        }

        /**
         * @return the name of the help page
         */
        public String getPage() {
            return page;
        }
    }

    /**
     * @param helpType a topic
     * @return the URL of its help page
     */
    URL getURL( HelpType helpType );

    /**
     * @param contentURL the help page to show next
     */
    void setContent( URL contentURL );
}
