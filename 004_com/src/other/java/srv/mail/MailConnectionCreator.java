/*
 * Opens the INBOX of a configured mail account over POP3, IMAP or WebDAV and reports the outcome
 * through a SessionStoreStatus holder. getConnectedFolder checks host and account, then builds
 * mail properties from the account (default ports, SSL socket settings, timeouts, auth switches),
 * gets a store for the protocol, connects it and opens INBOX read-write. Errors go into the status
 * and, unless the call is an account test, into the account's own error message. A change there
 * sets the status's errorChanges flag so the caller can save the account list. Closing the
 * returned folder and the store recorded in the status is left to the caller.
 */
package srv.mail;

import com.inet.helpdesk.config.EmailAccount;
import com.inet.helpdesk.core.HelpDeskServerException;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.net.ssl.SSLSocketFactory;

/**
 * Handles connecting to mail accounts
 *
 */
public class MailConnectionCreator
{

    /**
     * Mutable result holder that the caller keeps across calls. It carries the connected store
     * back out and records whether any account's stored error text changed.
     */
    public static class SessionStoreStatus
    {
        private Store store;
        private Session session;
        private String errorMessage = null;
        /**
         * Set to true by checkErrorMessage whenever an account's stored error text changes;
         * nothing in this class sets it back to false.
         */
        private boolean errorChanges = false;

        public SessionStoreStatus(  )
        {
            super();
        }

        /**
        * @return Returns the session.
        */
        public Session getSession()
        {
            return session;
        }

        /**
        * @return Returns the store.
        */
        public Store getStore()
        {
            return store;
        }

        /**
        * @return Returns the errorMessage.
        */
        public String getErrorMessage()
        {
            return errorMessage;
        }

        /**
        * @return Returns the errorChanges.
        */
        public boolean isErrorChanges()
        {
            return errorChanges;
        }

        /**
        * @param store The store to set.
        */
        public void setStore( Store store )
        {
            this.store = store;
        }

        /**
        * @param session The session to set.
        */
        public void setSession( Session session )
        {
            this.session = session;
        }

        /**
        * @param errorMessage The errorMessage to set.
        */
        public void setErrorMessage( String errorMessage )
        {
            this.errorMessage = errorMessage;
        }

        /**
        * @param errorChanges The errorChanges to set.
        */
        public void setErrorChanges( boolean errorChanges )
        {
            this.errorChanges = errorChanges;
        }
    }

    /**
     * @param emailAccount The mail account object, containing connection info
     * @param status The status receives the connected store and the error state
     * @param accountTest If true, the error message of the account is not updated on failure
     * @return The connected folder, or null on failure
     */
    public static Folder getConnectedFolder( EmailAccount emailAccount, @Nonnull SessionStoreStatus status, boolean accountTest )
    {
        // Checked at runtime as well, because the annotation alone does not stop a null argument.
        if( status == null )
        {
            throw new IllegalArgumentException( "status must not be null" );
        }
        Logger logger = LogManager.getLogger( "Mail" );
        Folder folder = null;
        String host = emailAccount.getHost();
        String account = emailAccount.getAccount();
        // A blank host or account is rejected before any connection attempt. A blank account is
        // reported as an authentication failure, even when the host is blank too.
        if( host == null || host.trim().length() <= 0 || account == null || account.trim().length() <= 0 )
        {
            if( account == null || account.trim().length() == 0 )
            {
                status.setErrorMessage( "Connect failed: host '" + host + "' - AUTHENTICATE failed" );
            }
            else
            {
                status.setErrorMessage( "Connect failed: host '" + host + "'." );
            }
            // Account tests leave the account's stored error untouched, so testing a configuration
            // does not change its saved state.
            if( !accountTest )
            {
                checkErrorMessage( emailAccount, status, status.getErrorMessage() );
            }
            return null;
        }
        Store store = null;
        try
        {
            store = generateConnectedStore( emailAccount, logger );

            // Recorded before INBOX is opened, so the caller can still close the connected store
            // when this method later returns null.
            status.setStore( store );
            folder = store.getFolder( "INBOX" );
            // A missing INBOX returns null without an error message; the store stays connected and
            // recorded in the status.
            if( folder == null || !folder.exists() )
            {
                return null;
            }
            folder.open( Folder.READ_WRITE );
        }
        catch( Exception ex )
        {
            StringBuilder buf = new StringBuilder( "EmailListener:  Konnte " );
            buf.append( emailAccount.getProtocol() ).append( "-Konto " ).append( account ).append( " nicht oeffnen!" ).append( '\n' );
            // The hint about trying the user name without a domain is added only when the account
            // name contains an at sign.
            status.setErrorMessage(
                    "Connect failed: " + ex.getMessage() + (account.contains( "@" ) ? " (Benutzernamen ohne Domäne probieren?)" : "") );
            logger.error( new HelpDeskServerException( buf.toString(), ex, 7001 ) );
            if( !accountTest )
            {
                checkErrorMessage( emailAccount, status, status.getErrorMessage() );
            }
            try
            {
                if( folder != null && folder.isOpen() )
                {
                    folder.close( true );
                }
            }
            catch( MessagingException mex )
            {
                logger.error( new HelpDeskServerException( "Could not close folder " + account, mex, 7002 ) );
                try
                {
                    if( store != null && store.isConnected() )
                    {
                        store.close();
                    }
                }
                catch( MessagingException mex2 )
                {
                    logger.error( new HelpDeskServerException( "Could not close store " + account, mex2, 7002 ) );
                }
            }
            return null;
        }
        // On success an empty string is stored as the account's error, which clears any earlier
        // failure. Unlike the failure paths, this runs for account tests too.
        checkErrorMessage( emailAccount, status, "" );
        return folder;
    }

