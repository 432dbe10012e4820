// Stand-in for the platform's ad hoc reporting, written from the program's calls; not the maker's code.
package com.inet.adhoc.server.cache.intf;

import java.io.IOException;
import java.util.List;

import com.inet.adhoc.base.page.Page;

/**
 * A report that a user stored.
 */
public interface IUserStoredSettings {

    /**
     * @return the name
     */
    String getName();

    /**
     * @return the pages of the wizard
     * @throws IOException if they can't be read
     */
    List<Page> getStoredPages() throws IOException;

    /**
     * @return the layout the report is made with
     */
    String getLayoutTarget();

    /**
     * Removes the stored report.
     * @return true if it was removed
     */
    boolean delete();
}
