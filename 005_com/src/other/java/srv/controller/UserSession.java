package srv.controller;

import com.inet.lib.util.IOFunctions;
import com.inet.usersandgroups.api.user.UserAccount;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Properties;

import javax.annotation.Nonnull;

/**
 * Klasse welche die Interaktion des Users mit dem Server festhaelt.
 * 
 */
public class UserSession extends ClientSession
{

  /**
   * Der Key in welchem die Nachricht Abgespeichert wird
   */
  private static final String MESSAGE_TO_DELIVER = "MESSAGE_TO_DELIVER";

  /**
   * Der Key, der den Client ueber einen Fehler der automatischen Verarbeitung informiert
   */
  private static final String AUTO_PROCESS_ERROR_MESSAGE = "AUTO_PROCESS_ERROR_MESSAGE";

  /**
   * Befehl, der dem Client sagt, dass er sich beenden soll
   */
  private static final String SESSION_CLOSE_COMMAND = "SESSION_CLOSE_COMMAND";

  /**
   * Enthalten Ticketnummer+alteVersion+neueVersion um spezielle Versionsaenderungen zu ignorieren.
   */
  private static final String IGNOREABLE_VERSION_CHANGE = "IGNOREABLE_VERSION_CHANGE";

  private boolean closed;

  private boolean hdMobile;

  private boolean deliverAutoProcessError;

  private boolean clientClose;

  private int checkedVersion;

  private int deviceInfoVersion = -1;

  private long lastContact;

  private Integer lockedRequest;

  private ArrayList<UserMessage> messagesToDeliver;

  /**
   * This links to the next session of the same owner in MetaController's per-user chain.
   */
  private UserSession nextSession;
  
  private Properties properties;
  
  private Path tempAttachmentsDir;
  
  private String ignoreVersions;

  /**
   * @param owner
   * @param sessionid
   */
  public UserSession( @Nonnull UserAccount owner, int sessionid )
  {
    super( owner, sessionid );
    checkedVersion = 0;
    nextSession = null;
    hdMobile = false;
    closed = false;
    deliverAutoProcessError = false;
    // A new session counts as just contacted, so the 10 second timeout runs from its creation.
    lastContact = System.currentTimeMillis();

  }


  /**
   * Equality depends only on the session ID, whatever the owner.
   */
  @Override
  public boolean equals( Object obj )
  {
    if( obj instanceof UserSession)
    {
      return (this.getSessionID() == ((UserSession)obj).getSessionID() );
    }
    else
      return false;
  }

  public boolean isHdMobile()
  {
    return hdMobile;
  }

  public void setHdMobile( boolean hdMobile )
  {
    this.hdMobile = hdMobile;
  }
  
  
  public void checkForMessage(Properties data)
  {
    
    // A pending close command suppresses every other message. Queued messages and the ignore
    // information then stay pending.
    if (clientClose)
    {
      data.setProperty(SESSION_CLOSE_COMMAND, SESSION_CLOSE_COMMAND);
    }
    else
    {
      if ( deliverAutoProcessError )
      {
        // The flag is not cleared here, so the error is sent on every call until it is set to
        // false.
        data.setProperty( AUTO_PROCESS_ERROR_MESSAGE, AUTO_PROCESS_ERROR_MESSAGE );
      }
      
      if (messagesToDeliver != null && messagesToDeliver.size() > 0)
      {
        // The loop runs backwards so that remove(n) never shifts an index still to be read. For
        // example, three messages yield keys MESSAGE_TO_DELIVER2, 1 and 0, and the queue ends up
        // empty.
        for( int n=messagesToDeliver.size()-1 ; n >= 0 ; n--)
        {
          final UserMessage userMsg = messagesToDeliver.remove( n );
          data.setProperty( MESSAGE_TO_DELIVER + n, userMsg.toString()); 
        } 
      }
      if( ignoreVersions != null )
      {
        data.setProperty( IGNOREABLE_VERSION_CHANGE, ignoreVersions );
        // This information is delivered once and then cleared.
        ignoreVersions = null;
      }
    }
    
  }
  
  

