/*
 * Runs the help desk's periodic database maintenance and guards it with a watchdog thread. The
 * constructor stores a run counter and a connection, then starts a low-priority thread whose run()
 * only waits until work() sets finish or ten minutes pass, and closes the connection if the work
 * has not ended by then. The maintenance itself runs only when work() is called: settings,
 * auto-finish, master check, resubmissions, protocol trimming, imports, serial tasks and cleanup,
 * in that fixed order. tStart sets both the watchdog deadline and the due-time window of the
 * queries. zeitpunkt and the lazily opened stRea/rsRea pair are shared by all realization entries
 * of one run.
 */
package srv.automatic;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.HelpDeskServerException;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import srv.ServerUtilities;
import srv.controller.ticket.Auftrag;
import srv.controller.ticket.timeline.TimelineJobExecuter;

/**
 * Diese Klasse beinhaltet alle regelmäßig durchzuführenden Aufgaben
 */
public class AutoProcess implements Runnable {

    /**
     * 24*60*60*1000 milliseconds; autoFinish multiplies it by reaktZeit_Standard to move the
     * cutoff date back by that many days.
     */
    static final long MILLIS_PER_DAY = 86_400_000;
    /**
     * 600000 ms added to tStart, so wiederVorlage and checkSerienAufgaben also pick up items that
     * fall due within ten minutes after this run started.
     */
    static final long TEN_MINUTES    = 10 * 60_000;

    /**
     * Read in wiederVorlage; the value is used only if checkKey maps it to a status above 99 and
     * below 300, otherwise status 100 is kept.
     */
    private static final ConfigValue<Integer> REMINDER_STATUS = new ConfigValue<>(HDConfigKeys.REMINDER_STATUS);
    private static final ConfigValue<Boolean> MAIL_WIEDERVORLAGE_RES = new ConfigValue<>(HDConfigKeys.MAIL_WIEDERVORLAGE_RES);
    /**
     * Iterated at the end of work() to log connected host counts for each configured database.
     */
    private static final ConfigValue<DatabaseConfigInfoList> DATABASE_CONFIG_INFO_LIST = new ConfigValue<>(HDConfigKeys.DB_CONFIGS);

    /**
     * Static, so all instances share it; work() sets it from the connected "HDS" host names, and a
     * non-zero value blocks the cleanup step.
     */
    private static int clientCount = 0;

    /**
     * Set just before the thread starts; the watchdog deadline and the due-time windows are
     * measured from it, not from the call to work().
     */
    private long tStart;
    private UserImporter usimp;
    private GeraeteImporter gerimp;
    /**
     * Set to true only as the last statement of work(), also after an exception, and polled by the
     * watchdog loop to end early.
     */
    private boolean finish = false;

    /**
     * Opened lazily by the first addRealisierung call and reused for every later entry of the same
     * run; closed in the finally block of work().
     */
    private ResultSet rsRea = null;
    private Statement stRea = null;
    private Thread autoProcess = null;

    /**
     * Selects the rare steps by modulo: counter 0 or 48 runs all of them, counter 6 runs imports
     * and cleanup but not auto-finish, counter 3 runs only the imports.
     */
    private int counter;
    /**
     * Taken once at the start of work(), so every realization entry written in one run carries the
     * same time.
     */
    private Timestamp zeitpunkt;
    private Connection con;

    /**
     * Erstellt den AutoRunner und startet den Thread
     *
     * @param counter
     *            Zaehler des automatischen Prozesses zum setzen verschiedener
     *            Intervalle
     * @param con
     *            Connection zur Datenbank
     */
    public AutoProcess( int counter, Connection con ) {
        this.counter = counter;
        this.con = con;
        // The thread runs this object's run(), which is only the watchdog; it does not call
        // work().
        autoProcess = new Thread( this, "AutoProcess" );
        // Failures to set priority or name are logged and ignored, so the thread is still started.
        try {
            autoProcess.setPriority( Thread.MIN_PRIORITY );
        } catch( Exception e ) {
            ServerUtilities.systemOut( "AutoProcess", e, "Couldt not set the priority of this thread" );
            HDLogger.error( new HelpDeskServerException( e, 7021 ) );
        }
        try {
            autoProcess.setName( "AutoProcess" );
        } catch( Exception e ) {
            ServerUtilities.systemOut( "AutoProcess", e, "Couldt not set the name of this thread" );
            HDLogger.error( new HelpDeskServerException( e, 7021 ) );
        }
        // Recorded before start(), so the ten-minute limit counts from construction.
        tStart = System.currentTimeMillis();
        autoProcess.start();
    }

