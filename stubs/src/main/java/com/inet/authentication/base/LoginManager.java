// Stand-in for the platform's sign-in handling, written from the program's calls; not the maker's code.
package com.inet.authentication.base;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.inet.authentication.LoginListener;
import com.inet.authentication.LoginProcessor;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.basicsteps.permissions.init.SystemPermissionInitStep;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

/**
 * Signs users in: HTTP basic authentication with a login name and a password that are checked against the stored
 * account, or the master login with the master password of the setup. A sign-in is kept in the HTTP session; {@link #initRequest(HttpServletRequest)} makes it the current one
 * of the thread that serves a request. No outside sign-in service is used.
 */
public class LoginManager {

    /** the session attribute that holds the {@link LoginProcessor} */
    public static final String SESSION_ATTRIBUTE = LoginProcessor.class.getName();

    /** the login source of the master account, whose password the setup stored */
    public static final String MASTER_SOURCE = "master";

    /** the login name of the master account */
    public static final String MASTER_LOGIN_ID = "Master";

    /** the login sources whose stored password data a sign-in is checked against, in this order */
    private static final String[] PASSWORD_SOURCES = { "product", "system" };

    private LoginManager() {
    }

    /**
     * Makes the sign-in that the session of the request holds the current one of this thread, or clears it.
     * The web server calls this before it hands a request on, and {@link #endRequest()} after.
     * @param request the request
     */
    public static void initRequest( HttpServletRequest request ) {
        HttpSession session = request.getSession( false );
        Object processor = session == null ? null : getLoginProcessor( session );
        LoginProcessor.setCurrent( processor instanceof LoginProcessor ? (LoginProcessor)processor : null );
    }

    /**
     * Clears the sign-in of this thread.
     */
    public static void endRequest() {
        LoginProcessor.setCurrent( null );
    }

    /**
     * @param session an HTTP session
     * @return the sign-in kept in the session, or null
     */
    public static Object getLoginProcessor( HttpSession session ) {
        return session.getAttribute( SESSION_ATTRIBUTE );
    }

    /**
     * Ensures that the request comes from a signed in user: a sign-in of the session, or valid basic authentication
     * credentials. Else it answers 401 with a request for credentials.
     * @param request the request
     * @param response the response
     * @return true if a user is signed in
     */
    public static boolean forceLogin( HttpServletRequest request, HttpServletResponse response ) {
        HttpSession session = request.getSession( false );
        if( session != null && getLoginProcessor( session ) instanceof LoginProcessor ) {
            LoginProcessor.setCurrent( (LoginProcessor)getLoginProcessor( session ) );
            return true;
        }
        LoginProcessor processor = loginWithCredentials( request.getHeader( "Authorization" ) );
        if( processor != null ) {
            request.getSession( true ).setAttribute( SESSION_ATTRIBUTE, processor );
            LoginProcessor.setCurrent( processor );
            return true;
        }
        response.setHeader( "WWW-Authenticate", "Basic realm=\"HelpDesk\", charset=\"UTF-8\"" );
        response.setStatus( HttpServletResponse.SC_UNAUTHORIZED );
        return false;
    }

    /**
     * Checks basic authentication credentials and, if they are valid, signs the user in.
     * @param authorization the value of the Authorization header, may be null
     * @return the sign-in, or null if the credentials are missing or wrong
     */
    static LoginProcessor loginWithCredentials( String authorization ) {
        if( authorization == null || !authorization.regionMatches( true, 0, "Basic ", 0, 6 ) ) {
            return null;
        }
        String decoded;
        try {
            decoded = new String( Base64.getDecoder().decode( authorization.substring( 6 ).trim() ), StandardCharsets.UTF_8 );
        } catch( IllegalArgumentException ex ) {
            return null;
        }
        int colon = decoded.indexOf( ':' );
        if( colon <= 0 ) {
            return null;
        }
        return login( decoded.substring( 0, colon ), decoded.substring( colon + 1 ) );
    }

    /**
     * Checks a login name and a password against the stored active account and signs the user in.
     * @param loginID the login name
     * @param password the password
     * @return the sign-in, or null if no active account has this login with this password
     */
    public static LoginProcessor login( String loginID, String password ) {
        if( loginID == null || password == null || password.isEmpty() ) {
            return null;
        }
        UserManager manager = UserManager.getInstance();
        if( MASTER_LOGIN_ID.equalsIgnoreCase( loginID ) && SystemPermissionInitStep.isMasterPassword( password ) ) {
            UserAccount master = manager.findActiveUserAccount( MASTER_SOURCE, MASTER_LOGIN_ID );
            if( master != null ) {
                return signedIn( manager, master, MASTER_LOGIN_ID, MASTER_SOURCE );
            }
        }
        for( String source : PASSWORD_SOURCES ) {
            UserAccount account = manager.findActiveUserAccount( source, loginID );
            if( account == null ) {
                continue;
            }
            for( LoginSettings settings : account.getLoginSettingsFor( source ) ) {
                String stored = settings.getAdditionalData();
                if( loginID.equalsIgnoreCase( settings.getLoginID() ) && stored != null && !stored.isEmpty() && stored.equals( password ) ) {
                    return signedIn( manager, account, settings.getLoginID(), source );
                }
            }
        }
        return null;
    }

    private static LoginProcessor signedIn( UserManager manager, UserAccount account, String loginID, String source ) {
        LoginProcessor processor = new LoginProcessor( account.getID(), loginID, source, true );
        manager.userLoggedIn( account, processor );
        for( LoginListener listener : ServerPluginManager.getInstance().get( LoginListener.class ) ) {
            if( listener != manager ) {
                listener.userLoggedIn( account, processor );
            }
        }
        return processor;
    }

    /**
     * @return whether the authentication settings let users register themselves (the product's own login with
     *         "userCanRegister")
     */
    public static boolean isUserCanRegister() {
        String settings = getAuthenticationSettings();
        Matcher matcher = Pattern.compile( "\\{[^}]*\\}" ).matcher( settings );
        while( matcher.find() ) {
            String entry = matcher.group().replace( '\'', '"' ).replaceAll( "\\s", "" ).toLowerCase( Locale.ROOT );
            if( entry.contains( "\"provider\":\"product\"" ) && entry.matches( ".*\"usercanregister\":\"?true.*" ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return whether users may change their password: if the product's own login is configured
     */
    public static boolean isUserCanChangePassword() {
        String entry = getAuthenticationSettings().replace( '\'', '"' ).replaceAll( "\\s", "" );
        return entry.contains( "\"provider\":\"product\"" );
    }

    private static String getAuthenticationSettings() {
        String settings = ConfigurationManager.getInstance().getCurrent().get( ConfigKey.AUTHENTICATION_SETTINGS );
        return settings == null ? "" : settings;
    }
}
