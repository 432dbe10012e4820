// Stand-in for the platform's setup message supplier, written from the program's calls; not the maker's code.
package com.inet.setupwizard.api;

/**
 * Supplies a message of the setup when it is shown, so that it is translated for the viewer.
 */
@FunctionalInterface
public interface InfoMessageGetter {

    /**
     * @return the message
     */
    String getMsg();
}
