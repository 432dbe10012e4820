/*
 * Keeps the server's in-memory view of open requests that have not yet been taken on, of connected
 * client sessions, and of per-category change counters that clients poll to learn what to reload.
 * readAuftraege loads requests from tblAuftraege and tblBuendel into dispatcherAnfragen, either by
 * a full scan, a partial scan from minAufID, or a single bundle lookup. getOffene and
 * fetchRequestsData then serve those requests as NichtAutorisierteAnfrage rows. Sessions live in
 * an int-keyed map and also in a per-user linked chain. While a request is locked, it and its
 * session point at each other, and setLockSession keeps both sides and the row's lock columns in
 * step. setChanged raises a counter and may reload cached data first, and writeData copies the
 * counters into client Properties.
 */
package srv.controller;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.TicketAccessInformations;
import com.inet.helpdesk.core.data.TicketDataChangeListener;
import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilManager;
import com.inet.helpdesk.data.ActionDataProvider;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.license.AssetLicenseManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.sla.AssetSLAManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.type.AssetTypeManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.vendor.AssetVendorManager;
import com.inet.helpdesk.shared.util.TypespecificIntMap;
import com.inet.helpdesk.shared.util.UtilityFunctions;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import srv.ListResultSet;
import srv.ServerUtilities;
import srv.controller.ticket.Auftrag;
import srv.controller.ticket.attributes.User;
import srv.mail.Mail;

public class MetaController
{
  /**
   * 1000 * 60 * 60 * 9 = 32,400,000 ms, which is nine hours. The product is computed in int, which
   * it fits, before being widened to long.
   */
  public static final long MILLIS_PER_WORKING_DAY = 1000 * 60 * 60 * 9;
  
  public static final int COMMAND_FETCH_USERS = 3;
  /**
   * Passed as the command code to UserSession.setMessage by deliverMulitiMessage.
   */
  public static final int COMMAND_MULTI_MESSAGE = 4;
  
  /**
   * Written to the LOCKNAME slot whenever a request has no lock session. addToString prints that
   * slot as the first line of each block, so an unlocked request shows a line holding a single
   * space.
   */
  private static final String NO_LOCK_NAME = " ";
  /**
   * Text of every counter row in aktualisierungsDaten before the first setChanged for that row.
   */
  private static final String NULL_STRING = "0";
  /**
   * Marker meaning more device IDs changed than are listed. It is accepted as the incoming value,
   * stored as a DeviceChange, and written as the "deviceschanged" property.
   */
  final static String TP_MULTIPLEIDS = "multipleidschanged";

  
  
  /**
   * Full scan used by checkOpenOrders when vollesProgram is set. It selects master rows (Master <>
   * 0) whose bundle status lies strictly between -200 and 100. The seven selected columns are the
   * ones readAuftraege reads by name.
   */
  final static String VOLL_ABFRAGE = "SELECT tblAuftraege.AufID, tblAuftraege.PriID, tblAuftraege.UsrID, tblBuendel.Anlagen, tblBuendel.AnfrageDatum, tblAuftraege.DerBetreff, tblAuftraege.EmailEingang" +
                                        " FROM tblBuendel, tblAuftraege" +
                                        " WHERE tblAuftraege.BunID = tblBuendel.BunID" +
                                          " AND tblAuftraege.Master <> 0" +
                                          " AND tblBuendel.Status < 100" +
                                          " AND tblBuendel.Status > -200" +
                                        " ORDER BY AufID";
  /**
   * Partial scan prefix. checkOpenOrders appends minAufID and then TEIL_ABFRAGE_ENDE, giving for
   * example "... WHERE tblBuendel.BunID >= 0 AND tblAuftraege.BunID = ...". minAufID is compared
   * against BunID here.
   */
  final static String TEIL_ABFRAGE_ANFANG = "SELECT tblAuftraege.AufID, tblAuftraege.PriID, tblAuftraege.UsrID, tblBuendel.Anlagen, tblBuendel.AnfrageDatum, tblAuftraege.DerBetreff, tblAuftraege.EmailEingang" +
                                              " FROM tblBuendel, tblAuftraege" +
                                              " WHERE tblBuendel.BunID >= ";
  /**
   * The leading space is needed because this text follows the number appended after
   * TEIL_ABFRAGE_ANFANG.
   */
  final static String TEIL_ABFRAGE_ENDE =  " AND tblAuftraege.BunID = tblBuendel.BunID" +
                                              " AND tblAuftraege.Master <> 0" +
                                              " AND tblBuendel.Status < 100" +
                                              " AND tblBuendel.Status > -200" +
                                            " ORDER BY AufID";
  /**
   * Lookup of one bundle, used by readAuftrag with the ID bound to the single parameter. It has
   * the same status window as the scans, so a bundle whose status has left the window returns no
   * row, and readAuftrag then removes its request.
   */
  final static String EINZEL_ABFRAGE = "SELECT tblAuftraege.AufID, tblAuftraege.PriID, tblAuftraege.UsrID, tblBuendel.Anlagen, tblBuendel.AnfrageDatum, tblAuftraege.DerBetreff, tblAuftraege.EmailEingang" +
                                        " FROM tblBuendel, tblAuftraege" +
                                        " WHERE tblAuftraege.BunID = ?" +
                                          " AND tblAuftraege.BunID = tblBuendel.BunID" +
                                          " AND tblAuftraege.Master <> 0" +
                                          " AND tblBuendel.Status < 100" +
                                          " AND tblBuendel.Status > -200";
      
  /**
   * Type codes per column, matching java.sql.Types: 12 VARCHAR, 4 INTEGER, 93 TIMESTAMP, -7 BIT.
   * Both arrays have 14 entries, in the order of the NichtAutorisierteAnfrage positions 0 to 13.
   */
  private static final int[] COLUMNS_OFFENE = new int[] { 12, 4, 4, 4, 4, 12, 93, -7, 4, 12, 12, 4, 12, 12 };
  /**
   * Column labels for getOffene. Entry n names requestData position n, so for example index 4
   * "LogUsrID" carries the lock session key and index 5 "logName" carries the lock owner's display
   * name.
   */
  private static final String[] COLUMN_NAMES_OFFENE = new String[] { "Username", "AufID", "UsrID", "GebID", "LogUsrID", "logName", "AnfrageDat", "Anlagen", "Prio", "Nachname", "Vorname", "Version", "DerBetreff", "EmailEingang" };
  
  /**
   * Column types for getConnectedUsers: three INTEGER columns holding the user ID, the session key
   * and the SUPPORTER or SIMPLE_USER flag.
   */
  private static final int[] COLUMNS_MESSAGING = new int[] { 4, 4, 4 };
  private static final String[] COLUMN_NAMES_MESSAGING = new String[] { "UsrID", "SeesionID", "Member" };
  
  /**
   * Value of the LOCKSESSION slot when a request is unlocked. readAuftraege compares against it
   * with equals, so any other value, including null, triggers a check of the lock session.
   */
  final static Integer NO_USER_LOCK = Integer.valueOf(-1);
  /**
   * Values placed in the "Member" column by getConnectedUsers: 1 when
   * OpenOrderController.isSupporter holds for the owner, otherwise 0.
   */
  private final static Integer SUPPORTER = Integer.valueOf(1);
  private final static Integer SIMPLE_USER = Integer.valueOf(0);
  
  // Initialisierung der Abfrage für die noch nicht rückgemeldeten  Aufträge
  private int minAufID = 0;
  
