// Stand-in for the platform's ad hoc reporting, written from the program's calls; not the maker's code.
package com.inet.adhoc.server;

import java.util.Locale;

import com.inet.adhoc.io.ErrorResponse;
import com.inet.adhoc.io.IRequest;
import com.inet.adhoc.io.IResponse;
import com.inet.adhoc.io.IRequestHandler;
import com.inet.adhoc.io.IRequestHandlerFactory;
import com.inet.adhoc.io.ResponseException;
import com.inet.adhoc.server.cache.intf.IStore;
import com.inet.adhoc.server.cache.intf.IUserStoreFactory;
import com.inet.report.PropertiesChecker;

/**
 * The ad hoc server. No reporting engine is part of this build, so its handlers answer every request with an
 * error response that says so; the settings the program makes are kept.
 */
public class AHRequestHandlerFactory extends IRequestHandlerFactory {

    /** the answer to every request */
    public static final String NO_ENGINE = "The reporting engine is not available; ad hoc reports can't be made.";

    private IStore layoutStorage;

    private IUserStoreFactory userStorage;

    private PropertiesChecker propertiesChecker;

    private boolean passwordCheckEnabled = true;

    private boolean running = true;

    private AHRequestHandlerFactory() {
    }

    /**
     * @param remote true if the handlers serve a remote client
     * @param create true if the factory is created when it doesn't exist yet
     * @return the factory, or null
     */
    public static synchronized IRequestHandlerFactory getInstance( boolean remote, boolean create ) {
        if( getStaticInstance() == null && create ) {
            setStaticInstance( new AHRequestHandlerFactory() );
        }
        return getStaticInstance();
    }

    @Override
    public IRequestHandler createRequestHandler( final Locale locale ) {
        return new IRequestHandler() {
            @Override
            public IResponse handleRequest( IRequest request, boolean ignoreTimeout ) throws ResponseException {
                throw ResponseException.create( new ErrorResponse( request, NO_ENGINE ) );
            }

            @Override
            public String getName() {
                return "ad hoc";
            }

            @Override
            public Locale getUserLocale() {
                return locale;
            }

            @Override
            public boolean isRemote() {
                return false;
            }
        };
    }

    @Override
    public void shutDown() {
        running = false;
    }

    @Override
    public void restart() {
        running = true;
    }

    /**
     * @return the store of the layouts, or null
     */
    public IStore getLayoutStorage() {
        return layoutStorage;
    }

    /**
     * @param store the store of the layouts, or null
     */
    public void setLayoutStorage( IStore store ) {
        this.layoutStorage = store;
    }

    /**
     * @param store the store of the users' reports, or null
     */
    public void setUserStorage( IUserStoreFactory store ) {
        this.userStorage = store;
    }

    /**
     * @param checker checks the properties of each rendering
     */
    public void setPropertiesChecker( PropertiesChecker checker ) {
        this.propertiesChecker = checker;
    }

    /**
     * @param enabled true if the handlers check passwords of data sources
     */
    public void setPasswordCheckEnabled( boolean enabled ) {
        this.passwordCheckEnabled = enabled;
    }
}