    @Override
    public void run() {
        // maximale Laufzeit in Minuten
        int maxProcessTime = 10;
        // Checks every 4 seconds; with maxProcessTime 10 the loop ends at the first check after
        // tStart + 600000 ms, or up to 4 seconds after finish becomes true.
        do {
            try {
                // An interruption is only logged; the loop keeps waiting.
                Thread.sleep( 4000 );
            } catch( Throwable er ) {
                HDLogger.error( new HelpDeskServerException( er, 7021 ) );
            }
        } while( !finish && (tStart + 60000 * maxProcessTime > System.currentTimeMillis()) );
        // Closing the shared connection makes later JDBC calls in work() throw SQLException, which
        // work() catches and logs.
        if( !finish ) {
            try {
                con.close();
            } catch( Throwable e ) {
                // nothing to do
            }
            HDLogger.error( new HelpDeskServerException( "Autoprocess: AutoProcess nach 10 min nicht beendet!",
                                                         7022 ) );
        }
    }

    /**
     * Führt die automatischen Konsolidierungsprozesse durch
     */
    public void work() {
        // Set before any step, because autoFinish writes entries with this timestamp.
        zeitpunkt = ServerUtilities.time();
        Statement st = null;
        try {
            // This statement serves the master check and the TRUNCATE of step 8.
            st = con.createStatement( ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE );

            // 1 Settings
            clientCount = ServerUtilities.getJJServer().getConnectedHostNames( "HDS" )
                                         .size();
            // Must run before autoFinish, which returns at once unless the reaktZeit_Standard read
            // here is at least 1; clientCount is read first for the cleanup condition of step 8.
            checkSettings( con );
            // A 300 ms pause follows each step.
            wait300();

            // 2 nur jeden 48. Durchlauf: Autoendbearbeitung
            if( (counter % 48) == 0 ) {
                // Only when counter is a multiple of 48.
                autoFinish( con );
                wait300();
            }

            // 3 Teste ob aktuelle Connection noch der Master ist
            st.executeUpdate( (String) ServerUtilities.getJJServer().getCommand( "CheckMaster" ) );
            // The master check's command text comes from the server object, not from this class.
            wait300();

            // 4 Erinnerungen
            wiederVorlage( con );
            wait300();

            // 5 Top 1000 Proto
            top1000Proto( con );
            wait300();

            // 6 Selten Importe
            if( (counter % 3) == 0 ) {
                // UserImporter errors are not caught here, so they skip all remaining steps via
                // the outer catch; GeraeteImporter errors are logged and the run continues.
                usimp = new UserImporter();
                usimp.work();
                usimp = null;

                try {
                    gerimp = new GeraeteImporter();
                    gerimp.work();
                } catch( Throwable e ) {
                    HDLogger.error( new HelpDeskServerException( e, 7022 ) );
                }
                gerimp = null;
            }
            wait300();

            // 7 Serienaufgaben beim User
            checkSerienAufgaben( con );
            wait300();

            // 8 AufräumArbeiten
            if( (counter % 6) == 0 && clientCount == 0 ) {
                // Only every sixth run and only while no HDS host is connected; the search result
                // table is emptied, then link counts are repaired.
                st.execute( "TRUNCATE TABLE tblSearchresult" );
                wait300();
                checkLinkCount( con );
            }
            // Prints counter + 1, so counter 0 is logged as run 1.
            ServerUtilities.systemOut( (counter + 1) + ". Autoprocess", null, null );

            HDLogger.info( "Client Sessions " + ServerUtilities.getJJServer().getConnectedClientCount()
                           + " Client-Anzahl: " + clientCount + " Laufzeit "
                           + (System.currentTimeMillis() - tStart) + " ms" );
            DatabaseConfigInfoList databaseConfigInfoList =
                                                          ( DatabaseConfigInfoList ) DATABASE_CONFIG_INFO_LIST.get();
            // "SMS" is logged under its own label only when isSMSavailable; otherwise it fails the
            // first test and is logged as an external database, and "HDS" is never logged here.
            for( DatabaseConfigInfo dbInfo : databaseConfigInfoList ) {
                if( ServerUtilities.isSMSavailable && "SMS".equals( dbInfo.getDbName() ) ) {
                    HDLogger.info( "SMS DB Sessions: " + ServerUtilities.getJJServer()
                                                                        .getConnectedHostNames( "SMS" ).size() );
                } else if( !"HDS".equals( dbInfo.getDbName() ) ) {
                    // external DB
                    HDLogger.info( dbInfo.getDbName() + " DB Sessions: " + ServerUtilities.getJJServer()
                                                                                          .getConnectedHostNames( dbInfo.getDbName() )
                                                                                          .size() );
                }
            }

        } catch( Exception e ) {
            // Any exception ends the remaining steps; cleanup and setting finish still follow.
            ServerUtilities.systemOut( "AutoProcess abgebrochen", e, "Exception in AutoProcess - Methode" );
            HDLogger.error( new HelpDeskServerException( e, 7022 ) );
        } finally {
            try {
                // st is null if createStatement failed; the resulting exception is swallowed by
                // the Throwable catch.
                st.close();
            } catch( Throwable e ) {
                // nothing to do
            }
            // stRea exists only if autoFinish wrote at least one realization entry in this
            // instance.
            if( stRea != null ) {
                try {
                    rsRea.close();
                } catch( Throwable e ) {
                    // nothing to do
                }
                try {
                    stRea.close();
                } catch( Throwable e ) {
                    // nothing to do
                }
            }
        }
        // Lets the watchdog thread end at its next 4-second check.
        finish = true;
    }

