package srv.controller;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.SwingClientActiveUsersInfo;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.classification.ClassificationManager;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilManager;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationManager;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityManager;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusManager;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserClassManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEvent;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEventListener;
import com.inet.helpdesk.shared.util.TypespecificIntMap;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserAccount;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import srv.mail.AutoMailSender;

/**
 * Diese Klasse zaehlt Aenderungen an den Stammdaten (Kategorien, Orte,
 * Aktionen etc.), verwaltet die Sessions der Clients und die Sperren der
 * Anfragen.
 */
public class MetaController implements TicketEventListener, SwingClientActiveUsersInfo
{
  // Startwert der Aenderungszaehler
  private static final String NULL_STRING = "0";
  
  /**
   * These are the escalation-relevant statuses, starting with 100 and 101. The array is static, so
   * all instances share it, and checkEscalationStates grows it.
   */
  private static int[] eskalationsStatus = new int[] { 100, 101 };

  private static String eskalationsString = null;
  
  /**
   * This set holds statuses marked by setEscalationCheckedState, including every status appended
   * by checkEscalationStates.
   */
  private static HashSet<Integer> escalationCheckedStatus = new HashSet<Integer>();

  // Konstanten fuer die Aktualisierungsdaten (Index):
  public static final int CHANGED_KATEGORIE = 0;
  
  public static final int CHANGED_RESSOURCE = 1;
  
  public static final int CHANGED_ORT = 2;
  
  public static final int CHANGED_PRIORITAET = 3;
  
  public static final int CHANGED_IMAP = 4;
  
  public static final int CHANGED_AKTION = 5;
  
  public static final int CHANGED_KLASSE = 6;
  
  public static final int CHANGED_ANFRAGEN = 7;
  
  public static final int CHANGED_BENUTZERGRUPPE = 8;
  
  public static final int CHANGED_STATUS = 9;
  
  public static final int CHANGED_ITIL = 10;
  
  public static final int CHANGED_GERAETE_TYPEN = 11;
  
  public static final int CHANGED_SLA = 12;
  
  public static final int CHANGED_LIZENZEN = 13;
  
  public static final int CHANGED_VERKAEUFER = 14;
  
  public static final int CHANGED_DEVICES = 15;

  /**
   * The order of NAMES must match the CHANGED_* values. The constructor builds one row per name in
   * this order, and setChanged looks rows up by index.
   */
  public static final String[] NAMES = new String[] { 
          "CHANGED_KATEGORIE", //
          "CHANGED_RESSOURCE", //
          "CHANGED_ORT", //
          "CHANGED_PRIORITAET", //
          "CHANGED_IMAP", //
          "CHANGED_AKTION", //
          "CHANGED_KLASSE", //
          "CHANGED_ANFRAGEN", //
          "CHANGED_BENUTZERGRUPPE",//
          "CHANGED_STATUS", //
          "CHANGED_ITIL", //
          "CHANGED_GERAETE_TYPEN", //
          "CHANGED_SLA", //
          "CHANGED_LIZENZEN", //
          "CHANGED_VERKAEUFER", //
  "CHANGED_DEVICES" };

  /**
   * Bitfeld fuer noticeClientChanges.
   */
  public static final int STATUS_BIT = 1;

  /**
   * Each bit is a power of two so that bits can be OR-ed together. The bit values do not equal the
   * CHANGED_* indices; noticeClientChanges maps one to the other.
   */
  public static final int ORTE_BIT = 2;

  public static final int AKTIONEN_BIT = 4;

  public static final int KATEGORIE_BIT = 8;

  public static final int KLASSIFIZIERUNG_BIT = 16;

  public static final int PRIORITAET_BIT = 32;

  public static final int RESOURCE_BIT = 64;

  public static final int GERAETE_TYPEN_BIT = 128;

  public static final int VERKAEUFER_BIT = 256;

  public static final int LIZENZEN_BIT = 512;

  public static final int SLA_BIT = 1024;

  public static final int ITIL_BIT = 2048;

  public static final int BENUTZERGRUPPEN_BIT = 4096;

  /**
   * There is one change counter per area. Each starts at 0 and goes up by one on every setChanged
   * call for that area.
   */
  private int deviceChangeVersion;

  private int katChange;

  private int resChange;

  private int ortChange;

  private int priChange;

  private int imapChange;

  private int aktChange;

  private int klassChange;

  private int anfragenChange;

  private int bgrChange;

  private int statusChange;

  private int itilChange;