    private static Store generateConnectedStore( EmailAccount emailAccount, Logger logger ) throws MessagingException
    {
        boolean isSSL = emailAccount.getSSL();
        Properties props = generateProps( emailAccount, isSSL );
        // Each connection gets its own session built from freshly made properties, so per-account
        // settings do not carry over to other accounts.
        Session session = Session.getInstance( props, null );
        if( logger.isDebug() )
        {
            session.setDebugOut( LogManager.getLogStream() );
            logger.debug( "Session class loader: " + session.getClass().getClassLoader() );
            logger.debug( "Context class loader: " + Thread.currentThread().getContextClassLoader() );
        }

        // The protocol enum is lowercased into a provider name such as pop3 or imap. Only IMAP
        // switches to the separate imaps provider for SSL; POP3 and WebDAV keep their name and
        // rely on the socket factory properties.
        String emailProtocol = emailAccount.getProtocol().toString().toLowerCase();
        if( isSSL && "imap".equals( emailProtocol ) )
        {
            emailProtocol = "imaps";
        }
        Store store = session.getStore( emailProtocol );
        String host = emailAccount.getHost();
        String account = emailAccount.getAccount();
        String passwordDecoded = emailAccount.getPasswordDecoded();
        store.connect( host, account, passwordDecoded );
        return store;
    }

    private static Properties generateProps( EmailAccount emailAccount, boolean isSSL )
    {
        // Starts from a copy of the system properties, so JVM-wide mail settings apply while the
        // per-account keys set below stay out of the global properties.
        Properties props = (Properties)System.getProperties().clone();
        String protokollString;
        int mailPort = emailAccount.getPort();
        // The protocol picks the property prefix and, when the configured port is 0, a default
        // port. For example, IMAP with SSL and port 0 gives mail.imaps.port=993. Any protocol
        // other than POP3 and WebDAV is handled as IMAP.
        switch( emailAccount.getProtocol() )
        {
            case POP3:
            {
                if( mailPort == 0 ) // default POP3 Ports
                {
                    mailPort = isSSL ? 995 : 110;
                }
                protokollString = "mail.pop3.";
            }
            break;
            case WebDAV:
            {
                if( mailPort == 0 ) // default HTTP Ports
                {
                    mailPort = isSSL ? 443 : 80;
                }
                protokollString = "mail.webdav.";
                props.setProperty( "webdav.inbox", emailAccount.getDirectory() );
            }
            break;
            default:
            {
                // default IMAP Ports
                if( mailPort == 0 )
                {
                    mailPort = isSSL ? 993 : 143;
                }
                // This prefix has to match the provider name chosen in generateConnectedStore,
                // which is imaps for SSL IMAP.
                protokollString = isSSL ? "mail.imaps." : "mail.imap.";
            }
        }

        props.setProperty( protokollString + "port", String.valueOf( mailPort ) );
        if( isSSL )
        {
            // With SSL, plain sockets are not used as a fallback, the SSL socket factory connects
            // to the same port, and the server identity is checked.
            props.setProperty( protokollString + "socketFactory.fallback", "false" );
            props.setProperty( protokollString + "socketFactory.port", String.valueOf( mailPort ) );
            props.setProperty( protokollString + "socketFactory.class", SSLSocketFactory.class.getName() );
            props.setProperty( protokollString + "ssl.checkserveridentity", "true" );
        }
        else
        {
            // Without SSL the socket factory keys are set to empty strings, replacing any value
            // inherited from the copied system properties.
            props.setProperty( protokollString + "socketFactory.fallback", "" );
            props.setProperty( protokollString + "socketFactory.port", "" );
            props.setProperty( protokollString + "socketFactory.class", "" );
        }
        props.setProperty( protokollString + "fetchsize", "524288" ); // fetch 0.5 MB of mail content
        // Each flag is true when the account forbids that authentication method.
        props.setProperty( protokollString + "auth.ntlm.disable", String.valueOf( emailAccount.getPreventNtlmAuth() ) );
        props.setProperty( protokollString + "auth.plain.disable", String.valueOf( emailAccount.getPreventPlainAuth() ) );
        // Both the connect timeout and the read timeout are in milliseconds.
        props.setProperty( protokollString + "connectiontimeout", "30000" ); // timeout 30sec
        props.setProperty( protokollString + "timeout", "30000" );
        return props;
    }

    /**
     * Updates the account's stored error only when the new value differs, logs a warning for a
     * non-empty new error, and marks the status as changed. Repeating the same error therefore
     * logs once and does not set the flag again.
     */
    private static void checkErrorMessage( EmailAccount account, SessionStoreStatus status, String value )
    {
        if( !value.equals( account.getErrorMessage() ) )
        {
            if( value != null && value.length() > 0 )
            {
                LogManager.getLogger( "Mail" ).warn( account.getAccount() + " " + value );
            }
            account.setErrorMessage( value );
            if( status != null )
            {
                status.setErrorChanges( true );
            }
        }
    }

}
