package com.inet.helpdesk.servlets;

import com.inet.http.MDNSServletService;

import javax.annotation.Nonnull;

/**
 * 
 * The {@link MulticastServlet} publishes the helpdesk as mDNS service.
 *
 */
public class MulticastServlet implements MDNSServletService {

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull String getPathSpec() {
        return "";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull String getMDNSServiceType() {
        // Clients that browse mDNS for this service type discover the helpdesk, so changing the
        // string breaks that discovery.
        return "_inethelpdesk._tcp";
    }
}