  private int gerTypenChange;

  private int slaChange;

  private int lizChange;

  private int verkChange;

  /**
   * Each row is {name, counter as decimal string}, and its list index equals the matching
   * CHANGED_* value.
   */
  private ArrayList<String[]> aktualisierungsDaten;

  /**
   * Sessions are keyed by session ID.
   */
  private TypespecificIntMap<UserSession> sessions;

  /**
   * map ticket ID -> session, die die Anfrage sperrt
   */
  private Map<Integer, UserSession> lockedSessionPerAnfrage = new HashMap<Integer, UserSession>();

  /**
   * unlockSession sets this flag to false instead of removing the entry, so tickets that were once
   * locked keep an entry here.
   */
  private Map<Integer, Boolean> exclusiveLockFlagPerAnfrage = new HashMap<Integer, Boolean>();
  
  private TicketAccessController orderAccess;

  /**
   * Initialisierung der fuer die Meta-Verwaltung relevanten Daten
   */
  public MetaController()
  {
    orderAccess = new TicketAccessController();
    String[] reihe;
    aktualisierungsDaten = new ArrayList<String[]>();
    sessions = new TypespecificIntMap<UserSession>();
    // Rows start at "0", matching the counters below.
    for( String element : NAMES )
    {
      // erzeuge String Array
      reihe = new String[2];
      reihe[0] = element;
      reihe[1] = NULL_STRING;
      aktualisierungsDaten.add( reihe );
    }

    verkChange = 0;
    lizChange = 0;
    slaChange = 0;
    gerTypenChange = 0;
    itilChange = 0;
    statusChange = 0;
    bgrChange = 0;
    anfragenChange = 0;
    klassChange = 0;
    aktChange = 0;
    imapChange = 0;
    priChange = 0;
    ortChange = 0;
    resChange = 0;
    katChange = 0;
    deviceChangeVersion = 0;
    
    // Listener callbacks pass relevant=false. For CHANGED_ORT this skips the reload of locations.
    // The other areas listened to here reload in setChanged whatever the flag is.
    LocationManager.getInstance().addDataChangeListener( () -> setChanged( CHANGED_ORT, false ) );
    PriorityManager.getInstance().addDataChangeListener( () -> setChanged( CHANGED_PRIORITAET, false ) );
    ClassificationManager.getInstance().addDataChangeListener( () -> setChanged( CHANGED_KLASSE, false ) );
    CategoryManager.getInstance().addDataChangeListener( () -> setChanged( CHANGED_KATEGORIE, false ) );
    StatusManager.getInstance().addDataChangeListener( () -> setChanged( CHANGED_STATUS, false ) );
    ItilManager.getInstance().addDataChangeListener( () -> setChanged( CHANGED_ITIL, false ) );
  }
  
  public TicketAccessController getTicketAccessController() {
      return orderAccess;
  }

  /**
   * Speichere die Aenderung am Parameter mit passendem Index und erhoehe dessen
   * Aenderungszaehler.
   * 
   * @param index
   *          Index im Array der Veraenderungen
   * @param relevant
   *          Wenn true, so werden bei CHANGED_ORT die Orte neu aus der Datenbank geladen.
   */
  public void setChanged( int index, boolean relevant )
  {
    String[] reihe;
    int val = 0;
    // Category, priority, action, classification, user group, status and ITIL always reload their
    // manager. Locations reload only when relevant is true. All other areas only count.
    switch( index )
    {
      case CHANGED_KATEGORIE :
        CategoryManager.getInstance().reloadFromDatabase();
        val = ++katChange;
        break;
      case CHANGED_RESSOURCE :
        val = ++resChange;
        break;
      case CHANGED_ORT :
        if( relevant )
        {
          LocationManager.getInstance().reloadFromDatabase();
        }
        val = ++ortChange;
        break;
      case CHANGED_PRIORITAET :
        PriorityManager.getInstance().reloadFromDatabase();
        val = ++priChange;
        break;
      case CHANGED_IMAP :
        val = ++imapChange;
        break;
      case CHANGED_AKTION :
        val = ++aktChange;
        ActionManager.getInstance().reloadFromDatabase();
        break;
      case CHANGED_KLASSE :
        ClassificationManager.getInstance().reloadFromDatabase();
        val = ++klassChange;
        break;
      case CHANGED_ANFRAGEN :
        val = ++anfragenChange;
        break;
      case CHANGED_BENUTZERGRUPPE :
        UserClassManager.getInstance().reloadFromDatabase();
        val = ++bgrChange;
        break;
      case CHANGED_STATUS :
        StatusManager.getInstance().reloadFromDatabase();
        val = ++statusChange;
        break;
      case CHANGED_ITIL :
        ItilManager.getInstance().reloadFromDatabase();
        val = ++itilChange;
        break;
      case CHANGED_GERAETE_TYPEN :
        val = ++gerTypenChange;
        break;
      case CHANGED_SLA :
        val = ++slaChange;
        break;
      case CHANGED_LIZENZEN :
        val = ++lizChange;
        break;
      case CHANGED_VERKAEUFER :
        val = ++verkChange;
        break;
      case CHANGED_DEVICES :
        val = ++deviceChangeVersion;
        break;
      // An unknown index leaves val at 0.
      default:
        break;
    }
    // An index outside 0..15 makes get throw IndexOutOfBoundsException.
    reihe = aktualisierungsDaten.get( index );
    // The counter is stored as text; for example, the third category change stores "3".
    reihe[1] = String.valueOf( val );
  }

