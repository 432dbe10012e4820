// Stand-in for the platform's MDNSServletService, written from the program's calls; not the maker's code.
package com.inet.http;

import javax.annotation.Nonnull;

/**
 * A service that the server announces over multicast DNS at its path.
 */
public interface MDNSServletService {

    /**
     * @return the path of the service below the server's URL
     */
    @Nonnull
    String getPathSpec();

    /**
     * @return the mDNS service type, for example "_http._tcp"
     */
    @Nonnull
    String getMDNSServiceType();
}