  /**
   * Statuses that count as escalatable. The array is static, shared by every instance, and starts
   * as {100, 101}. checkEscalationStates grows it by replacing the array with a longer copy rather
   * than editing it in place.
   */
  private static int[] eskalationsStatus = { 100, 101 };
  /**
   * Cached comma-joined form of eskalationsStatus. Null means it must be rebuilt, and
   * checkEscalationStates resets it to null whenever the array grows.
   */
  private static String eskalationsString = null;
  /**
   * Statuses that checkEscalationStates has added; isEscalationCheckedState queries this set.
   */
  private static HashSet<Integer> escalationCheckedStatus = new HashSet<Integer>();
  
  // welche Daten ab sofort abgerufen werden können
  public static final int CHANGED_KATEGORIE       = 0;
  /**
   * Each CHANGED_* value is also the row index into aktualisierungsDaten, which the constructor
   * builds from NAMES in order, so value n must sit at NAMES[n]. setChanged with an index outside
   * 0 to 15 matches no case and then fails at aktualisierungsDaten.get with an
   * IndexOutOfBoundsException.
   */
  public static final int CHANGED_RESSOURCE       = 1;
  public static final int CHANGED_ORT             = 2;
  public static final int CHANGED_PRIORITAET      = 3;
  public static final int CHANGED_IMAP            = 4;
  public static final int CHANGED_AKTION          = 5;
  public static final int CHANGED_KLASSE          = 6;
  public static final int CHANGED_ANFRAGEN        = 7;
  public static final int CHANGED_BENUTZERGRUPPE  = 8;
  public static final int CHANGED_STATUS          = 9;
  public static final int CHANGED_ITIL            = 10;
  public static final int CHANGED_GERAETE_TYPEN   = 11;
  public static final int CHANGED_SLA             = 12;
  public static final int CHANGED_LIZENZEN        = 13;
  public static final int CHANGED_VERKAEUFER      = 14;
  public static final int CHANGED_DEVICES         = 15;
	// bei Erweiterungen sind die Konstanten und NAMES gemeinsam anzupassen
  
  
  public static final String[] NAMES = { "CHANGED_KATEGORIE", "CHANGED_RESSOURCE", "CHANGED_ORT", "CHANGED_PRIORITAET",
                                         "CHANGED_IMAP", "CHANGED_AKTION", "CHANGED_KLASSE", "CHANGED_ANFRAGEN",
                                         "CHANGED_BENUTZERGRUPPE", "CHANGED_STATUS", "CHANGED_ITIL", "CHANGED_GERAETE_TYPEN",
                                         "CHANGED_SLA", "CHANGED_LIZENZEN", "CHANGED_VERKAEUFER", "CHANGED_DEVICES" };
  
  // Bits für noticeClientChanges
  public static final int STATUS_BIT              = 0x1;
  /**
   * noticeClientChanges maps each of these bits to one CHANGED_* index. For example, bits 0x22
   * (ORTE_BIT | PRIORITAET_BIT) raise CHANGED_ORT and CHANGED_PRIORITAET. No bit exists for IMAP,
   * ANFRAGEN or DEVICES.
   */
  public static final int ORTE_BIT                = 0x2;
  public static final int AKTIONEN_BIT            = 0x4;
  public static final int KATEGORIE_BIT           = 0x8;
  public static final int KLASSIFIZIERUNG_BIT     = 0x10;
  public static final int PRIORITAET_BIT          = 0x20;
  public static final int RESOURCE_BIT            = 0x40;
  public static final int GERAETE_TYPEN_BIT       = 0x80;
  public static final int VERKAEUFER_BIT          = 0x100;
  public static final int LIZENZEN_BIT            = 0x200;
  public static final int SLA_BIT                 = 0x400;
  public static final int ITIL_BIT                = 0x800;
  public static final int BENUTZERGRUPPEN_BIT     = 0x1000;
  
  /**
   * Counter for CHANGED_DEVICES. Each DeviceChange entry is stamped with it, and each session
   * stores the last value it has seen.
   */
  private int deviceChangeVersion;
  /**
   * Per-category counters. They start at 0, are raised only by setChanged, except that
   * attachmenDataChanged raises anfragenChange directly, and are read by getVersion.
   */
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
   * One [name, counter text] pair per NAMES entry, kept in index order. setChanged rewrites the
   * text, and writeData publishes it.
   */
  private ArrayList<String[]> aktualisierungsDaten;
  /**
   * Open requests in the order they were loaded. getRequest, removeRequest and the output methods
   * search it linearly by the TICKETID slot.
   */
  private Vector<NichtAutorisierteAnfrage> dispatcherAnfragen;
  /**
   * At most ten entries ordered by ascending version, or a single TP_MULTIPLEIDS entry after a
   * bulk change.
   */
  private Vector<DeviceChange> deviceChanges = new Vector<DeviceChange>();
  /**
   * Scratch buffer reused by noticeDeviceChanges. It is cleared and filled only while the
   * deviceChanges monitor is held.
   */
  private StringBuffer buf = new StringBuffer();
  /**
   * Live sessions keyed by session ID. The same UserSession objects are also linked per user
   * through firstSessionForUser.
   */
  private TypespecificIntMap<UserSession> sessions; 
 

  private TicketAccessController orderAccess = new TicketAccessController();