  /**
   * Markiert alle Bereiche, deren Bit gesetzt ist, als geaendert.
   * 
   * @param bits
   *          Kombination der *_BIT Konstanten
   */
  public void noticeClientChanges( int bits )
  {
    // Every set bit triggers setChanged with relevant=true. For example, bits 10 (ORTE_BIT |
    // KATEGORIE_BIT) reload locations and categories. Bits above BENUTZERGRUPPEN_BIT are ignored.
    if( ( bits & STATUS_BIT ) != 0 )
    {
      setChanged( CHANGED_STATUS, true );
    }
    if( ( bits & ORTE_BIT ) != 0 )
    {
      setChanged( CHANGED_ORT, true );
    }
    if( ( bits & AKTIONEN_BIT ) != 0 )
    {
      setChanged( CHANGED_AKTION, true );
    }
    if( ( bits & KATEGORIE_BIT ) != 0 )
    {
      setChanged( CHANGED_KATEGORIE, true );
    }
    if( ( bits & KLASSIFIZIERUNG_BIT ) != 0 )
    {
      setChanged( CHANGED_KLASSE, true );
    }
    if( ( bits & PRIORITAET_BIT ) != 0 )
    {
      setChanged( CHANGED_PRIORITAET, true );
    }
    if( ( bits & RESOURCE_BIT ) != 0 )
    {
      setChanged( CHANGED_RESSOURCE, true );
    }
    if( ( bits & GERAETE_TYPEN_BIT ) != 0 )
    {
      setChanged( CHANGED_GERAETE_TYPEN, true );
    }
    if( ( bits & VERKAEUFER_BIT ) != 0 )
    {
      setChanged( CHANGED_VERKAEUFER, true );
    }
    if( ( bits & LIZENZEN_BIT ) != 0 )
    {
      setChanged( CHANGED_LIZENZEN, true );
    }
    if( ( bits & SLA_BIT ) != 0 )
    {
      setChanged( CHANGED_SLA, true );
    }
    if( ( bits & ITIL_BIT ) != 0 )
    {
      setChanged( CHANGED_ITIL, true );
    }
    if( ( bits & BENUTZERGRUPPEN_BIT ) != 0 )
    {
      setChanged( CHANGED_BENUTZERGRUPPE, true );
    }
  }

  /**
   * Prueft, ob der uebergebene Status ein fuer die Eskalation relevanter Status ist.
   * 
   * @param status
   */
  public static boolean isEscalatableStatus( int status )
  {
    // This is a linear search over the shared static array.
    for( int eskalationsStatu : eskalationsStatus )
    {
      if( eskalationsStatu == status )
      {
        return true;
      }
    }
    return false;
  }
  
  public static void setEscalationCheckedState( int status )
  {
    escalationCheckedStatus.add(status);
  }
  
  public static boolean isEscalationCheckedState( int status )
  {
    return escalationCheckedStatus.contains(status);
  }