    /**
     * Sleeps 300 ms; an interruption is logged and the caller continues with the next step.
     */
    private void wait300() {
        try {
            Thread.sleep( 300 );
        } catch( InterruptedException e ) {
            ServerUtilities.systemOut( "AutoProcess - wait300", e,
                                       "Sleep in AutoProcess durch anderen Thread unterbrochen." );
        }
    }

    /**
     * Selects every serial task whose AktionNext lies before tStart plus ten minutes, together
     * with its user's deleted flag, builds one SerialTaskExecuter per row and starts it. SQL
     * errors are logged, not thrown, so work() proceeds to the next step.
     */
    private void checkSerienAufgaben( Connection con ) {
        PreparedStatement pstQuery = null;
        ResultSet rs = null;
        // alle bis 10 Minuten nach dem Start faelligen Serienaufgaben
        Timestamp time = new Timestamp( tStart + TEN_MINUTES );
        try {
            pstQuery = con.prepareStatement( "SELECT "
                                             + "tblSerienaufgaben.*, tblUser.geloescht "
                                             + "FROM tblSerienaufgaben, tblUser "
                                             + "Where AktionNext < ? AND "
                                             + "tblUser.UsrID = tblSerienaufgaben.UsrID" );
            pstQuery.setTimestamp( 1, time );
            rs = pstQuery.executeQuery();
            while( rs.next() ) {
                SerialTaskExecuter executer =
                                            new SerialTaskExecuter( rs.getInt( "SerID" ),
                                                                    rs.getInt( "Typ" ),
                                                                    rs.getInt( "DayOption" ),
                                                                    rs.getInt( "TypOption" ),
                                                                    rs.getTimestamp( "AktionNext" ),
                                                                    rs.getTimestamp( "AktionEnd" ),
                                                                    rs.getInt( "KlaID" ),
                                                                    rs.getInt( "ItiID" ),
                                                                    rs.getInt( "ishtml" ),
                                                                    rs.getString( "Auftrag" ),
                                                                    rs.getString( "Betreff" ),
                                                                    rs.getString( "Kategorie" ),
                                                                    rs.getString( "spezFeld" ),
                                                                    rs.getString( "BunFeld1" ),
                                                                    rs.getString( "BunFeld2" ),
                                                                    rs.getString( "BunFeld3" ),
                                                                    rs.getString( "BunFeld4" ) );
                // For a deleted user (geloescht not 0) the executer keeps no owner ID.
                if( rs.getInt( "geloescht" ) == 0 ) {
                    // only set the owner if the user is not deleted
                    executer.setTicketOwnerID( rs.getInt( "UsrID" ) );
                }
                int resID = rs.getInt( "ResID" );
                // Resource is checked only when positive; checkKey returning -1 means it is not
                // set. Priority is always checked and set only when the result is above -1.
                if( resID > 0 ) {
                    resID = ServerUtilities.getOpenOrderController().checkKey( resID, Auftrag.Field.RESOURCE );
                    if( resID != -1 ) {
                        executer.setResourceID( resID );
                    }
                }
                int priID = ServerUtilities.getOpenOrderController().checkKey( rs.getInt( "PriID" ),
                                                                               Auftrag.Field.PRIORITAET );
                if( priID > -1 ) {
                    executer.setPriorityID( priID );
                }

                // getObject keeps SQL NULL as null instead of 0, so a missing interval leaves the
                // executer's default untouched.
                Number interval = (Number) rs.getObject( "TimeInterval" );
                if( interval != null ) {
                    executer.setInterval( interval.intValue() );
                }
                executer.startExecution();
            }
        } catch( SQLException sqlex ) {
            ServerUtilities.systemOut( "Serienaufgaben", sqlex, "Fehler bei Ausfuehrung!" );
        } finally {
            try {
                // rs or pstQuery may be null after an early failure; the exception from close is
                // swallowed.
                rs.close();
            } catch( Throwable e ) {
                // nothing to do
            }
            try {
                pstQuery.close();
            } catch( Throwable e ) {
                // nothing to do
            }
        }
    }

