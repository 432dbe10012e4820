// Stand-in for the platform's ad hoc reporting, written from the program's calls; not the maker's code.
package com.inet.adhoc.client.page;

import com.inet.adhoc.base.page.PageType;

/**
 * Told when the wizard shows another page.
 */
public interface PageChangeListener {

    /**
     * @param pageType the page now shown
     */
    void notifyPageChange( PageType pageType );
}