  /**
   * Fuegt eine neue Status ID hinzu, falls diese noch nicht registriert ist.
   * 
   * @param status
   */
  public static void checkEscalationStates( int status )
  {
    // pruefe auf bereits gesetzten Status
    for( int eskalationsStatu : eskalationsStatus )
    {
      // A status that is already listed leaves both the array and the checked set unchanged.
      if( eskalationsStatu == status )
      {
        return;
      }
    }
    // A status new to the list is marked as checked before it is appended.
    setEscalationCheckedState(status);
    // The array grows by one per new status; for example, {100, 101} becomes {100, 101, status}.
    int[] newEskalations = new int[eskalationsStatus.length + 1];
    System.arraycopy( eskalationsStatus, 0, newEskalations, 0, eskalationsStatus.length );
    newEskalations[eskalationsStatus.length] = status;
    eskalationsStatus = newEskalations;
    HDLogger.debug( "New escalation status: " + status );
    // The cached text form is reset after the list changes.
    eskalationsString = null;
  }

  /**
   * Prueft die Kommunikationssessions.
   * 
   * @param vollesProgram
   *          sollte true gesetzt sein um die Kommunikationssessions zu pruefen
   * @param con
   *          wird nicht verwendet
   */
  public void checkOpenOrders( boolean vollesProgram, Connection con )
  {
    // Jetzt noch die Sessions ueberpruefen:
    if( vollesProgram )
    {
      // Sessions are checked only when vollesProgram is true. The connection argument is never
      // used.
      checkSessions();
    }
  }

  /**
   * Wechselt die Session auf eine andere Anfrage und sperrt diese bei Bedarf.
   * Eine von der Session bisher gesperrte Anfrage wird freigegeben.
   * 
   * @param aufid
   *          Auftrags ID die sich auf den neu gewaehlten Auftrag referenziert.
   * @param currentStatus
   *          aktueller Statuswert des neu gewaehlten Auftrags
   * @param user
   *          User ID des Servicebearbeiters
   * @param sessionID
   *          Session ID des Servicebearbeiters
   * @param flag
   *          Bits: 1|2 sperren (2 = exklusiv), 8 neu lesen, 16 Auto-Antwort versenden
   * @return <code>0</code>
   */
  public int changeInRequest( int aufid, int currentStatus, int user, int sessionID, int flag )
  {
    // Mask 3 covers bits 1 and 2, so either bit requests a lock. Bit 2 also marks the lock as
    // exclusive further down.
    final int BIT_LOCK = 3;
    final int BIT_RELOAD = 8;
    final int BIT_ANFRAGE = 16;
    int ret = 0;
    // bei negativer ID nur die Session aktualisieren
    if( aufid > -1 )
    {
      // A status of 100 or more takes no new lock and does not refresh the session. It only
      // releases the session currently recorded as locking this ticket, and only if the ticket is
      // still an inquiry.
      if( currentStatus >= 100 )
      {
        UserSession session;
        session = lockedSessionPerAnfrage.get( Integer.valueOf( aufid ) );
        TicketVO auftrag = getRequest( aufid );
        if( session != null && auftrag != null )
        {
          unlockSession( session );
        }
      }
      else
      {
        final boolean reload = ( flag & BIT_RELOAD ) > 0;
        final boolean lock = ( flag & BIT_LOCK ) > 0;
        if( reload )
        {
          // With the reload bit set, a missing inquiry only logs a warning and processing
          // continues.
          TicketVO order = getRequest( aufid );
          if( order == null )
          {
            HDLogger.warn( "Anfrage nicht gefunden: " + aufid );
          }
        }
        if( ( flag & BIT_ANFRAGE ) > 0 )
        {
          // lege Antwort-E-Mail ab, falls es sich um eine Benutzer-Anfrage
          // handelt
          AutoMailSender.sendIfNeeded( aufid, 6, null);
        }
        // Session aktualisieren:
        TicketVO anfrage = getRequest( aufid );
        final UserSession s = aktualisiereUserSession( sessionID, user );
        // The session's previous lock is released before a new one is taken, so a session holds at
        // most one locked request.
        unlockSession( s );
        if( lock )
        {// true, wenn Auftrag auch gesperrt werden soll
          // Pruefe Lock des Auftrags:
          if( anfrage != null )
          {
            // schreibe in meta
            lockSessionAndAuftrag( aufid, s );
            // The exclusive flag is stored only when the lock was actually taken. Bit 2 decides
            // whether the lock is exclusive.
            exclusiveLockFlagPerAnfrage.put( Integer.valueOf( aufid ), ( flag & 2 ) != 0 );
          }
          else
          {
            // nun ist der auftrag nicht mehr vorhanden
            HDLogger.debug( "Anfrage nicht vorhanden (lock)" );
          }
        }
      }
    }
    else
    {
      // A negative ticket ID only refreshes or creates the session and releases its lock.
      final UserSession s = aktualisiereUserSession( sessionID, user );
      unlockSession( s );
    }
    return ret;
  }

