// Stand-in for the platform's ad hoc reporting, written from the program's calls; not the maker's code.
package com.inet.adhoc.io;

import java.util.HashMap;

import com.inet.adhoc.base.model.AHCommand;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.xml.XMLSerializable;

/**
 * A request of the ad hoc client to the ad hoc server.
 */
public interface IRequest extends XMLSerializable {

    /**
     * @return the command
     */
    AHCommand getCommand();

    /**
     * @return the page the request is about, or null
     */
    Page getCurrentPage();

    /**
     * @return the properties of the request, to be changed in place
     */
    HashMap<String, XMLSerializable> getProperties();
}
