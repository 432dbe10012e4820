// Stand-in for the platform's ad hoc reporting, written from the program's calls; not the maker's code.
package com.inet.adhoc.io;

import java.util.Locale;

import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.page.PageType;

/**
 * Creates the requests of the ad hoc client.
 */
public interface IRequestFactory {

    /**
     * @param locale the client's locale
     * @return the request that starts the wizard
     */
    IRequest createInitRequest( Locale locale );

    /**
     * @param currentPage the page the user is on
     * @param requestedPage the page to go to
     * @param userChoices the user's choices on the current page
     * @param ignoreTimeout true if the request may take any time
     * @return the request
     */
    IRequest createPageRequest( PageType currentPage, PageType requestedPage, VO userChoices, boolean ignoreTimeout );

    /**
     * @param page a page
     * @return the request that sends the page again
     */
    IRequest createReloadRequest( PageType page );
}