  /**
   * Locking Session and Request objekt
   * 
   * @param aufid
   * @param s
   */
  private void lockSessionAndAuftrag( int aufid, UserSession s )
  {
    // Only one session is kept per ticket; a later call replaces the earlier entry.
    lockedSessionPerAnfrage.put( Integer.valueOf( aufid ), s );
    s.setLockedRequest( Integer.valueOf( aufid ) );
  }

  /**
   * Unlocking Session and Request objekt
   * 
   * @param s
   */
  private void unlockSession( UserSession s )
{
    Integer id = s.getLockedRequest();
    if( id != null )
    {
      // The ticket mapping is removed only while this session is still recorded as the holder, so
      // another session's newer lock survives. The session's own reference is cleared in either
      // case.
      if( lockedSessionPerAnfrage.get( id ) == s )
      {
        lockedSessionPerAnfrage.remove( id );
        exclusiveLockFlagPerAnfrage.put(id, false);
      }
      s.setLockedRequest( null );
    }
  }

  /**
   * gibt die Anfrage mit ID id zurueck.
   * 
   * @param id
   * @return null, wenn das Ticket nicht existiert oder keine Anfrage ist.
   */
  public TicketVO getRequest( int id )
  {
    TicketVO ticket = TicketManager.getReaderForSystem().getTicket(id);
    // Tickets that exist but are not inquiries are also reported as null.
    return ticket == null || !ticket.isInquiry() ? null : ticket;
  }

  /**
   * Diese Methode prueft alle Sessions und schliesst die, die laenger als
   * 10 Sekunden keinen Kontakt hatten (ausser HD Mobile).
   */
  private void checkSessions()
  {
    int[] keys = sessions.getAllKeys();
    // Sessions without contact for more than 10000 ms (10 seconds) are closed. HD Mobile sessions
    // are never closed here.
    long compareTime = System.currentTimeMillis() - 10000;
    HDLogger.debug( "Current SessionObject count: " + keys.length );
    // zu allen Keys gibt es eine Session
    for( int key : keys )
    {
      // Each session is handled separately so that a failure on one is logged and the remaining
      // sessions are still checked.
      try
      {
        final UserSession testSession = sessions.get( key );
        if( !testSession.isHdMobile() )
        {
          if( testSession.getLastContact() < compareTime )
          {
            // Session zu lange ohne Kontakt.
            // Deregistriere diesen Benutzer:
            instanceClose( HDUsersAndGroups.getUserID( testSession.getOwner() ), key );
          }
        }
      }
      catch( Throwable er )
      {
        HDLogger.error( er );
      }
    }
  }

  /**
   * send the close operation
   * 
   * @param usrid
   * @param hdsession
   * 
   * @return true
   */
  public boolean instanceClose( int usrid, int hdsession )
  {
    // An unknown session ID does nothing and still returns true.
    final UserSession session = sessions.get( hdsession );
    if( session != null )
    {
      // setClosed deletes the session's temporary attachment directory before the session is
      // dropped from both structures.
      session.setClosed();
      if( session.getLockedRequest() != null )
      {
        unlockSession( session );
      }
      // danach muss die Session aus der Welt verschwinden
      sessions.remove( hdsession );
      removeSessionFromUser(hdsession, usrid );
    }
    return true;
  }

  public UserSession getUserSession( int hdsession )
  {
    return sessions.get( hdsession );
  }

  public TypespecificIntMap<UserSession> getCurrentConnectedSessions()
  {
    return sessions;
  }

  /**
   * aktualisiert die Aktivitaet der SessionID. Ist die Session nicht
   * vorhanden, so wird sie neu angelegt.
   * 
   * @return Session Objekt
   */
 public UserSession aktualisiereUserSession( int hdsession, int usrid )
  {
    // The session is looked up only in this user's chain. If the ID is registered under another
    // user, the existing entry is closed below and a new session is created for this user.
    UserSession session = getSessionForUser( hdsession, usrid );
    if( session == null )
    {
      // Session nicht mehr vorhanden
      checkSessions();
      final UserSession testSession = sessions.get( hdsession );
      if( testSession != null )
      {
        instanceClose( HDUsersAndGroups.getUserID( testSession.getOwner() ), hdsession );
      }
      session = addSessionForUser( hdsession, usrid );
      sessions.put( hdsession, session );
    }
    else
    {
      // Only existing sessions are refreshed; a new session takes its creation time as its last
      // contact.
      session.setLastContact( System.currentTimeMillis() );
    }
    return session;
  }

