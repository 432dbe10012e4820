// Stand-in for the platform's ad hoc reporting, written from the program's calls; not the maker's code.
package com.inet.adhoc.client;

import com.inet.adhoc.base.AHHelpProvider;
import com.inet.adhoc.client.config.defaultconfig.DefaultMessageAdapter;
import com.inet.adhoc.io.IRequestFactory;
import com.inet.adhoc.io.IRequestHandler;

/**
 * The settings of an ad hoc client.
 */
public class AHConfig {

    private final IRequestHandler reqHandler;

    private final IRequestFactory reqFactory;

    private final boolean remote;

    private AHHelpProvider helpProvider;

    private DefaultMessageAdapter messageAdapter = new DefaultMessageAdapter();

    /**
     * @param reqHandler sends the requests
     * @param reqFactory creates the requests
     * @param remote true if the server is remote
     */
    public AHConfig( IRequestHandler reqHandler, IRequestFactory reqFactory, boolean remote ) {
        this.reqHandler = reqHandler;
        this.reqFactory = reqFactory;
        this.remote = remote;
    }

    /**
     * @return sends the requests
     */
    public IRequestHandler getReqHandler() {
        return reqHandler;
    }

    /**
     * @return creates the requests
     */
    public IRequestFactory getReqFactory() {
        return reqFactory;
    }

    /**
     * @return the help, or null
     */
    public AHHelpProvider getHelpProvider() {
        return helpProvider;
    }

    /**
     * @param helpProvider the help
     */
    public void setHelpProvider( AHHelpProvider helpProvider ) {
        this.helpProvider = helpProvider;
    }

    /**
     * @return shows the messages
     */
    public DefaultMessageAdapter getMessageAdapter() {
        return messageAdapter;
    }

    /**
     * @param messageAdapter shows the messages
     */
    public void setMessageAdapter( DefaultMessageAdapter messageAdapter ) {
        this.messageAdapter = messageAdapter;
    }
}
