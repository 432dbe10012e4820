package srv.mail;

import com.inet.helpdesk.config.EmailAccount;
import com.inet.helpdesk.config.EmailAccountSaver;
import com.inet.helpdesk.config.EmailProtocol;
import com.inet.helpdesk.core.error.HelpDeskErrorCodes;
import com.inet.helpdesk.core.error.HelpDeskServerException;
import com.inet.helpdesk.mail.pool.EmailAccountState;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.mail.api.AuthenticatorWrapper;
import com.inet.mail.api.BaseEmail;
import com.inet.mail.api.MailAuthenticationMethod;
import com.inet.mail.api.profiles.MailProfile;
import com.inet.oauth.connection.api.token.OauthAccessTokenManager;

import jakarta.mail.AuthenticationFailedException;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Store;

import java.util.Properties;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import javax.net.ssl.SSLSocketFactory;

/**
 * Create a new connection to a mailbox
 */
public class MailConnectionCreator
{
  /**
   * Receives the connected store of {@link #getConnectedFolder(EmailAccount, SessionStoreStatus, boolean)} and
   * its error state; the caller closes the store.
   */
  public static class SessionStoreStatus
  {
    private jakarta.mail.Store store;
    private jakarta.mail.Session session;
    private String errorMessage = null;
    private boolean errorChanges = false;

    /**
     * @return the session, or null
     */
    public jakarta.mail.Session getSession()
    {
      return session;
    }

    /**
     * @return the connected store, or null
     */
    public jakarta.mail.Store getStore()
    {
      return store;
    }

    /**
     * @return the error message of the last attempt, or null
     */
    public String getErrorMessage()
    {
      return errorMessage;
    }

    /**
     * @return true if the error message of an account changed
     */
    public boolean isErrorChanges()
    {
      return errorChanges;
    }

    /**
     * @param store the store to set
     */
    public void setStore( jakarta.mail.Store store )
    {
      this.store = store;
    }

    /**
     * @param session the session to set
     */
    public void setSession( jakarta.mail.Session session )
    {
      this.session = session;
    }

    /**
     * @param errorMessage the error message to set
     */
    public void setErrorMessage( String errorMessage )
    {
      this.errorMessage = errorMessage;
    }

