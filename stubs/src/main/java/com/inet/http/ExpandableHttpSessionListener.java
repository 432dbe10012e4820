// Stand-in for the platform's ExpandableHttpSessionListener, written from the program's calls; not the maker's code.
package com.inet.http;

import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.http.HttpSession;
import jakarta.servlet.http.HttpSessionEvent;
import jakarta.servlet.http.HttpSessionListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the HTTP sessions that are alive and hands their events on to the session listeners of the plugins;
 * the web server adds it to its session handling.
 */
public class ExpandableHttpSessionListener implements HttpSessionListener {

    private static final ConcurrentHashMap<String, HttpSession> SESSIONS = new ConcurrentHashMap<>();

    /**
     * @return a snapshot of the sessions that are alive
     */
    public static Collection<HttpSession> getActiveSessions() {
        return new ArrayList<>( SESSIONS.values() );
    }

    /**
     * Keeps the new session and tells the session listeners that the plugins registered.
     */
    @Override
    public void sessionCreated( HttpSessionEvent se ) {
        SESSIONS.put( se.getSession().getId(), se.getSession() );
        for( HttpSessionListener listener : ServerPluginManager.getInstance().get( HttpSessionListener.class ) ) {
            listener.sessionCreated( se );
        }
    }

    /**
     * Drops the session and tells the session listeners that the plugins registered.
     */
    @Override
    public void sessionDestroyed( HttpSessionEvent se ) {
        SESSIONS.remove( se.getSession().getId() );
        for( HttpSessionListener listener : ServerPluginManager.getInstance().get( HttpSessionListener.class ) ) {
            listener.sessionDestroyed( se );
        }
    }
}