    /**
     * Prüft ob die gespeicherte Linkanzahl bei den Aufträgen mit den tatsächlichen Links übereinstimmt
     *
     * @param con Connection zur Datenbank
     */
    private void checkLinkCount( Connection con ) {
        ResultSet rs = null;
        Statement st = null;
        PreparedStatement pst = null;

        try {
            // The statements run in order: delete slave links of tickets whose type has masterTyp
            // not 0, delete links whose master has masterTyp 0, zero ItiCount for tickets in no
            // link, set 1 for slaves, then correct masters to their counted incidents.
            pst = con.prepareStatement( "Update tblAuftraege Set ItiCount = ? Where AufID = ?" );
            st = con.createStatement();

            // remove old incident links
            st.execute( "Delete From tblItilLinks Where SlaveAufID In (Select tblAuftraege.AufID From tblAuftraege, tblItil Where tblAuftraege.ItiId = tblItil.ItiId AND tblItil.masterTyp <> 0)" );
            // remove links to removed masterAuftraege
            st.execute( "Delete From tblItilLinks Where MasterAufID In (Select tblAuftraege.AufID From tblAuftraege, tblItil Where tblAuftraege.ItiId = tblItil.ItiId AND tblItil.masterTyp = 0)" );
            // repair incident links to masters
            st.execute( "Update tblAuftraege Set ItiCount = 0 Where ItiCount <> 0 AND AufID Not In (Select tblBuendel.BunID From tblBuendel, tblItilLinks Where tblBuendel.BunID = tblItilLinks.MasterAufID OR tblBuendel.BunID = tblItilLinks.SlaveAufID)" );
            // Runs after the reset to 0, so every ticket still linked as a slave ends with
            // ItiCount 1.
            st.execute( "Update tblAuftraege Set ItiCount = 1 Where ItiCount <> 1 AND AufID In (Select tblBuendel.BunID From tblBuendel, tblItilLinks Where tblBuendel.BunID = tblItilLinks.SlaveAufID)" );
            // Set after the updates, so the 3-second timeout applies only to the following query.
            st.setQueryTimeout( 3 );
            rs = st.executeQuery( "Select tblAuftraege.AufID, qryItilMasters.IncidentCount From tblAuftraege, qryItilMasters Where tblAuftraege.AufID = qryItilMasters.MasterAufID AND tblAuftraege.ItiCount <> qryItilMasters.IncidentCount" );
            // Each master whose stored ItiCount differs from IncidentCount is updated by its own
            // statement, e.g. a master with 3 incidents but ItiCount 2 gets 3.
            while( rs.next() ) {
                pst.setInt( 1, rs.getInt( "IncidentCount" ) );
                pst.setInt( 2, rs.getInt( "AufID" ) );
                pst.execute();
            }
        } catch( Exception sqlex ) {
            // Any exception is logged only; statements already executed remain.
            ServerUtilities.systemOut( "Read Optionen", sqlex, "Funktionen nicht verfuegbar!" );
        } finally {
            try {
                rs.close();
            } catch( Throwable e ) {
                // nothing to do
            }
            try {
                st.close();
            } catch( Throwable e ) {
                // nothing to do
            }
            try {
                pst.close();
            } catch( Throwable e ) {
                // nothing to do
            }
        }
    }

