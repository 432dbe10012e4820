package com.inet.helpdesk.plugins.eurooffice.server;

import com.inet.helpdesk.plugins.eurooffice.source.DocumentSource;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides registered document sources and the shared server-side services for the EuroOffice editor runtime.
 */
public class EditorServices {

    private final DocumentServerConfig settings;

    private final SessionTokenManager sessions;

    private final Map<String, DocumentSource> sourcesByType = new LinkedHashMap<>();

    /**
     * Creates the default editor services wiring.
     */
    public EditorServices() {
        this.settings = new DocumentServerConfig();
        this.sessions = new SessionTokenManager( settings::getOrCreateSessionSecret );
    }

    /**
     * @return the EuroOffice settings
     */
    public @Nonnull DocumentServerConfig getSettings() {
        return settings;
    }

    /**
     * @return active editor sessions
     */
    public @Nonnull SessionTokenManager getSessions() {
        return sessions;
    }

    /**
     * @param sourceType the document source type
     * @return the registered source
     */
    public @Nonnull DocumentSource getSource( @Nonnull String sourceType ) {
        DocumentSource source = sourcesByType.get( sourceType );
        if( source == null ) {
            throw new IllegalArgumentException( "Unknown EuroOffice document source: " + sourceType );
        }
        return source;
    }

    /**
     * @return the current user account
     * @throws IOException when login is required
     */
    public @Nonnull UserAccount requireCurrentUser()
            throws IOException {
        UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
        if( userAccount == null ) {
            throw new IOException( "Login required." );
        }
        if( !settings.isServerConfigured() ) {
            throw new IOException( "EuroOffice document server URL is not configured." );
        }
        return userAccount;
    }

    /**
     * Verifies that the current request is the authenticated user who owns the session token.
     *
     * @param request the current request
     * @param token the session token
     * @return the active edit session
     * @throws IOException when the caller is not allowed to access the session
     */
    public @Nonnull EditSession authorizeSession( @Nonnull HttpServletRequest request, @Nullable String token )
            throws IOException {
        UserAccount userAccount = requireCurrentUser();
        EditSession session = sessions.findSession( token );
        if( session == null ) {
            throw new IOException( "Invalid session token." );
        }
        if( !userAccount.getID().toString().equals( session.getUserId() ) ) {
            throw new IOException( "The session belongs to another user." );
        }

        String browserSessionId = session.getBrowserSessionId();
        if( browserSessionId != null ) {
            HttpSession httpSession = request.getSession( false );
            if( httpSession == null || !browserSessionId.equals( httpSession.getId() ) ) {
                throw new IOException( "The session belongs to another browser session." );
            }
        }
        return session;
    }

    void registerSource( @Nonnull DocumentSource source ) {
        sourcesByType.put( source.getSourceType(), source );
    }

    /**
     * Registers a document source by its source type.
     *
     * @param source the document source that should be served by the editor
     */
    public void addSource( @Nonnull DocumentSource source ) {
        registerSource( source );
    }
}