  /**
   * Seeds aktualisierungsDaten with one ["CHANGED_...", "0"] row per NAMES entry in array order,
   * so row n matches counter index n. The counter assignments that follow repeat the field
   * defaults of 0.
   */
  public MetaController()
  {
    aktualisierungsDaten = new ArrayList<String[]>();
    sessions = new TypespecificIntMap<UserSession>();
    dispatcherAnfragen = new Vector<NichtAutorisierteAnfrage>();
    
    for( String element : NAMES )
    {
      String[] reihe = new String[2];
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
  }
  
  public TicketAccessController getTicketAccessController()
  {
    return orderAccess;
  }
  
  /**
   * Two paths. If the request is in the dispatcher list, anfragenChange is raised directly and the
   * request is stamped with it. This path skips setChanged, so the CHANGED_ANFRAGEN row text is
   * not rewritten here. Otherwise the ticket is treated as an open order and gets a new bundle
   * version. Both paths end by notifying the indexer and every TicketDataChangeListener plugin
   * about this single ID.
   */
  public void attachmenDataChanged( int ticketId, TicketDataConnector.BooleanFlagOption hasAttachmentsFlag )
  {
    NichtAutorisierteAnfrage inquiry = getRequest( ticketId );
    if( inquiry != null )
    {
      anfragenChange ++;
      // DONT_TOUCH keeps the current attachment flag; SET stores TRUE and any other option stores
      // FALSE.
      if( hasAttachmentsFlag != TicketDataConnector.BooleanFlagOption.DONT_TOUCH )
      {
        inquiry.requestData[ NichtAutorisierteAnfrage.ATTACHMENT_POSITION ] = hasAttachmentsFlag == TicketDataConnector.BooleanFlagOption.SET;
      }
      inquiry.setVersion( anfragenChange );
    }
    else
    {
      Auftrag auf = ServerUtilities.getOpenOrderController().getAuftrag( ticketId );
      if( auf != null )
      {
        // The version is captured before changeBundelVersion so that the step from oldVersion to
        // vers can be handed to the editing session.
        int oldVersion = auf.getVersion();
        int vers = ServerUtilities.getOpenOrderController().changeBundelVersion( ticketId );
        
        TicketAccessInformations tai = orderAccess.getTicketAccessInformations( ticketId );
        if( tai != null )
        {
          int sessionID = tai.getTicketOwnerSessionId();
          // Only a positive owner session ID is looked up. A session that is HD-mobile, or that
          // has had no contact within the last 10,000 ms, is not asked to ignore the change.
          if( sessionID > 0 )
          {
            UserSession editorSession = sessions.get( sessionID );
            // nur für die bearbeitende Session, wenn sie in den letzten 10 Sekunden aktiv war
            if( editorSession != null && !editorSession.isHdMobile() && editorSession.getLastContact() > System.currentTimeMillis() - 10000 )
            {
              editorSession.ignoreTicketChange( ticketId, oldVersion, vers ); 
            }
          }
        }
        // The controller's overall version is set only after the editor session has been told to
        // ignore this step.
        ServerUtilities.getOpenOrderController().setVersion( vers );
      }
    }
    ServerUtilities.indexer.notifyChanges();
    ServerPluginManager.getInstance().get( TicketDataChangeListener.class ).forEach( l -> l.ticketsChanged( Arrays.asList( ticketId ) ) );
  }

  /**
   * Acts only on requests in the dispatcher list. The request is stamped with the value
   * ServerUtilities.conti reports for index 7 right after setChanged(7, false) on that same
   * object.
   */
  public void inquiryChanged( int ticketID )
  {
    NichtAutorisierteAnfrage request = getRequest( ticketID );
    if( request == null )
      return;
    ServerUtilities.conti.setChanged( 7, false );
    int version = ServerUtilities.conti.getVersion( 7 );
    request.setVersion( version );
  }

  /**
   * Raises the counter for index and writes its new value into the matching aktualisierungsDaten
   * row. Several categories first reload cached data: category, priority, classification, user
   * group, status and ITIL always reload attributes, while resource and location reload only when
   * relevant is true. The asset managers reload from the database. IMAP, ANFRAGEN and DEVICES only
   * count. For example, with statusChange at 2, setChanged(CHANGED_STATUS, …) reloads status
   * attributes and makes row 9 read "3".
   */
  public void setChanged( int index, boolean relevant )
  {
    int val = 0;
    switch( index )
    {
      case CHANGED_KATEGORIE :
        ServerUtilities.getOpenOrderController().reloadAttributs( Auftrag.Field.KATEGORIE );
        val = ++katChange;
        break;
      case CHANGED_RESSOURCE :
        if( relevant )
          ServerUtilities.getOpenOrderController().reloadAttributs( Auftrag.Field.RESOURCE );
        val = ++resChange;
        break;
      case CHANGED_ORT :
        if( relevant )
          ServerUtilities.getOpenOrderController().reloadAttributs( Auftrag.Field.ORT );
        val = ++ortChange;
        break;
      case CHANGED_PRIORITAET :
        ServerUtilities.getOpenOrderController().reloadAttributs( Auftrag.Field.PRIORITAET );
        val = ++priChange;
        break;
      case CHANGED_IMAP :
        val = ++imapChange;
        break;
      case CHANGED_AKTION :
        // The counter is raised before the action data is loaded, so a failed load still raises
        // the version. Any exception is logged, and the connection is closed in the finally block
        // either way.
        val = ++aktChange;
        try
        {
          Connection con = ServerUtilities.getJJServer().getConnection( "HDS" );
          try
          {
            ActionDataProvider.loadActionData( con );
          }
          finally
          {
            if( con != null )
              con.close();
          }
        }
        catch( Exception ex )
        {
          HDLogger.error( ex );
        }
        break;
      case CHANGED_KLASSE :
        ServerUtilities.getOpenOrderController().reloadAttributs( Auftrag.Field.KLASSIFIZIERUNG );
        val = ++klassChange;
        break;
      case CHANGED_ANFRAGEN :
        val = ++anfragenChange;
        break;
      case CHANGED_BENUTZERGRUPPE :
        ServerUtilities.getOpenOrderController().reloadAttributs( Auftrag.Field.BENUTZERGRUPPE );
        val = ++bgrChange;
        break;
      case CHANGED_STATUS :
        ServerUtilities.getOpenOrderController().reloadAttributs( Auftrag.Field.STATUS );
        val = ++statusChange;
        break;
      case CHANGED_ITIL :
        ServerUtilities.getOpenOrderController().reloadAttributs( Auftrag.Field.ITIL );
        ItilManager.getInstance().reloadFromDatabase();
        val = ++itilChange;
        break;
      case CHANGED_GERAETE_TYPEN :
        AssetTypeManager.getInstance().reloadFromDatabase();
        val = ++gerTypenChange;
        break;
      case CHANGED_SLA :
        AssetSLAManager.getInstance().reloadFromDatabase();
        val = ++slaChange;
        break;
      case CHANGED_LIZENZEN :
        AssetLicenseManager.getInstance().reloadFromDatabase();
        val = ++lizChange;
        break;
      case CHANGED_VERKAEUFER :
        AssetVendorManager.getInstance().reloadFromDatabase();
        val = ++verkChange;
        break;
      case CHANGED_DEVICES :
        val = ++deviceChangeVersion;
        break;
    }
    // An index with no case leaves val at 0; indexes outside the list size throw here.
    String[] reihe = aktualisierungsDaten.get( index );
    reihe[1] = String.valueOf( val );
  }
  
  /**
   * Returns the current counter for index, or 0 for any index without a case, and never throws.
   */
  public int getVersion( int index )
  {
    int val = 0;
    switch( index )
    {
      case CHANGED_KATEGORIE :
        val = katChange;
        break;
      case CHANGED_RESSOURCE :
        val = resChange;
        break;
      case CHANGED_ORT :
        val = ortChange;
        break;
      case CHANGED_PRIORITAET :
        val = priChange;
        break;
      case CHANGED_IMAP :
        val = imapChange;
        break;
      case CHANGED_AKTION :
        val = aktChange;
        break;
      case CHANGED_KLASSE :
        val = klassChange;
        break;
      case CHANGED_ANFRAGEN :
        val = anfragenChange;
        break;
      case CHANGED_BENUTZERGRUPPE :
        val = bgrChange;
        break;
      case CHANGED_STATUS :
        val = statusChange;
        break;
      case CHANGED_ITIL :
        val = itilChange;
        break;
      case CHANGED_GERAETE_TYPEN :
        val = gerTypenChange;
        break;
      case CHANGED_SLA :
        val = slaChange;
        break;
      case CHANGED_LIZENZEN :
        val = lizChange;
        break;
      case CHANGED_VERKAEUFER :
        val = verkChange;
        break;
      case CHANGED_DEVICES :
        val = deviceChangeVersion;
        break;
    }
    return val;
  }
  
  /**
   * aus den Bits STATUS_BIT bis BENUTZERGRUPPEN_BIT wird erkannt, was im Client geändert wurde.
   */ 
  public void noticeClientChanges( int bits )
  {
    // Each set bit triggers one setChanged with relevant = true, tested in ascending bit order, so
    // one call can raise several counters. Bits above 0x1000 are ignored.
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
   * aus der Session wird die letzte Versionsnummer ausgelesen und mit der aktuellen "deviceChangeVersion" verglichen.
   * Weichen sie ab, wird im Properties-Object unter "deviceschanged" die Liste der seitdem geänderten Device-IDs abgelegt,
   * bei mehr als 10 Änderungen "multipleidschanged".<br>
   * @param value "multipleidschanged" oder eine kommagetrennte Liste der geänderten Device-IDs<br>
   * @param daten Properties-Object in dem das Änderungsergebnis gespeichert wird<br>
   * @param theSession die Session auf die dieser Updatevorgang anzuwenden ist
   */
  public void noticeDeviceChanges( String value, Properties daten, UserSession theSession )
  {
    if( value != null )
    {
      // Only a session that has a version (not -1) and is behind the current one gets a report. A
      // session at -1 gets no "deviceschanged" property but is still stamped with the current
      // version at the end.
      if( theSession.getDeviceInfoVersion() != deviceChangeVersion && theSession.getDeviceInfoVersion() > -1 )
      {
        synchronized( deviceChanges )
        {
          buf.setLength( 0 );
          int idCounter = 0;
          int i = deviceChanges.size();
          // Walks from the newest entry to the oldest and stops at the first entry the session has
          // already seen.
          while( i > 0 )
          {
            i--;
            DeviceChange devChange = deviceChanges.elementAt( i );
            if( devChange.version <= theSession.getDeviceInfoVersion() )
            {
              break;
            }
            else
            {
              if( TP_MULTIPLEIDS.equals( devChange.changes ) )
              {
                // A bulk marker in the unseen range forces the counter past 10, so the report
                // becomes the marker.
                idCounter = 11;
                break;
              }
              int[] values = (int[])devChange.changes;
              for( int value2 : values )
              {
                // Example: with entries {5,6} at version 3 and {9} at version 4, and the session
                // at version 2, the newest-first walk builds "9,5,6" with idCounter 3.
                if( ++idCounter == 1 )
                  buf.append( value2 );
                else
                  buf.append( ',' ).append( value2 );
              }
            }
          }
          // More than ten collected IDs are reported as the marker instead of a list.
          if( idCounter > 10 )
          {
            daten.setProperty( "deviceschanged", TP_MULTIPLEIDS );
          }
          else
          {
            daten.setProperty( "deviceschanged", buf.toString() );
          }
        }
      }
      // The caller's own change is recorded only after its report is built, so the report never
      // contains it. The marker clears the history and stores one marker entry. A list is
      // appended, and the oldest entry is dropped once the size exceeds ten. An empty value
      // records nothing. setChanged runs before addElement, so the new entry carries the raised
      // version.
      if( value.equals( TP_MULTIPLEIDS ) )
      {
        deviceChanges.removeAllElements();
        setChanged( CHANGED_DEVICES, true );
        deviceChanges.addElement( new DeviceChange( value, deviceChangeVersion ) );
      }
      else if( value.length() > 0 )
      {
        setChanged( CHANGED_DEVICES, true );
        deviceChanges.addElement( new DeviceChange( OpenOrderController.convertToIntArray( value ), deviceChangeVersion ) );
        if( deviceChanges.size() > 10 )
        {
          deviceChanges.remove( 0 );
        }
      }
      // Stamping the session with the current version makes the next call skip every entry up to
      // and including the one just added.
      theSession.setDeviceInfoVersion( deviceChangeVersion );
    }
  }
  
  /**
   * Copies each row as property name to counter text, for example "CHANGED_STATUS" to "3".
   */
  public void writeData( Properties daten )
  {
    for( int i = 0; i < aktualisierungsDaten.size(); i++ )
    {
      daten.setProperty( aktualisierungsDaten.get( i )[0], aktualisierungsDaten.get( i )[1] );
    }
  }
  
  /**
   * Linear scan of the current array, which may have been replaced by checkEscalationStates.
   */
  public static boolean isEscalatableStatus( int status )
  {
    for( int eskalationsStatu : eskalationsStatus )
    {
      if( eskalationsStatu == status )
        return true;
    }
    return false;
  }
  
  /**
   * Builds and caches the joined list, "100,101" for the initial array. The cached text stays
   * until checkEscalationStates clears it.
   */
  public static String getEscalationStates()
  {
    if( eskalationsString == null )
    {
      StringBuffer buf = new StringBuffer().append( eskalationsStatus[0] );
      for( int i = 1; i < eskalationsStatus.length; i++ )
      {
        buf.append( ',' ).append( eskalationsStatus[i] );
      }
      eskalationsString = buf.toString();
    }
    return eskalationsString;
  }
  
  public static void setEscalationCheckedState( int status )
  {
    escalationCheckedStatus.add( Integer.valueOf( status ) );
  }
  
  public static boolean isEscalationCheckedState( int status )
  {
    return escalationCheckedStatus.contains( Integer.valueOf( status ) );
  }
  
  /**
   * A known status returns at once. Any other status is recorded as checked, appended through a
   * copy one element longer, and the cached string is cleared. Example: 150 turns {100,101} into
   * {100,101,150}, and getEscalationStates then yields "100,101,150".
   */
  public static void checkEscalationStates( int status )
  {
    for( int eskalationsStatu : eskalationsStatus )
    {
      if( eskalationsStatu == status )
        return;
    }
    setEscalationCheckedState( status );
    int[] newEskalations = new int[ eskalationsStatus.length + 1 ];
    System.arraycopy( eskalationsStatus, 0, newEskalations, 0, eskalationsStatus.length );
    newEskalations[ eskalationsStatus.length ] = status;
    eskalationsStatus = newEskalations;
    HDLogger.debug( "New escalation status: " + status );
    eskalationsString = null;
  }
  
  /**
   * Used by readAuftraege to fill the display-name slot when a request's owner changes.
   */
  private String getDisplayableName( User user )
  {
    return UtilityFunctions.getDisplayNameFor( user.getUsername(), user.getNachname(), user.getVorname() );
  }
  
  /**
   * Liest die offenen Anfragen neu ein und entfernt alle, die dabei nicht mehr gefunden wurden.<br>
   */
  public void checkOpenOrders( boolean vollesProgram, Connection con )
  {
    // Mark and sweep: every checkedFlag is cleared, readAuftraege sets it for each row the query
    // returns, and every request still unflagged afterwards is dropped. If the query throws, the
    // sweep is skipped and the list is kept as it is.
    String queryString;
    // A request in the list whose bundle ID is below minAufID is not returned by the partial scan,
    // so it stays unflagged and is swept as well.
    if( vollesProgram )
      queryString = VOLL_ABFRAGE;
    else
      queryString = TEIL_ABFRAGE_ANFANG + minAufID + TEIL_ABFRAGE_ENDE;
    
    for( int i = 0; i < dispatcherAnfragen.size(); i++ )
    {
      dispatcherAnfragen.elementAt( i ).checkedFlag = false;
    }
    Statement st = null;
    ResultSet rs = null;
    try
    {
      st = con.createStatement();
      rs = st.executeQuery( queryString );
      
      // readFirstID = true means any change found is published through
      // setChanged(CHANGED_ANFRAGEN) rather than through an owner's order version.
      this.readAuftraege( con, rs, true );
    }
    catch( Exception ex )
    {
      HDLogger.error( ex );
      return;
    }
    finally
    {
      try
      {
        rs.close();
      }
      catch( Throwable th )
      {
      }
      try
      {
        st.close();
      }
      catch( Throwable th2 )
      {
      }
    }
    // The loop runs backwards so removeElementAt does not shift unvisited entries. The lock is
    // released only if the session still points at this request.
    for( int i = dispatcherAnfragen.size() - 1; i >= 0; i-- )
    {
      NichtAutorisierteAnfrage currentInquiry = dispatcherAnfragen.elementAt( i );
      if( !currentInquiry.checkedFlag )
      {
        if( currentInquiry.getLockSession() != null )
        {
          if( currentInquiry.getLockSession().getLockedRequest() == currentInquiry )
          {
            currentInquiry.setLockSession( null );
          }
        }
        dispatcherAnfragen.removeElementAt( i );
      }
    }
    // Only the full run also closes non-mobile sessions with no contact within 10,000 ms.
    if( vollesProgram )
    {
      checkSessions();
    }
  }
  
  /**
   * Removes the first request with this ID and returns 0, or returns -1 when none matches. The
   * lock is cleared only if the session's locked request is this one. CHANGED_ANFRAGEN is raised
   * before the removal.
   */
  public int removeRequest( int id )
  {
    for( int i = 0; i < dispatcherAnfragen.size(); i++ )
    {
      NichtAutorisierteAnfrage anf = dispatcherAnfragen.elementAt( i );
      if( ( (Number)anf.requestData[NichtAutorisierteAnfrage.TICKETID_POSITION] ).intValue() == id )
      {
        if( anf.getLockSession() != null )
        {
          if( anf.getLockSession().getLockedRequest() == anf )
          {
            anf.setLockSession( null );
          }
        }
        setChanged( CHANGED_ANFRAGEN, false );
        dispatcherAnfragen.removeElementAt( i );
        return 0;
      }
    }
    return -1;
  }
  
  /**
   * Reads one bundle on a fresh connection that is closed in the finally block. readAuftraege
   * returns the request of the last row read, or null when no row came back, and null leads to
   * removeRequest. minAufID is only ever lowered here, down to the ID just read.
   */
  public void readAuftrag( int id, boolean userChangeFlag )
  {
    // Anfrage-Daten holen
    ResultSet rs = null;
    try
    {
      Connection con = ServerUtilities.getJJServer().getConnection( "HDS" );
      try (PreparedStatement pst = con.prepareStatement( EINZEL_ABFRAGE ))
      {
        pst.setInt( 1, id );
        rs = pst.executeQuery();
        
        if( readAuftraege( con, rs, userChangeFlag ) == null )
          // nur wenn keine Anfrage mit der Nummer gefunden wurde oder die Anfrage in einen anderen Status gewechselt ist
          removeRequest( id );
        else if( minAufID > id )
          minAufID = id;
      }
      finally
      {
        if( con != null )
          con.close();
      }
    }
    catch( Exception ex )
    {
      HDLogger.error( ex );
    }
    finally
    {
      try
      {
        rs.close();
      }
      catch( Throwable th )
      {
      }
    }
  }
  
  /**
   * Lists every session except the requesting one that is open and either HD-mobile or contacted
   * within the last 11,000 ms. Each row is [user ID, session key, SUPPORTER or SIMPLE_USER]. Any
   * failure is logged and rethrown as a plain SQLException.
   */
  public ResultSet getConnectedUsers( int requesrteSession ) throws SQLException
  {
    try
    {
      ArrayList<Object[]> data = new ArrayList<Object[]>();
      
      int[] keys = sessions.getAllKeys();
      long compareTime = System.currentTimeMillis() - 11000;
      
      for( int key : keys )
      {
        if( requesrteSession != key )
        {
          UserSession testSession = sessions.get( key );
          if( testSession != null && !testSession.isClosed() &&
              ( testSession.isHdMobile() || testSession.getLastContact() > compareTime ) )
          {
            Object[] usrSession = new Object[ 3 ];
            usrSession[ 0 ] = Integer.valueOf( HDUsersAndGroups.getUserID( testSession.getOwner() ) );
            usrSession[ 1 ] = Integer.valueOf( key );
            usrSession[ 2 ] = ServerUtilities.getOpenOrderController().isSupporter( testSession.getOwner() ) ? SUPPORTER : SIMPLE_USER;
            data.add( usrSession );
          }
        }
      }
      ListResultSet theRS = new ListResultSet();
      theRS.setColumns( COLUMN_NAMES_MESSAGING );
      theRS.setColumnTypes( COLUMNS_MESSAGING );
      theRS.setValues( data );
      return theRS;
    }
    catch( Exception er )
    {
      HDLogger.error( er );
      throw new SQLException();
    }
  }
  
  /**
   * Parses targetSessions with convertToIntArray and queues the message on each open session
   * found. Unknown or closed IDs are skipped, and the return value counts only the sessions that
   * received the message.
   */
  public int deliverMulitiMessage( String messageOrginator, int sessionSender, int messageCount, long startTime, String message, String targetSessions )
  {
    int deliverCount = 0;
    int[] targetIDs = OpenOrderController.convertToIntArray( targetSessions );
    for( int targetID : targetIDs )
    {
      UserSession target = sessions.get( targetID );
      if( target != null && !target.isClosed() )
      {
        target.setMessage( 0, sessionSender, COMMAND_MULTI_MESSAGE, startTime, messageOrginator, message );
        deliverCount++;
      }
    }
    return deliverCount;
  }
  
  /**
   * The result rows are the requests' own requestData arrays. A non-exclusive request is listed
   * for every caller, while an exclusively locked one is listed only for the session whose ID
   * equals theSessionID.
   */
  public ResultSet getOffene( int theUser, int theSessionID )
  {
    ListResultSet theRS = new ListResultSet();
    ArrayList<Object[]> data = new ArrayList<Object[]>();
    for( int i = 0; i < dispatcherAnfragen.size(); i++ )
    {
      NichtAutorisierteAnfrage anf = dispatcherAnfragen.elementAt( i );
      if( !anf.exclusiveLog || ( anf.exclusiveLog && ( anf.getLockSession().getSessionID() == theSessionID ) ) )
        data.add( anf.requestData );
    }
    theRS.setColumns( COLUMN_NAMES_OFFENE );
    theRS.setColumnTypes( COLUMNS_OFFENE );
    theRS.setValues( data );
    return theRS;
  }
  
  /**
   * @param flag
   *          Bit 8: Anfrage neu einlesen, Bits 1 und 2: Anfrage für die Session sperren, Bit 2: exklusive Sperre,
   *          Bit 16: Mail versenden; bei flag == 24 wird die Anfrage ohne Benutzeränderung eingelesen
   */
  public int changeInRequest( int aufid, int currentStatus, int user, int sessionID, int flag )
  {
    int success = 0;
    try
    {
      if( aufid > -1 )
      {
        // A status of 100 or more takes the request out of the dispatcher list: its lock is
        // released if mutual, and it is removed. For status 400 with a known owner, the owner's
        // order version is also raised.
        if( currentStatus >= 100 )
        {
          NichtAutorisierteAnfrage anfrage = getRequest( aufid );
          if( anfrage != null )
          {
            if( anfrage.getLockSession() != null )
            {
              if( anfrage.getLockSession().getLockedRequest() == anfrage )
              {
                anfrage.setLockSession( null );
              }
              else
              {
                HDLogger.debug("Session ist auf andere Anfrage gelockt"); 
              }
            }
            removeRequest( aufid );
            
            // bei Status 400 ändert sich die Auftragsversion des Benutzers
            if( currentStatus == 400 && anfrage.usr != null )
            {
              UserVersionManager.getInstance().incOrderVersion( anfrage.usr.getUserUUID() );
            }
          }
          else
          {
            HDLogger.debug("Anfrage nicht vorhanden");            
          }
        }
        else
        {
          // Examples: flag 11 (8 | 2 | 1) reloads, locks and makes the lock exclusive. flag 24 (16
          // | 8) reloads with userChangeFlag false and sends mail, but does not lock, because 24 &
          // 3 is 0.
          boolean reload = ( flag & 8 ) > 0;
          boolean lock = ( flag & 3 ) > 0;
          if( reload || ( getRequest( aufid ) == null ) )
          {
            readAuftrag( aufid, flag != 24 );
          }
          if( ( flag & 16 ) > 0 )
          {
            Mail.send( 6, aufid, null );
          }
          NichtAutorisierteAnfrage anfrage = getRequest( aufid );
          // The caller's session is refreshed or created, and its previous lock is released before
          // any new lock is taken.
          UserSession session = aktualisiereUserSession( sessionID, user, null );
          unlockSession( session );
          if( lock )
          {
            // setLockSession has no effect if another session already holds the request, yet
            // exclusiveLog is still overwritten from bit 2.
            if( anfrage != null )
            {
              anfrage.setLockSession( session );
              anfrage.exclusiveLog = ( flag & 2 ) != 0;
            }
            else
            {
              HDLogger.debug("Anfrage nicht vorhanden (lock)");              
            }
          }
        }
      }
      else
      {
        // A negative aufid only touches the caller's session and releases whatever it had locked.
        UserSession session = aktualisiereUserSession( sessionID, user, null );
        unlockSession( session );
      }
    }
    catch( SQLException sqx )
    {
      HDLogger.error( sqx );
    }
    return success;
  }
  
  /**
   * Kennzeichnet, dass sich die Anfrage geändert hat und die Anzeige aktualisiert werden muss
   *
   */
  public void markUserOrderChange( int bunID )
  {
    // Stamps the request with the raised anfragenChange value and raises its owner's order
    // version, if it has an owner. An ID not in the list does nothing.
    NichtAutorisierteAnfrage auftrag = getRequest( bunID );
    if( auftrag != null )
    {
      setChanged( CHANGED_ANFRAGEN, false );
      auftrag.setVersion( anfragenChange );
      if( auftrag.usr != null )
      {
        UserVersionManager.getInstance().incOrderVersion( auftrag.usr.getUserUUID() );
      }
    }
  }
  
  /**
   * If the lock is mutual, it is cleared through the request so that both pointers and the lock
   * columns reset. Otherwise only the session's own pointer is dropped.
   */
  private static void unlockSession( UserSession session )
  {
    if( session.getLockedRequest() != null && session.getLockedRequest().getLockSession() == session )
    {
      session.getLockedRequest().setLockSession( null );
    }
    else
      session.setLockedRequest( null );
  }
  
  /**
   * Synchronized merge of result rows into dispatcherAnfragen. Each row finds or creates its
   * request, refreshes the owner columns when the owner appeared, vanished or changed ID, and
   * refreshes the customer key, priority, stale lock and attachment flag, noting whether anything
   * changed. Subject and input type are overwritten without counting as a change. The method
   * returns the request of the last row, or null for an empty result.
   */
  private synchronized NichtAutorisierteAnfrage readAuftraege( Connection con, ResultSet rs, boolean readFirstID ) throws SQLException
  {
    boolean change = false;
    NichtAutorisierteAnfrage auftrag = null;
    // Example: with anfragenChange at 5, new and changed rows are stamped 6. When readFirstID is
    // set and something changed, setChanged at the end raises the counter to 6 as well.
    int nextVersion = anfragenChange + 1;
    while( rs.next() )
    {
      int auftragsID = rs.getInt( "AufID" );
      int prioID = rs.getInt( "PriID" );
      auftrag = getRequest( auftragsID );
      
      int userID = rs.getInt( "UsrID" );
      User user;
      // A SQL NULL UsrID means no owner. An ID without an account still yields a User built from
      // the ID alone.
      if( rs.wasNull() )
        user = null;
      else
      {
        UserAccount userAccount = HDUsersAndGroups.getUserAccount( userID );
        if( userAccount != null )
          user = new User( userAccount );
        else
          user = new User( userID );
      }
      if( auftrag == null )
      {
        auftrag = new NichtAutorisierteAnfrage( auftragsID, user, nextVersion );
        auftrag.requestData[NichtAutorisierteAnfrage.INQUIRY_DATE_POSITION] = rs.getTimestamp( "AnfrageDatum" );
        auftrag.requestData[NichtAutorisierteAnfrage.PRIORITY_POSITION] = Integer.valueOf( prioID );
        dispatcherAnfragen.addElement( auftrag );
        change = true;
      }
      else if( auftrag.usr != null && user == null || auftrag.usr == null && user != null
          || auftrag.usr != null && auftrag.usr.getUsrID() != user.getUsrID() )
      {
        auftrag.usr = user;
        auftrag.requestData[NichtAutorisierteAnfrage.OWNER_NAME_POSITION] = auftrag.usr == null ? "" : auftrag.usr.getNachname();
        auftrag.requestData[NichtAutorisierteAnfrage.OWNER_FIRSTNAME_POSITION] = auftrag.usr == null ? "" : auftrag.usr.getVorname();
        auftrag.requestData[NichtAutorisierteAnfrage.VERSION_POSITION] = Integer.valueOf( nextVersion );
        auftrag.requestData[NichtAutorisierteAnfrage.USER_DISPLAYNAME_POSITION] = auftrag.usr == null ? "" : getDisplayableName( auftrag.usr );
        auftrag.requestData[NichtAutorisierteAnfrage.USRID_POSITION] = auftrag.usr == null ? null : Integer.valueOf( auftrag.usr
            .getUsrID() );
        auftrag.requestData[NichtAutorisierteAnfrage.CUSTOMERID_POSITION] = auftrag.usr == null || auftrag.usr.getGebaeude() == null ? null
            : Integer.valueOf( auftrag.usr.getGebaeude().getKey() );
        change = true;
      }
      else if( auftrag.usr != null && auftrag.usr.getGebaeude() != null
          && !Integer.valueOf( auftrag.usr.getGebaeude().getKey() ).equals( auftrag.requestData[NichtAutorisierteAnfrage.CUSTOMERID_POSITION] ) )
      {
        auftrag.requestData[NichtAutorisierteAnfrage.CUSTOMERID_POSITION] = Integer.valueOf( auftrag.usr.getGebaeude().getKey() );
        auftrag.requestData[NichtAutorisierteAnfrage.VERSION_POSITION] = Integer.valueOf( nextVersion );
        change = true;
      }
      auftrag.requestData[NichtAutorisierteAnfrage.SUBJECT_POSITION] = rs.getString( "DerBetreff" );
      // the way the request came in (e.g. "LiveSupport"), which the dispatch shows
      auftrag.requestData[NichtAutorisierteAnfrage.INPUT_TYPE_POSITION] = rs.getString( "EmailEingang" );
      if( prioID != ( (Integer)auftrag.requestData[NichtAutorisierteAnfrage.PRIORITY_POSITION] ).intValue() )
      {
        auftrag.requestData[NichtAutorisierteAnfrage.PRIORITY_POSITION] = Integer.valueOf( prioID );
        change = true;
      }
      // Any slot value other than NO_USER_LOCK counts as locked. The lock is dropped when its
      // session key is null, the session is not in the map, or the session is HD-mobile or closed.
      if( !NO_USER_LOCK.equals( auftrag.requestData[NichtAutorisierteAnfrage.LOCKSESSION_POSITION] ) )
      {
        Object sessionKey = auftrag.requestData[NichtAutorisierteAnfrage.LOCKSESSION_POSITION];
        UserSession testSession = null;
        if( sessionKey != null )
        {
          testSession = sessions.get( (Integer)sessionKey );
        }
        if( testSession == null || testSession.isHdMobile() || testSession.isClosed() )
        {
          auftrag.setLockSession( null );
          change = true;
        }
      }
      // Marks the request as seen for the sweep in checkOpenOrders.
      auftrag.checkedFlag = true;
      // Any non-zero Anlagen value means the request has attachments.
      Boolean b = rs.getInt( "Anlagen" ) != 0 ? Boolean.TRUE : Boolean.FALSE;
      if( b.booleanValue() != ( (Boolean)auftrag.requestData[NichtAutorisierteAnfrage.ATTACHMENT_POSITION] ).booleanValue() )
      {
        auftrag.requestData[NichtAutorisierteAnfrage.ATTACHMENT_POSITION] = b;
        change = true;
      }
    }
    // Scans publish changes through the global counter. A single read with readFirstID false
    // instead raises the order version of the last-read request's owner, even when nothing
    // changed.
    if( readFirstID && change )
    {
      // wenn sich Auftragsdaten geändert haben, ist das globale Änderungsflag neu zu setzen
      HDLogger.debug( "\u00c4nderungen beim scan festgestellt" );
      setChanged( CHANGED_ANFRAGEN, false );
    }
    else if( !readFirstID && auftrag != null && auftrag.usr != null )
    {
      UserVersionManager.getInstance().incOrderVersion( auftrag.usr.getUserUUID() );
    }
    return auftrag;
  }
  
  /**
   * A null or empty ticket gives -1, which is compared like any other ID. Non-numeric text makes
   * Integer.parseInt throw NumberFormatException. A matching unlocked request is locked to the
   * caller's session if that session exists. Every visible request is then appended, and each
   * changed building key raises CHANGED_ANFRAGEN once more.
   */
  public String fetchRequestsData( int theSessionID, String ticket )
  {
    int id = ticket != null && ticket.length() > 0 ? Integer.parseInt( ticket ) : -1;
    
    StringBuffer buf = new StringBuffer();
    for( int i = 0; i < dispatcherAnfragen.size(); i++ )
    {
      NichtAutorisierteAnfrage anf = dispatcherAnfragen.elementAt( i );
      if( ( (Number)anf.requestData[NichtAutorisierteAnfrage.TICKETID_POSITION] ).intValue() == id && anf.getLockSession() == null )
      {
        UserSession testSession = sessions.get( theSessionID );
        if( testSession != null )
        {
          anf.setLockSession( testSession );
        }
      }
      if( !anf.exclusiveLog || ( anf.exclusiveLog && ( anf.getLockSession().getSessionID() == theSessionID ) ) )
      {
        // eine beim Ausgeben erkannte Änderung der Gebäude-ID erhöht die Version der Anfragen
        if( addToString( anf, buf ) )
          setChanged( CHANGED_ANFRAGEN, false );
      }
    }
    
    return buf.toString();
  }
  
  /**
   * Appends one block per request: the lock name on its own line, then
   * "ticketID;userID;customerID;lockSession;attachments". Example: unlocked request 42 with owner
   * 7 in building 3 and attachments gives " \n42;7;3;-1;1\n". An owner whose account no longer
   * exists is cleared and printed as "null". Returns true only when the customer key was
   * refreshed.
   */
  public static boolean addToString( NichtAutorisierteAnfrage anf, StringBuffer buf )
  {
    boolean change = false;
    buf.append( anf.requestData[NichtAutorisierteAnfrage.LOCKNAME_POSITION] ).append( '\n' );
    buf.append( anf.requestData[NichtAutorisierteAnfrage.TICKETID_POSITION] ).append( ';' );
    Object usrid = anf.requestData[NichtAutorisierteAnfrage.USRID_POSITION];
    if( usrid != null )
    {
      if( HDUsersAndGroups.getUserAccount( ( (Number)usrid ).intValue() ) == null )
      {
        anf.requestData[NichtAutorisierteAnfrage.USRID_POSITION] = null;
        anf.requestData[NichtAutorisierteAnfrage.CUSTOMERID_POSITION] = null;
        anf.usr = null;
        usrid = null;
      }
    }
    buf.append( usrid ).append( ';' );
    if( anf.usr != null && anf.usr.getGebaeude() != null )
    {
      if( !Integer.valueOf( anf.usr.getGebaeude().getKey() ).equals( anf.requestData[NichtAutorisierteAnfrage.CUSTOMERID_POSITION] ) )
      {
        anf.requestData[NichtAutorisierteAnfrage.CUSTOMERID_POSITION] = Integer.valueOf( anf.usr.getGebaeude().getKey() );
        change = true;
      }
    }
    buf.append( anf.requestData[NichtAutorisierteAnfrage.CUSTOMERID_POSITION] ).append( ';' );
    buf.append( anf.requestData[NichtAutorisierteAnfrage.LOCKSESSION_POSITION] ).append( ';' );
    // Any attachment value other than Boolean.FALSE is printed as 1.
    buf.append( Boolean.FALSE.equals( anf.requestData[NichtAutorisierteAnfrage.ATTACHMENT_POSITION] ) ? 0 : 1 ).append( '\n' );
    return change;
  }
  
  /**
   * One open request. requestData is the row handed to ListResultSet by getOffene, so its 14
   * positions must match COLUMN_NAMES_OFFENE. lockSession and the LOCKSESSION and LOCKNAME slots
   * are kept in step only through setLockSession.
   */
  public static class NichtAutorisierteAnfrage
  {
    private final static int INPUT_TYPE_POSITION = 13;
    private final static int SUBJECT_POSITION = 12;
    private final static int VERSION_POSITION = 11;
    private final static int OWNER_FIRSTNAME_POSITION = 10;
    private final static int OWNER_NAME_POSITION = 9;
    private final static int PRIORITY_POSITION = 8;
    private final static int ATTACHMENT_POSITION = 7;
    private final static int INQUIRY_DATE_POSITION = 6;
    private final static int LOCKNAME_POSITION = 5;
    private final static int LOCKSESSION_POSITION = 4;
    private final static int CUSTOMERID_POSITION = 3;
    private final static int USRID_POSITION = 2;
    private final static int TICKETID_POSITION = 1;
    private final static int USER_DISPLAYNAME_POSITION = 0;
    
    /**
     * Owner of the request, or null when the bundle has no user.
     */
    private User usr;
    private UserSession lockSession;
    /**
     * When true, getOffene and fetchRequestsData show the request only to its lock session.
     * setLockSession(null) resets it.
     */
    private boolean exclusiveLog = false;
    /**
     * Cleared before a scan and set by readAuftraege for each row returned. Requests left false
     * are removed.
     */
    private boolean checkedFlag;
    private Object[] requestData;
    
    /**
     * Slots 12 and 13 (subject and input type) stay null here and are filled by readAuftraege
     * right after construction.
     */
    private NichtAutorisierteAnfrage( int aID, User usr, int version )
    {
      this.usr = usr;
      requestData = new Object[14];
      requestData[USER_DISPLAYNAME_POSITION] = usr == null ? "" : usr.getUsername();
      requestData[TICKETID_POSITION] = Integer.valueOf( aID );
      
      requestData[USRID_POSITION] = usr == null ? null : Integer.valueOf( usr.getUsrID() );
      requestData[CUSTOMERID_POSITION] = usr == null || usr.getGebaeude() == null ? null : Integer.valueOf( usr.getGebaeude()
          .getKey() );
      requestData[LOCKSESSION_POSITION] = NO_USER_LOCK;
      requestData[LOCKNAME_POSITION] = NO_LOCK_NAME;
      requestData[ATTACHMENT_POSITION] = Boolean.FALSE;
      requestData[OWNER_NAME_POSITION] = usr == null ? "" : usr.getNachname();
      requestData[OWNER_FIRSTNAME_POSITION] = usr == null ? "" : usr.getVorname();
      requestData[VERSION_POSITION] = Integer.valueOf( version );
    }
    
    public void setVersion( int version )
    {
      requestData[VERSION_POSITION] = Integer.valueOf( version );
    }
    
    /**
     * Casts the VERSION slot, so that slot must always hold an Integer.
     */
    public int getVersion()
    {
      return ( (Integer)requestData[VERSION_POSITION] ).intValue();
    }
    
    public UserSession getLockSession()
    {
      return lockSession;
    }
    
    /**
     * Passing null releases the lock, clears the session's back-pointer only if it points here,
     * and resets both lock slots and the exclusive flag. A non-null session is taken only while
     * the request is unlocked, so moving a lock requires releasing it first. The LOCKNAME slot
     * receives the owner's display name.
     */
    public void setLockSession( UserSession lockSession )
    {
      if( lockSession == null )
      {
        if( this.lockSession != null && this.lockSession.getLockedRequest() == this )
        {
          this.lockSession.setLockedRequest( null );
        }
        this.lockSession = null;
        requestData[LOCKSESSION_POSITION] = NO_USER_LOCK;
        requestData[LOCKNAME_POSITION] = NO_LOCK_NAME;
        exclusiveLog = false;
      }
      else if( this.lockSession == null )
      {
        this.lockSession = lockSession;
        requestData[LOCKSESSION_POSITION] = Integer.valueOf( lockSession.getSessionID() );
        requestData[LOCKNAME_POSITION] = lockSession.getOwner().getDisplayName();
        this.lockSession.setLockedRequest( this );
      }
    }
  }
  
  /**
   * Returns the first request whose TICKETID slot equals id, or null.
   */
  public NichtAutorisierteAnfrage getRequest( int id )
  {
    for( int i = 0; i < dispatcherAnfragen.size(); i++ )
    {
      if( ( (Number)dispatcherAnfragen.elementAt( i ).requestData[NichtAutorisierteAnfrage.TICKETID_POSITION] ).intValue() == id )
        return dispatcherAnfragen.elementAt( i );
    }
    return null;
  }
  
  /**
   * schließt alle Sessions (außer HD-Mobile), die sich seit mehr als 10 Sekunden nicht gemeldet haben
   *
   */
  private void checkSessions()
  {
    int[] keys = sessions.getAllKeys();
    long compareTime = System.currentTimeMillis() - 10000;
    HDLogger.debug( "Current SessionObject count: " + keys.length );
    for( int key : keys )
    {
      try
      {
        UserSession testSession = sessions.get( key );
        // HD-mobile sessions are never closed here. A failure for one key, including a key whose
        // session is no longer in the map, is logged and the loop continues.
        if( !testSession.isHdMobile() && testSession.getLastContact() < compareTime )
        {
          this.instanceClose( HDUsersAndGroups.getUserID( testSession.getOwner() ), key );
        }
      }
      catch( Throwable er )
      {
        HDLogger.error( er );
      }
    }
  }
  
  /**
   * Like checkSessions but with a 120,000 ms limit, and HD-mobile sessions are included.
   */
  public void checkForInvalidatedSessions()
  {
    int[] keys = sessions.getAllKeys();
    long compareTime = System.currentTimeMillis() - 120000;
    for( int key : keys )
    {
      try
      {
        UserSession testSession = sessions.get( key );
        if( testSession.getLastContact() < compareTime )
        {
          this.instanceClose( HDUsersAndGroups.getUserID( testSession.getOwner() ), key );
        }
      }
      catch( Throwable er )
      {
        HDLogger.error( er );
      }
    }
  }
  
  /**
   * Marks the session closed, releases its locked request, and removes it from the map and from
   * the per-user chain of usrid. An unknown session ID changes nothing, and the result is true
   * either way.
   */
  public boolean instanceClose( int usrid, int hdsession )
  {
    UserSession session = sessions.get( hdsession );
    if( session != null )
    {
      session.setClosed();
      if( session.getLockedRequest() != null )
      {
        session.getLockedRequest().setLockSession( null );
      }
      sessions.remove( hdsession );
      
      removeSessionFromUser( hdsession, usrid );
    }
    return true;
  }
  
  public UserSession getUserSession( int hdsession )
  {
    return sessions.get( hdsession );
  }
  
  /**
   * Returns the field itself, so changes made through it act on this controller's sessions.
   */
  public TypespecificIntMap<UserSession> getCurrentConnectedSessions()
  {
    return sessions;
  }
  
  /**
   * in dieser Methode wird die letzte Verbindungszeit einer bestehenden Session aktualisiert,
   * existiert keine, wird sie neu angelegt<br>
   * 
   * @return UserSession die Session des aufgerufenen Users
   */
  public UserSession aktualisiereUserSession( int hdsession, int usrid, Connection con ) throws SQLException
  {
    // The lookup goes through the user's chain, so a known key owned by another user counts as a
    // new session. Example: key 5 held by user 3 and requested by user 8 closes user 3's session
    // and registers a new one for user 8 under key 5. Idle sessions are swept before the new one
    // is added.
    UserSession session = getSessionForUser( hdsession, usrid );
    if( session == null )
    {
      checkSessions();
      
      // eine Session mit derselben ID, aber einem anderen User wird geschlossen
      UserSession testSession = sessions.get( hdsession );
      if( testSession != null )
      {
        instanceClose( HDUsersAndGroups.getUserID( testSession.getOwner() ), hdsession );
      }
      
      sessions.put( hdsession, session = addSessionForUser( hdsession, usrid ) );
    }
    else
      session.setLastContact( System.currentTimeMillis() );
    return session;
  }
  
  /**
   * changes is either the TP_MULTIPLEIDS string or an int array of device IDs, and version is the
   * deviceChangeVersion value right after the change.
   */
  private class DeviceChange
  {
    private Object changes;
    private int version;
    
    private DeviceChange( Object changes, int version )
    {
      this.changes = changes;
      this.version = version;
    }
  }
  
  /**
   * Head of each user's singly linked session chain, followed through getNextSession. New sessions
   * are appended at the tail.
   */
  private Map<Integer, UserSession> firstSessionForUser = new HashMap<>();
  
  /**
   * Collects the user's sessions that are open and contacted within the last 10,000 ms. Stale ones
   * are skipped but left in the chain. Returns null, not an empty list, when none qualify.
   */
  public ArrayList<UserSession> getSessionsForUser( int userId )
  {
    long compareTime = System.currentTimeMillis() - 10000;
    ArrayList<UserSession> allMySessions = null;
    
    UserSession session = firstSessionForUser.get( userId );
    while( session != null )
    {
      if( session.getLastContact() > compareTime && !session.isClosed() )
      {
        if( allMySessions == null )
          allMySessions = new ArrayList<UserSession>();
        allMySessions.add( session );
        session = session.getNextSession();
      }
      else
      {
        // ERROR fall
        session = session.getNextSession();
        HDLogger.debug( "ERROR found invalid Session-Object" );
      }
    }
    return allMySessions;
  }
  
  /**
   * Follows the user's chain to the session with this key. Returns null if the user has no chain
   * or the key is not in it.
   */
  public UserSession getSessionForUser( int key, int userId )
  {
    UserSession session = firstSessionForUser.get( userId );
    
    while( session != null && session.getSessionID() != key )
    {
      session = session.getNextSession();
    }
    return session;
  }
  
  /**
   * Creates the session and appends it to the user's chain. count ends as the new session's
   * position, 1 for the first, and every tenth position is logged. The session is not added to the
   * sessions map here; aktualisiereUserSession does that.
   */
  public UserSession addSessionForUser( int key, int userId )
  {
    int count = 1;
    UserAccount account = HDUsersAndGroups.getUserAccount( userId );
    UserSession session = new UserSession( account, key );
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
      HDLogger.debug( count + ". SessionObject erzeugt. User " + userId + " " + count );
      
    return session;
  }
  
  /**
   * Removing the head promotes the next session, and when the chain becomes empty the user's
   * messages are removed through OpenOrderController. Removing from inside the chain also releases
   * that session's lock and unlinks it. A key not in the chain is only logged.
   */
  private void removeSessionFromUser( int key, int userId )
  {
    UserSession firstSession = firstSessionForUser.get( userId );
    if( firstSession == null )
    {
      OpenOrderController.removeMessagesForUserId( userId );
      return;
    }
    if( firstSession.getSessionID() == key )
    {
      firstSession = firstSession.getNextSession();
      firstSessionForUser.put( userId, firstSession );
      if( firstSession == null )
        OpenOrderController.removeMessagesForUserId( userId );
    }
    else
    {
      UserSession prev = firstSession;
      UserSession session = firstSession.getNextSession();
      while( session != null && session.getSessionID() != key )
      {
        prev = session;
        session = session.getNextSession();
      }
      if( session != null )
      {
        NichtAutorisierteAnfrage lockedRequest = session.getLockedRequest();
        if( lockedRequest != null && lockedRequest.getLockSession() == session )
          lockedRequest.setLockSession( null );
        session.setLockedRequest( null );
        prev.setNextSession( session.getNextSession() );
      }
      else
      {
        HDLogger.debug( "ERROR can not remove the Session-Object" );
      }
    }
  }
  
}