    /**
     * Copies defaults from the first tblOptionen row and from the tblSettings row with SetID 13
     * into static ServerUtilities fields. If a row is missing, rs.next() returns false and getInt
     * throws, which is caught and logged; fields not yet assigned keep their earlier values.
     */
    private void checkSettings( Connection con ) throws SQLException {
        Statement st = null;
        ResultSet rs = null;
        try {
            st = con.createStatement();
            rs = st.executeQuery( "SELECT reaktZeit, PriID, ItiID, PrioSelection, GebID FROM tblOptionen" );
            rs.next();
            ServerUtilities.priID_Standard = rs.getInt( "PriID" );
            ServerUtilities.sla_Einstellung = rs.getInt( "PrioSelection" );
            ServerUtilities.reaktZeit_Standard = rs.getInt( "reaktZeit" );
            ServerUtilities.gebID_Standard = rs.getInt( "GebID" );
            // The location field's default follows the same GebID just read.
            HDUsersAndGroups.FIELD_LOCATION_ID.setDefaultValue( ServerUtilities.gebID_Standard );
            ServerUtilities.itiID_Standard = rs.getInt( "ItiID" );
            try {
                rs.close();
            } catch( Throwable e ) {
                // nothing to do
            }

            // The same statement is reused, so the first result set is closed beforehand.
            rs = st.executeQuery( "SELECT Selektion FROM tblSettings WHERE tblSettings.SetID = 13" );
            rs.next();
            ServerUtilities.spezFeld_Def = rs.getInt( "Selektion" );
        } catch( SQLException sqlex ) {
            ServerUtilities.systemOut( "Read Optionen", sqlex, "Einstellungen nicht verfuegbar!" );
        } finally {
            try {
                rs.close();
            } catch( Throwable e ) {
                // nothing to do
            }
            try {
                st.close();
            } catch( Throwable e ) {
                // nothing to do
            }
        }
    }