    /**
     * @param errorChanges whether the error message of an account changed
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
  public static jakarta.mail.Folder getConnectedFolder( EmailAccount emailAccount, @Nonnull SessionStoreStatus status, boolean accountTest )
  {
    // The @Nonnull annotation is not enforced at runtime, so a null status is rejected here.
    if( status == null )
    {
      throw new IllegalArgumentException( "status must not be null" );
    }
    Logger logger = LogManager.getLogger( "Mail" );
    jakarta.mail.Folder folder = null;
    String host = emailAccount.getHost();
    String account = emailAccount.getAccount();
    // A blank host or account skips the connection attempt. A blank account gets the
    // AUTHENTICATE message even if the host is blank too.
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
      // In an account test the error stays in status only and is not written to the account.
      if( !accountTest )
      {
        checkErrorMessage( emailAccount, status, status.getErrorMessage() );
      }
      return null;
    }
    jakarta.mail.Store store = null;
    try
    {
      boolean isSSL = emailAccount.getSSL();
      jakarta.mail.Session session = jakarta.mail.Session.getInstance( generateProps( emailAccount, isSSL ), null );
      status.setSession( session );
      String emailProtocol = emailAccount.getProtocol().toString().toLowerCase();
      // Only IMAP switches to the "imaps" store for SSL. POP3 keeps its name and gets SSL through
      // the socket factory properties.
      if( isSSL && "imap".equals( emailProtocol ) )
      {
        emailProtocol = "imaps";
      }
      store = session.getStore( emailProtocol );
      store.connect( host, account, emailAccount.getPasswordDecoded() );

      // Recorded before the folder is opened, so the caller can still close the store when
      // INBOX is missing or opening fails.
      status.setStore( store );
      folder = store.getFolder( "INBOX" );
      if( folder == null || !folder.exists() )
      {
        // A missing INBOX returns null without an error message. The connected store is
        // left for the caller to close.
        return null;
      }
      // Opened read-write so messages can be changed, and deleted ones are expunged on close.
      folder.open( jakarta.mail.Folder.READ_WRITE );
    }
    catch( Exception ex )
    {
      StringBuilder buf = new StringBuilder( "EmailListener:  Konnte " );
      buf.append( emailAccount.getProtocol() ).append( "-Konto " ).append( account ).append( " nicht oeffnen!" ).append( '\n' );
      status.setErrorMessage( "Connect failed: " + ex.getMessage() + ( account.contains( "@" ) ? " (Benutzernamen ohne Domäne probieren?)" : "" ) );
      logger.error( new HelpDeskServerException( buf.toString(), ex, 7001 ) );
      if( !accountTest )
      {
        checkErrorMessage( emailAccount, status, status.getErrorMessage() );
      }
      // The store is closed here only if closing the folder failed. Otherwise the caller
      // closes it through status.
      try
      {
        if( folder != null && folder.isOpen() )
        {
          folder.close( true );
        }
      }
      catch( jakarta.mail.MessagingException mex )
      {
        logger.error( new HelpDeskServerException( "Could not close folder " + account, mex, 7002 ) );
        try
        {
          if( store != null && store.isConnected() )
          {
            store.close();
          }
        }
        catch( jakarta.mail.MessagingException mex2 )
        {
          logger.error( new HelpDeskServerException( "Could not close store " + account, mex2, 7002 ) );
        }
      }
      return null;
    }
    // Success clears any stored error with an empty message, also during an account test.
    checkErrorMessage( emailAccount, status, "" );
    return folder;
  }

  private static Properties generateProps( EmailAccount emailAccount, boolean isSSL )
  {
    // A copy, so per-account settings do not leak into the system properties.
    Properties props = (Properties)System.getProperties().clone();
    String protokollString;
    int mailPort = emailAccount.getPort();
    if( emailAccount.getProtocol() == EmailProtocol.POP3 )
    {
      // Port 0 means the protocol default.
      if( mailPort == 0 )
      {
        mailPort = isSSL ? 995 : 110;
      }
      protokollString = "mail.pop3.";
    }
    else
    {
      if( mailPort == 0 )
      {
        mailPort = isSSL ? 993 : 143;
      }
      protokollString = isSSL ? "mail.imaps." : "mail.imap.";
    }
    props.setProperty( protokollString + "port", String.valueOf( mailPort ) );
    if( isSSL )
    {
      props.setProperty( protokollString + "socketFactory.fallback", "false" );
      props.setProperty( protokollString + "socketFactory.port", String.valueOf( mailPort ) );
      props.setProperty( protokollString + "socketFactory.class", SSLSocketFactory.class.getName() );
      props.setProperty( protokollString + "ssl.checkserveridentity", "true" );
    }
    else
    {
      // Empty values overwrite any socket factory settings inherited from the system properties.
      props.setProperty( protokollString + "socketFactory.fallback", "" );
      props.setProperty( protokollString + "socketFactory.port", "" );
      props.setProperty( protokollString + "socketFactory.class", "" );
    }
    props.setProperty( protokollString + "fetchsize", "524288" ); // fetch 0.5 MB of mail content
    props.setProperty( protokollString + "auth.ntlm.disable", String.valueOf( emailAccount.getPreventNtlmAuth() ) );
    props.setProperty( protokollString + "auth.plain.disable", String.valueOf( emailAccount.getPreventPlainAuth() ) );
    props.setProperty( protokollString + "connectiontimeout", "30000" ); // timeout 30sec
    props.setProperty( protokollString + "timeout", "30000" );
    return props;
  }

  /**
   * Updates the account only when the message differs. A non-empty message is logged, and the change is flagged so
   * the listener stores the account list.
   */
  private static void checkErrorMessage( EmailAccount account, SessionStoreStatus status, String value )
  {
    if( !value.equals( account.getErrorMessage() ) )
    {
      if( value.length() > 0 )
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

  /**
   * Get a connection to an e-mail account
   *
   * @param emailAccount the account to connect
   * @param connectiontimeout the connection establishment timeout, in milliseconds.
   * @param timeout the socket read timeout value, in milliseconds.
   * @return a connected store inside an EmailAccountState instance
   * @throws HelpDeskServerException thrown if the connection fails
   */
  public static @Nonnull EmailAccountState getConnectedFolder( EmailAccount emailAccount, int connectiontimeout, int timeout ) throws HelpDeskServerException
  {
    String account = emailAccount.getAccount();

    // A user name is required before any connection attempt is made.
    if( StringFunctions.isEmpty( account ) )
    {
      throw new HelpDeskServerException( "Connect failed: User name is empty", HelpDeskErrorCodes.MAIL_ACCOUNT_OPEN_ERROR );
    }

    String provider = emailAccount.getProvider();
    String host = emailAccount.getHost();
    // Either a provider (mail profile) or a host must be set.
    if( StringFunctions.isEmpty( provider ) && StringFunctions.isEmpty( host ) )
    {
      throw new HelpDeskServerException( "Connect failed: host and provider is empty", HelpDeskErrorCodes.MAIL_ACCOUNT_OPEN_ERROR );
    }

    Logger logger = BaseEmail.LOGGER;
    try
    {
      // Every failure is wrapped with MAIL_ACCOUNT_OPEN_ERROR. A domain hint is added when the
      // account contains "@".
      return generateConnectedStore( emailAccount, logger, connectiontimeout, timeout );
    }
    catch( Exception ex )
    {
      StringBuilder buf = new StringBuilder( "Konnte Konto " );
      buf.append( account ).append( " nicht öffnen!" ).append( '\n' );
      buf.append( "Error from Mail server: " + ex.getMessage() + ( account.contains( "@" ) ? " (Benutzernamen ohne Domäne probieren?)" : "" ) );
      HelpDeskServerException exception = new HelpDeskServerException( buf.toString(), ex, HelpDeskErrorCodes.MAIL_ACCOUNT_OPEN_ERROR );
      logger.debug( exception );
      throw exception;
    }
  }

  @SuppressFBWarnings(value="HARD_CODE_PASSWORD", justification="forcepasswordrefresh is not a password")
  private static @Nonnull EmailAccountState generateConnectedStore( @Nonnull EmailAccount emailAccount,
                                                                   Logger logger,
                                                                   int connectiontimeout,
                                                                   int timeout ) throws MessagingException, HelpDeskServerException
  {
    String protokollString;
    final MailProfile sendProfile;
    String host;
    String port;
    String protocol;
    Supplier<String> passwordFactory;
    String password;
    Properties props = new Properties();
    {
      // A null profile means the account's own host, port and protocol settings are used.
      sendProfile = MailProfile.getProfile( emailAccount.getProvider() );

      AuthenticatorWrapper authenticator;
      host = null;
      port = null;
      protocol = null;
      password = null;
      passwordFactory = null;

      boolean isSSL;
      // OAuth is used only when XOAUTH2 is enabled and a profile exists. It always uses IMAPS with
      // the profile's host and port.
      if( MailProfile.XOAUTH2 && sendProfile != null )
      {
        host = sendProfile.getImapHost();
        port = sendProfile.getImapPort();
        isSSL = true;
        protocol = "imaps";

        // The XOAUTH2 method uses the account's refresh token. Any other method falls back to
        // client credentials.
        passwordFactory = () -> {
          if( sendProfile.getAuthenticationMethod() == MailAuthenticationMethod.XOAUTH2 )
          {
            return OauthAccessTokenManager.getAccessToken( sendProfile.getOauthProvider(),
                                                           emailAccount.getRefreshToken(),
                                                           600,
                                                           new EmailAccountSaver( emailAccount ) );
          }
          return OauthAccessTokenManager.getAccessTokenWithClientCredentials( sendProfile.getOauthProvider(),
                                                                              sendProfile.getImapScopes(),
                                                                              600 );
        };

        // The token is fetched once for this connect. The factory is also handed to the
        // authenticator and the account state so that refreshes can fetch new tokens.
        password = passwordFactory.get(); // AccessToken
        // authenticate with XOAUTH2, using the access token as password
        props.put( "mail.imaps.auth.mechanisms", "XOAUTH2" );
        // request a new password (token) from the authenticator on each connect
        props.put( "mail.imaps.forcepasswordrefresh", "true" );
        // authenticator wrapper
        authenticator = new AuthenticatorWrapper( passwordFactory );
      }
      else
      {
        host = emailAccount.getHost();
        isSSL = emailAccount.getSSL();
        int mailPort = emailAccount.getPort();
        switch( emailAccount.getProtocol() )
        {
          case POP3:
            // Port 0 means the default port: 995 or 110 for POP3, 993 or 143 for IMAP, depending
            // on SSL.
            if( mailPort == 0 )
            {
              mailPort = isSSL ? 995 : 110;
            }
            // POP3 keeps the name "pop3" even with SSL. Encryption then comes only from the
            // socketFactory properties below.
            protocol = "pop3";
            break;
          // Any protocol other than POP3 is handled as IMAP.
          default: // IMAP
            if( mailPort == 0 )
            {
              mailPort = isSSL ? 993 : 143;
            }
            protocol = isSSL ? "imaps" : "imap";
        }
        port = String.valueOf( mailPort );
        password = emailAccount.getPasswordDecoded();
        authenticator = null;
      }

      props.setProperty( "mail.store.protocol", protocol );
      // This prefix, for example "mail.imaps.", is used for all of the per-protocol properties
      // below.
      protokollString = "mail." + protocol + ".";
      props.setProperty( protokollString + "port", port );

      if( isSSL )
      {
        // With fallback off, an SSL failure never retries over a plain socket.
        props.setProperty( protokollString + "socketFactory.fallback", "false" );
        props.setProperty( protokollString + "socketFactory.port", port );
        // use an SSL socket factory that validates the server certificate
        props.setProperty( protokollString + "socketFactory.class", SSLSocketFactory.class.getName() );
      }
      else
      {
        // Clear SSL properties. Workaround for property reuse.
        props.setProperty( protokollString + "socketFactory.fallback", "" );
        props.setProperty( protokollString + "socketFactory.port", "" );
        props.setProperty( protokollString + "socketFactory.class", "" );
      }

      // limit read blocks to 512K to enable breaking the connections reliably
      props.setProperty( protokollString + "fetchsize", "524288" );
      // Account flags map directly to the NTLM and PLAIN disable switches.
      props.setProperty( protokollString + "auth.ntlm.disable", String.valueOf( emailAccount.getPreventNtlmAuth() ) );
      props.setProperty( protokollString + "auth.plain.disable", String.valueOf( emailAccount.getPreventPlainAuth() ) );
      // Both timeouts are passed through in milliseconds, as the caller supplies them.
      props.setProperty( protokollString + "connectiontimeout", String.valueOf( connectiontimeout ) );
      props.setProperty( protokollString + "timeout", String.valueOf( timeout ) );
      //reduces timeout as we have no pooling, should be kept below reading tickets to close and reconnect after a failure timeout
      props.setProperty( protokollString + "connectionpooltimeout", "15000" );
      // Use socket channels to enable asynchronous read operations for unblocking MailChecks on shutdown.
      props.setProperty( protokollString + "usesocketchannels", "true" );
      // Let the javamail framework have a event scope independent from the inetsoftware framework
      props.setProperty( "mail.event.scope", "application" );

      // E-Mail Debug
      String debug = String.valueOf( logger.isDebug() );
      props.setProperty( "mail.debug", debug );
      props.setProperty( "mail.debug.auth", "false" ); // would print the credentials
      props.setProperty( protokollString + "connectionpool.debug", debug );

      // Java Mail uses the context loader, set it to the loader that contains the jar files. Outlook connect needs that for NTLM.
      // we cannot reset the context ClassLoader, because we do not know what to reset to, will get called in threads too
      Thread.currentThread().setContextClassLoader( BaseEmail.class.getClassLoader() );
      // session
      Session session = Session.getInstance( props, authenticator );
      if( logger.isDebug() )
      {
        session.setDebugOut( LogManager.getLogStream() );
        logger.debug( "Session class loader: " + session.getClass().getClassLoader() );
        logger.debug( "Context class loader: " + Thread.currentThread().getContextClassLoader() );
      }

      // The store type comes from mail.store.protocol set above.
      Store store = session.getStore();
      String account = emailAccount.getAccount();
      // connect
      try
      {
        store.connect( host, account, password );
      }
      catch( AuthenticationFailedException ex )
      {
        if( MailProfile.XOAUTH2 && sendProfile != null )
        {
          // The rejected token is dropped from the cache so the next attempt fetches a fresh one.
          OauthAccessTokenManager.removeAccessToken( password );
        }
        throw ex;
      }
      try
      {
        return new EmailAccountState( store, passwordFactory );
      }
      catch( Exception ex )
      {
        try
        {
          // If wrapping fails, the open store is closed, and any close error is attached as a
          // suppressed exception.
          store.close();
        }
        catch( Exception ex2 )
        {
          ex.addSuppressed( ex2 );
        }
        throw ex;
      }
    }
  }
}