  public void setTempAttachmentsDir ( Path tempAttachmentsDir)
  {
    this.tempAttachmentsDir = tempAttachmentsDir;
  }
  
  /**
   * Next time the owner of the session communicates
   * with the server this message will be delivered to him
   *
   * @param orderReferenz die Orderreferenz
   * @param senderSession die Referenz der Session von dem die nachricht stammt
   * @param msgTyp der Nachrichtentyp
   * @param activationTime Der Zeitpunkt der Aktivierung um die Nachricht zu relevanten zeitpunkt zu setzten
   * @param orginator der Absender
   * @param message die Nachricht
   */
  public void setMessage( int orderReferenz, int senderSession, int msgTyp,
      long activationTime, String orginator, String message )
  {
    // The list is created lazily on the first message.
    if (messagesToDeliver == null)
    {
      messagesToDeliver = new ArrayList<UserMessage>();
    }
    messagesToDeliver.add(new UserMessage( senderSession, orderReferenz,
        msgTyp, activationTime, orginator, message));
  }

  public void addMessage( UserMessage userMsg )
  {
    if (messagesToDeliver == null)
    {
      messagesToDeliver = new ArrayList<UserMessage>();
    }
    messagesToDeliver.add(userMsg);
  }
  
  public boolean isClosed()
  {
    return closed;
  }
  
  public void setClosed()
  {
    // The temporary attachment directory is deleted before the session is marked as closed.
    if( tempAttachmentsDir != null )
    {
      File file = tempAttachmentsDir.toFile();
      if( file.exists() )
      {
        IOFunctions.deleteDir( file );
      }
    }
    this.closed = true;
  }
  
  /**
   * @param properties
   */
  public void setProperties( Properties properties )
  {
    this.properties = properties;
  }


  public Properties getProperties()
  {
    return properties;
  }
  
  /**
   * Sets if the user should be notified that our auto process didn't work.
   * 
   * @param deliverServerErrorMessage
   */
  public void setDeliverAutoProcessError( boolean deliverServerErrorMessage )
  {
    this.deliverAutoProcessError = deliverServerErrorMessage;

  }


  public long getLastContact()
  {
    return lastContact;
  }

  /**
   * @param lastContact Das Datum in ms als long, das die aktuellste Aktivitaet
   * des Users beschreibt
   */
  protected void setLastContact( long lastContact )
  {
    this.lastContact = lastContact;
  }

  public UserSession getNextSession()
  {
    return nextSession;
  }

  public void setNextSession(UserSession nextSession)
  {
    this.nextSession = nextSession;
  }

  public Integer getLockedRequest()
  {
    return lockedRequest;
  }

  /**
   * @param lockedRequest
   */
  public void setLockedRequest(Integer lockedRequest)
  {
    this.lockedRequest = lockedRequest;
  }



  protected  int getDeviceInfoVersion()
  {
    return deviceInfoVersion;
  }

  /**
   * @param deviceInfoVersion
   */
  protected void setDeviceInfoVersion(int deviceInfoVersion)
  {
    this.deviceInfoVersion = deviceInfoVersion;
  }


  public int getCheckedVersion()
  {
    return checkedVersion;
  }

  /**
   * @param checkedVersion
   */
  public void setCheckedVersion( int checkedVersion )
  {
    this.checkedVersion = checkedVersion;

  }


  /**
   * @param clientClose
   */
  protected void setClientClose( boolean clientClose )
  {
    this.clientClose = clientClose;
  }


  /**
   * @param ticket 
   * @param priviousVersion 
   * @param currentVersion 
   */
  protected void ignoreTicketChange( int ticket, int priviousVersion, int currentVersion )
  {
    // Only the most recent call is kept; for example, ticket 42 changing from version 3 to 4 gives
    // "42,3,4".
    ignoreVersions = ticket+","+priviousVersion+","+currentVersion;
  }
}