    /**
     * Finishes tickets in bundles with status 293 whose BearbeitungsDatum lies before today minus
     * reaktZeit_Standard days. With 14 days, the cutoff is the date 14 days ago, written as
     * yyyy-MM-dd in a JDBC date escape. No catch here: an SQLException goes to work() and skips
     * its remaining steps.
     */
    private void autoFinish( Connection con ) throws SQLException {
        if( ServerUtilities.reaktZeit_Standard < 1 ) {
            return;
        }
        // Berechnen des Datums
        Date zeitEnde = new Date( System.currentTimeMillis()
                                  - (MILLIS_PER_DAY * ServerUtilities.reaktZeit_Standard) );
        DateFormat df = new SimpleDateFormat( "yyyy-MM-dd" );

        int aufid = 0;
        int bid = -1;
        PreparedStatement prBuendel = null;
        ResultSet rs = null;
        Statement st = null;

        try {
        st = con.createStatement();
        // Sorting by BunID keeps rows of one bundle together, which the bundle change test below
        // relies on.
        rs = st.executeQuery( "SELECT tblAuftraege.AufID, tblAuftraege.BunID "
                              + "FROM tblBuendel, tblAuftraege "
                              + "WHERE tblAuftraege.BunID = tblBuendel.BunID "
                              + "AND tblBuendel.Status = 293"
                              + " AND tblBuendel.BearbeitungsDatum < {d '" + df.format( zeitEnde )
                              + "'} ORDER BY tblAuftraege.BunID" );
        while( rs.next() ) {
            aufid = rs.getInt( "AufID" );
            // Prepared on the first row only; the current-time function is chosen by HD_db_Typ:
            // SYSDATE for 3, CURRENT_TIMESTAMP() for 4, GETDATE() otherwise.
            if( prBuendel == null ) {
                if( ServerUtilities.HD_db_Typ == 3 ) {
                    prBuendel = con.prepareStatement( "UPDATE tblBuendel SET Status = 300"
                                                      + ", BearbeitungsDatum = SYSDATE WHERE tblBuendel.BunID = ?" );
                } else if( ServerUtilities.HD_db_Typ == 4 ) {
                    prBuendel = con.prepareStatement( "UPDATE tblBuendel SET Status = 300"
                                                      + ", BearbeitungsDatum = CURRENT_TIMESTAMP() WHERE tblBuendel.BunID = ?" );
                } else {
                    prBuendel = con.prepareStatement( "UPDATE tblBuendel SET Status = 300"
                                                      + ", BearbeitungsDatum = GETDATE() WHERE tblBuendel.BunID = ?" );
                }
            }
            // Bound to the row's AufID and executed once per row.
            prBuendel.setInt( 1, aufid );
            prBuendel.executeUpdate();
            // Each finished row gets a realization entry with action 2 and a fixed description.
            addRealisierung( con, aufid, 2,
                             "", "Automatische Status-Beendigung" );

            // setBundelStatus runs once per distinct BunID: rows (AufID 5, BunID 10), (6, 10), (7,
            // 11) give calls for 10 and 11 only.
            if( bid != rs.getInt( "BunID" ) ) {
                bid = rs.getInt( "BunID" );
                ServerUtilities.getOpenOrderController().setBundelStatus( con, bid,
                                                                          300,
                                                                          0, 4,
                                                                          -1, null );
            }
        }
        } finally {
        try {
            rs.close();
        } catch( Throwable e ) {
            // nothing to do
        }
        try {
            st.close();
        } catch( Throwable e ) {
            // nothing to do
        }
        if( prBuendel != null ) {
            try {
                prBuendel.close();
            } catch( Throwable e ) {
                // nothing to do
            }
        }
        }
    }

    /**
     * The query with WHERE 1=0 returns no rows but an updatable result set with the
     * tblRealisierung columns, which is passed to ServerUtilities.addRealisierung. id is passed
     * twice, with time zeitpunkt and the fixed name "HelpDesk".
     */
    private void addRealisierung(
                                  Connection con,
                                  int id,
                                  int action,
                                  String reaText,
                                  String decription )
                                                            throws SQLException {
        if( stRea == null ) {
            stRea =
                  con.createStatement( ResultSet.TYPE_SCROLL_SENSITIVE,
                                       ResultSet.CONCUR_UPDATABLE );
            rsRea = stRea.executeQuery( "SELECT * FROM tblRealisierung WHERE 1=0" );
        }
        ServerUtilities.addRealisierung( null, rsRea, id, id, action, zeitpunkt,
                                         ServerUtilities.NULL_AS_USER_ID, "HelpDesk", null, null, null, null, 0,
                                         reaText, 0, decription );
    }

