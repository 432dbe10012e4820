// Stand-in for the platform's ad hoc reporting, written from the program's calls; not the maker's code.
package com.inet.adhoc.io;

import java.util.HashMap;
import java.util.List;

import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.base.xml.XMLSerializable;

/**
 * The answer of the ad hoc server.
 */
public interface IResponse extends XMLSerializable {

    /**
     * @return false if the request failed
     */
    boolean isValidResponse();

    /**
     * @return the page to show, or null
     */
    Page getCurrentPage();

    /**
     * @return the properties of the answer
     */
    HashMap<String, XMLSerializable> getProperties();

    /**
     * @return the pages of the wizard
     */
    List<PageType> getAvailablePageTypes();

    /**
     * @return the pages the user can go to
     */
    List<PageType> getEnabledPageTypes();
}