  @Override
  public void handleEvent( TicketEvent event )
  {
    // do nothing
  }

  /**
   * Returns all currently active swing client users
   *
   * @return Set of GUIDs from currently active swing client users
   */
    @Override
  public Set<GUID> getGUIDsOfCurrentlyActiveSwingClientUsers()
  {
    // SEARCH ALL SERVER-USER-SESSIONS TO GET ALL CLIENT-USER-SESSIONS
    TypespecificIntMap<UserSession> currentSwingSessions = getCurrentConnectedSessions();
    // A user with several sessions yields a single GUID, because the result is a set.
    return currentSwingSessions.getValueList().stream().map( s -> s.getOwner().getID() ).collect( Collectors.toSet() );
  }


  /**
   * This map holds the head of each user's singly linked session chain, linked through
   * UserSession.nextSession.
   */
  private Map<Integer, UserSession> firstSessionForUser = new HashMap<Integer, UserSession>();

  /**
   * Returns a reference to all UserSessions belonging to the given user.
   * 
   * @param userId
   *          the user we search for
   * @return an ArrayList of UserSession objects, or <code>null</code> if no
   *         sessions were found
   */
  @Nullable
  public ArrayList<UserSession> getSessionsForUser( int userId )
  {
    ArrayList<UserSession> allMySessions = null;
    long compareTime = System.currentTimeMillis() - 10000;
    UserSession session = firstSessionForUser.get( userId );
    while( session != null )
    {
      // Expired or closed sessions are skipped but remain in the chain. If none qualify, the
      // method returns null, not an empty list.
      if( session.getLastContact() > compareTime && !session.isClosed() )
      {
        if( allMySessions == null )
        {
          allMySessions = new ArrayList<UserSession>();
        }
        allMySessions.add( session );
      }
      else
      {
        HDLogger.debug( "ERROR found invalid Session-Object" );
      }
      session = session.getNextSession();
    }
    return allMySessions;
  }

  @Nullable
  public UserSession getSessionForUser( int key, int userId )
  {
    UserSession session = firstSessionForUser.get( userId );
    // The method returns null when the user has no session with this ID.
    while( session != null && session.getSessionID() != key )
    {
      session = session.getNextSession();
    }
    return session;
  }

  /**
   * Creates a new UserSession for the given user and appends it to the
   * user's list of sessions.
   * 
   * @param key
   *          the session ID
   * @param userId
   *          the user we search for
   * @return the new <code>UserSession</code> object
   */
  public UserSession addSessionForUser( int key, int userId )
  {
    // count ends as the 1-based position of the new session in the chain. Every tenth session (10,
    // 20, ...) is logged.
    int count = 1;
    UserSession session;
    UserAccount account = HDUsersAndGroups.getUserAccount( userId );
    // There is no check for an existing session with the same key in the chain;
    // aktualisiereUserSession closes a clashing entry first.
    session = new UserSession( account, key );
    UserSession firstSession = firstSessionForUser.get( userId );
    if( firstSession == null )
    {
      firstSession = session;
      firstSessionForUser.put( userId, firstSession );
    }
    else
    {
      UserSession someSession = firstSession;
      while( someSession.getNextSession() != null )
      {
        someSession = someSession.getNextSession();
        count++;
      }
      someSession.setNextSession( session );
    }
    if( count % 10 == 0 )
    {
      HDLogger.debug( count + ". SessionObject erzeugt. User " + userId + " " + count );
    }
    return session;
  }
  
  private void removeSessionFromUser(int key, int userId)
  {
    UserSession firstSession = firstSessionForUser.get( userId );
    if(firstSession == null)
    {
      // Session already removed
      return;
    }
    else if(firstSession.getSessionID() == key)
    {
      // Removing the head makes its successor the new head. For a single session the map entry
      // becomes null.
      firstSession = firstSession.getNextSession();
      firstSessionForUser.put(userId, firstSession);
    }
    else
    {
      UserSession prev = firstSession;
      UserSession session = firstSession.getNextSession();
      while(session != null && session.getSessionID() != key)
      {
        prev = session;
        session = session.getNextSession();
      }
      if(session != null)
      {
        // The lock is released before the session is unlinked from the chain.
        unlockSession( session );
        prev.setNextSession( session.getNextSession() );
      }
      else
      {
        HDLogger.debug( "ERROR can not remove the Session-Object" );
      }
    }
  }

}