    /**
     * Kürzt die Protokolltabelle bei mehr als 1000 Einträgen
     *
     * @param con Connection zur Datenbank
     */
    private void top1000Proto( Connection con ) throws SQLException {
        // Keeps the newest protocol rows: with max(ProID) 5000, minProID is 4000 and rows with
        // ProID below 4000 are deleted, leaving at most 1001. An empty table yields 0, so minProID
        // is -1000.
        ResultSet rs = null;
        Statement st = null;
        // determine the 1000th from last entry in the protocol table - not an atomic call
        int minProID = 0;
        try {
            st = con.createStatement( ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
            rs = st.executeQuery( "SELECT max(ProID) FROM tblProtokoll" );
            rs.next();
            minProID = rs.getInt( 1 ) - 1000;

            st.execute( "DELETE FROM tblProtokoll WHERE ProID < " + minProID );
        } catch( SQLException e ) {
            // Rethrows with minProID in the message and the original state, code and exception
            // chained; work() then skips its remaining steps.
            SQLException sqle = new SQLException(
                                                  "Client-Protokollkürzung abgebrochen, Query: top1000ProtoUpdate "
                                                          + minProID,
                                                  e.getSQLState(), e.getErrorCode() );
            sqle.setNextException( e );
            throw sqle;
        } finally {
            try {
                rs.close();
            } catch( Throwable e ) {
                // nothing to do
            }
            try {
                st.close();
            } catch( Throwable e ) {
                // nothing to do
            }
        }
    }

    /**
     * Queues one ResubmissionExecuter per bundle with status 150, a non-zero Master flag and a
     * WiedervorlageDatum before tStart plus ten minutes. Each carries the target status chosen
     * below. Query errors propagate to work().
     */
    private void wiederVorlage( Connection con ) throws SQLException {
        String queryExecution =
                              "SELECT tblBuendel.BunID, tblBuendel.WiedervorlageDatum "
                                      + "FROM tblBuendel INNER JOIN tblAuftraege ON tblBuendel.BunID = tblAuftraege.AufID "
                                      + "WHERE tblBuendel.Status = 150"
                                      + " AND tblAuftraege.Master <> 0"
                                      + " AND WiedervorlageDatum < ?";

        PreparedStatement pst = null;
        ResultSet rs = null;

        int widervorlageStatus = 100;
        try {
            // Any failure reading or checking the configured status is logged and leaves the
            // default of 100.
            int state = ( Integer ) REMINDER_STATUS.get();
            state = ServerUtilities.getOpenOrderController().checkKey( state, Auftrag.Field.STATUS );
            if( state > 99 && state < 300 ) {
                widervorlageStatus = state;
            }
        } catch( Throwable er ) {
            HDLogger.error( er );
        }

        try {
        pst = con.prepareStatement( queryExecution );

        // alle bis 10 Minuten nach dem Start faelligen Wiedervorlagen
        pst.setTimestamp( 1, new Timestamp( tStart + TEN_MINUTES ) );
        rs = pst.executeQuery();
        while( rs.next() ) {
            ResubmissionExecuter executer = new ResubmissionExecuter( rs.getInt( "BunID" ),
                                                                      rs.getTimestamp( "WiedervorlageDatum" ),
                                                                      widervorlageStatus );
            // Jobs go to the shared TimelineJobExecuter instance rather than running here.
            TimelineJobExecuter.getInstance().addJob( executer );
        }
        } finally {
        try {
            rs.close();
        } catch( Throwable e ) {
            // nothing to do
        }
        try {
            pst.close();
        } catch( Throwable e ) {
            // nothing to do
        }
        }
    }

    /**
     * Liefert die Anzahl der angemeldeten Clients
     *
     * @return Anzahl der angemeldeten Clients
     */
    public static int getClientCount() {
        // Returns the count stored by the most recent work() call of any instance; 0 before the
        // first one.
        return clientCount;
    }
}
