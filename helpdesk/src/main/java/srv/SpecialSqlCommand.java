/*
 * Runs named helpdesk commands through a JDBC-style JavaCommand interface: callers set int or
 * named parameters, then call executeQuery, executeUpdate or execute, and the command name or
 * search flag picks the path. Search commands first run a Searcher that stores hits under a search
 * ID, then query those stored hits with that ID bound as the first parameter, optionally building
 * a grouped tree query from a two-digit type. A static LockController caps how many searches run
 * at once and makes extra ones wait. A static map of Searchers by ID lets a new search or a cancel
 * command stop an older one with the same ID. Other commands substitute %NAME% placeholders into
 * the SQL text or run fixed status updates, and close releases the statements, the search slot and
 * finished searchers.
 */
package srv;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.Searcher;
import com.inet.helpdesk.core.data.TicketDataChangeListener;
import com.inet.helpdesk.search.SearcherImpl;
import com.inet.helpdesk.shared.model.Status;
import com.inet.helpdesk.shared.util.TypespecificIntMap;
import com.inet.id.GUID;
import com.inet.jj.srv.JavaCommand;
import com.inet.search.SearchResult;
import com.inet.search.command.SearchID;
import com.inet.usersandgroups.api.user.UserManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import srv.controller.ticket.Auftrag;
import srv.controller.ticket.AuftragsReferenz;

// this class executes special queries and searches that need extra logic beyond plain SQL

public class SpecialSqlCommand extends JavaCommand
{
    /**
     * Plain statement for the non-search paths; kept as a field so close can release it after the
     * caller has read the result set.
     */
    private Statement st = null;

    /**
     * Prepared statement for search queries and status updates; it is reassigned as the code moves
     * on, and close releases the last one.
     */
    private PreparedStatement pst = null;

    private Connection con;

    /**
     * Result set type; -1 means the driver's default statement is created and rsConc is then
     * ignored.
     */
    private int rsTyp;

    private int rsConc;

    /**
     * Zero means no row limit is applied, except in the UserFilter path, which sets its own limit.
     */
    private int maxRows = 0;

    private String sqlQuery;

    private String name;

    private boolean isSearchCmd;

    /**
     * Parallel to parValue: the name at index i (upper-cased by setObject) owns the value at index
     * i. Both lists stay null when the command was built with int parameters.
     */
    private ArrayList<String>    parName = null;

    private ArrayList<Object>    parValue;

    /**
     * Only allocated when the constructor gets a positive int parameter count; setInt indexes it
     * from 1.
     */
    private int[] intParams = null;

    /**
     * Holds the last setString value whatever its index; only SetBuendelStatus uses it, passing it
     * on to setBundelStatus.
     */
    private String param;

    /**
     * Set by LockController just before notify, so after the timed wait the code can tell a
     * wake-up from a timeout or a spurious return.
     */
    private boolean notifiedByController;

    /**
     * Milliseconds a search waits for a free slot before giving up with an SQLException.
     */
    private static final int CLIENT_TIMEOUT = 25000;

    //Sort by Resource, Priority, Class, Subject, Building, UserGroup, Itil, User
    private static String sortOrderOra[] = {"NVL(tblRessourcen.ResBezeichnung,' ')", "tblPrioritaeten.PriID DESC", "NVL(tblKlasse.KlassenName,' ')", "NVL(tblAuftraege.Betreff,' ')", "NVL(tblGebaeude.GebBezeichnung,' ')",
        "NVL(tblBenutzerGruppe.GroupName,' ')", "tblItil.masterTyp, NVL(tblItil.ItilBezeichnung,' ')", ""};
    //Sort by Resource, Priority, Class, Subject, Building, UserGroup, Itil, User
    private static String sortOrderMS[] = {"tblRessourcen.ResBezeichnung", "tblPrioritaeten.PriID DESC", "tblKlasse.KlassenName", "ISNULL(tblAuftraege.Betreff, '')", "tblGebaeude.GebBezeichnung",
        "tblBenutzerGruppe.GroupName", "tblItil.masterTyp, tblItil.ItilBezeichnung", ""};

    //Sort by Resource, Priority, Class, Subject, Building, UserGroup, Itil, User
    private static String sortOrderMysql[] = {"tblRessourcen.ResBezeichnung", "tblPrioritaeten.PriID DESC", "tblKlasse.KlassenName", "COALESCE(tblAuftraege.Betreff, '')", "tblGebaeude.GebBezeichnung",
        "tblBenutzerGruppe.GroupName", "tblItil.masterTyp, tblItil.ItilBezeichnung", ""};

    /**
     * Display columns for the tree query, indexed by type digit minus one; buildTreeQuery rewrites
     * entries 3 and 7 once, so these arrays are shared mutable state.
     */
    private static String colNamesBez[] = {"tblRessourcen.ResBezeichnung", "tblPrioritaeten.PriBezeichnung", "tblKlasse.KlassenName", "tblAuftraege.Betreff", "tblGebaeude.GebBezeichnung",
        "tblBenutzerGruppe.GroupName", "tblItil.ItilBezeichnung", ""};

    // Resource, Priority, Class, Subject, Building, UserGroup, Itil, User
    // Microsoft SQL, Oracle, MySql Uses same Order/Select Sub String.
    private static final String SORT_ORDER_ID[] = {", tblRessourcen.ResID", "", ", tblKlasse.KlaID", "", ", tblGebaeude.GebID", ", tblBenutzerGruppe.BgrID", ", tblItil.ItiID", ""};

    // Resource, Priority, Class, Subject, Building, UserGroup, Itil, User
    private static final String COL_NAMES_ID[] = {"tblRessourcen.ResID", "tblPrioritaeten.PriID", "tblKlasse.KlaID", "0", "tblGebaeude.GebID", "tblBenutzerGruppe.BgrID", "tblItil.ItiID", "0"};

    /**
     * GROUP BY companions of the display columns; the Itil entry adds masterTyp because MITTE_ITIL
     * selects that column too.
     */
    private static final String COL_NAMES_ID_GROUP[] = {", tblRessourcen.ResID", ", tblPrioritaeten.PriID", ", tblKlasse.KlaID", "", ", tblGebaeude.GebID", ", tblBenutzerGruppe.BgrID", ", tblItil.masterTyp, tblItil.ItiID", ""};

    /**
     * DISTINCT plus GROUP BY yields one row per pair of primary and secondary group values.
     */
    private static final String PREFIX = "SELECT DISTINCT ";

    private static final String PRIM_BEZEICHNUNG = " as p, ";

    private static final String SEQU_BEZEICHNUNG = " as s, ";

    private static final String PRIM_ID = " as pID, ";

    /**
     * Used when either grouping is Itil, so masterTyp is returned with the count.
     */
    private static final String MITTE_ITIL = " as sID, count(*) as anzahl, tblItil.masterTyp FROM tblBuendel, tblSearchresult";

    private static final String MITTE_OHNE_ITIL = " as sID, count(*) as anzahl FROM tblBuendel, tblSearchresult";

    /**
     * Restricts rows to bundles stored for the search ID bound as parameter 1, and to tickets
     * whose Master is not zero.
     */
    private static final String START_WHERE = " WHERE tblSearchresult.SearchID = ? AND tblBuendel.BunID = tblSearchresult.BunID AND  tblBuendel.BunID = tblAuftraege.BunID AND tblAuftraege.Master <> 0";

    /**
     * Slots of intParams for SetBuendelStatus; executeUpdate reads the array with literal indexes
     * that match these positions.
     */
    private static final int SET_STATUS_PROCESS_FLAG_POSITION = 0;
    private static final int SET_STATUS_STATUS_POSITION = 1;
    private static final int SET_STATUS_BUNID_POSITION = 2;
    private static final int SET_STATUS_MAILING_FLAG_POSITION = 3;
    private static final int SET_STATUS_PROCESSOR_USRID_POSITION = 4;

    /**
     * Shared by every instance and keyed by search ID, so a later command can cancel a searcher
     * started by another one.
     */
    private static TypespecificIntMap<Searcher> searches = new TypespecificIntMap<>();

    /**
     * One controller for all instances; it counts running and waiting searches together in one
     * list.
     */
    private static LockController controller = new LockController();

    private final boolean pseudoUsername;

    public SpecialSqlCommand(Connection con, String commandName, String query, int rsType, int rsConcur, boolean isSearch, int intParamCount, boolean pseudoUsername)
    {
        this.pseudoUsername = pseudoUsername;
        this.con = con;
        rsTyp = rsType;
        rsConc = rsConcur;
        this.name = commandName;
        sqlQuery = query;

        isSearchCmd = isSearch;

        // A command uses either positional int parameters or named object parameters, never both;
        // the other storage stays null, so calling the wrong setter fails.
        if (intParamCount > 0) {
            intParams = new int[intParamCount];
        }
        else {
            parName = new ArrayList<>();
            parValue = new ArrayList<>();
        }
    }

    public SpecialSqlCommand(Connection con, String commandName, String query, boolean isSearch, int intParamCount)
    {
        // The value -1 selects the driver's default statement type.
        this(con, commandName, query, -1, 0, isSearch, intParamCount, false);
    }

    public SpecialSqlCommand(Connection con, String commandName, String query, boolean isSearch, int intParamCount, boolean pseudoUsername)
    {
        this(con, commandName, query, -1, 0, isSearch, intParamCount, pseudoUsername);
    }

    @Override
    public void setInt(int intIndex, int x)
    {
        // Indexes start at 1 as in JDBC, so index 1 fills slot 0.
        intParams[intIndex-1] = x;
    }

    @Override
    public void setString(int objectIndex, String value) throws SQLException
    {
        param=value;
    }

    @Override
    public void setObject(String paramName, Object value)  throws SQLException {
        // Extract and save the parameter NR
        int searchInt;
        // Names are upper-cased on entry, so getQuery and the search lookups match them
        // case-insensitively; setting a name twice overwrites its value.
        if ((searchInt=parName.indexOf(paramName.toUpperCase())) > -1)
        {
            parValue.set(searchInt,value);
        }
        else
        {
            parName.add(paramName.toUpperCase());
            parValue.add(value);
        }
    }

    @Override
    public void setMaxRows(int maxRs)
    {
        maxRows = maxRs;
    }

    @Override
    public ResultSet executeQuery() throws SQLException {
        ResultSet rs = null;

        long start = System.currentTimeMillis();

        if(isSearchCmd)
        {
            try {
                // Holding this instance's monitor from mustLock through wait means searchEnded
                // cannot notify it before it is waiting, since notify needs the same monitor.
                synchronized (this) {
                    // mustLock always adds this command to the list, so the finally block below
                    // must remove it whether the search runs, times out or fails.
                    if (controller.mustLock(this)) {
                        try {
                            HDLogger.warn("Searcher busy, max concurrent searchers: " + LockController.MAX_THREADS + ", search requests active: " + controller.locks.size() + " (increase max memory for server to allow more concurrent search requests) ");
                            // Waits at most CLIENT_TIMEOUT ms; wait releases the monitor so the
                            // controller can wake this request.
                            this.wait(CLIENT_TIMEOUT);
                            if(!notifiedByController)
                            {
                                HDLogger.warn("Searcher request interrupted, server is busy");
                                throw new SQLException("Searcher is busy, please try again later.");
                            }
                        } catch(InterruptedException ex)
                        {
                            throw new SQLException(ex);
                        }
                    }
                }
                // The returned ID, not the one parsed from PARAM1, is the key of the stored hits
                // and is bound as parameter 1 below.
                int searchID=performSearchAndStoreResult();

                // For this command the stored text is a marker; the TYP parameter picks the
                // groupings and the built SQL overwrites sqlQuery, so later calls on the same
                // instance reuse it.
                if(sqlQuery.equals("MetaTreeSearch"))
                {
                    sqlQuery = buildTreeQuery(((Integer)parValue.get(parName.indexOf("TYP"))).intValue());
                }
                if (rsTyp != -1)
                {
                    pst = con.prepareStatement(sqlQuery, rsTyp, rsConc);
                }
                else {
                    pst = con.prepareStatement(sqlQuery);
                }
                pst.setQueryTimeout(getQueryTimeout());
                if(maxRows>0) {
                    pst.setMaxRows(maxRows);
                }
                // Every search query must have the search ID as its first placeholder, as
                // START_WHERE does.
                pst.setInt(1, searchID);
                try
                {
                    rs = pst.executeQuery();
                }
                catch(SQLException sqex)
                {
                    HDLogger.warn(sqex);
                    throw sqex;
                }
            } finally
            {
                // Frees the slot and may wake the next waiting search; close also calls
                // searchEnded.
                controller.searchEnded(this);
            }
        }
        else
        {
            try
            {
                if (rsTyp != -1)
                {
                    st = con.createStatement(rsTyp, rsConc);
                }
                else
                {
                    st = con.createStatement();
                }
                st.setQueryTimeout(getQueryTimeout());
                // get User programmatically
                if (name.equals("UserFilter"))
                {
                    // The sign picks the query and the absolute value is the row limit: 5 returns
                    // the top five users by UsrID descending, -5 five users from the second query,
                    // and 0 gives no limit under JDBC.
                    int searchCount=intParams[0];
                    boolean isLastSearch = true;
                    if(searchCount<0) {
                        isLastSearch=false;
                        searchCount *= -1;
                    }
                    if(isLastSearch)
                    {
                        sqlQuery = "SELECT UsrID FROM tblUser "+
                        "WHERE geloescht = 0 "+
                        "AND UsrID > 1 "+
                        "ORDER BY UsrID DESC";
                    }
                    else
                    {
                        // Ranking by the lowest ticket ID puts users with no tickets (value 0)
                        // first, then those whose first ticket is oldest, after removing users
                        // with a ticket in status -1 to 299 or in an active resource.
                        sqlQuery ="SELECT UsrID "+
                        "FROM("+
                        "(SELECT tblUser.UsrID, 0 AS Expr FROM tblUser "+ // Set new Users to start with 0
                        "WHERE tblUser.geloescht = 0 "+
                        "AND tblUser.UsrID NOT IN (SELECT UsrID FROM tblAuftraege))"+ // But only the ones that never had orders!
                        "UNION ALL "+
                        "(SELECT tblUser.UsrID, MIN(tblAuftraege.AufID) AS Expr FROM tblAuftraege "+ // Or MIN AufId per UsrID
                        "INNER JOIN tblUser ON tblAuftraege.UsrID = tblUser.UsrID "+
                        "WHERE tblUser.geloescht = 0 GROUP BY tblUser.UsrID))tbl "+
                        "WHERE tbl.UsrID NOT IN ("+ // Exclude all users that ...
                        "(SELECT tblAuftraege.UsrID FROM tblAuftraege "+ // ... are assigned
                        "INNER JOIN tblBuendel ON tblAuftraege.BunID = tblBuendel.BunID "+
                        "WHERE tblBuendel.Status > - 1 AND tblBuendel.Status < 300) UNION ALL "+
                        "(SELECT tblUser.UsrID FROM tblUser "+ // ... are part of a resource group
                        "INNER JOIN tblRessourcenUser ON tblUser.UsrID = tblRessourcenUser.UsrID "+
                        "INNER JOIN tblRessourcen ON tblRessourcenUser.ResID = tblRessourcen.ResID "+
                        "WHERE tblRessourcen.geloescht = 0)) "+
                        "GROUP BY tbl.UsrID ORDER BY MIN(tbl.Expr)";
                    }
                    st.setMaxRows(searchCount);
                    rs = st.executeQuery(sqlQuery);
                }
                else
                {
                    if(maxRows>0) {
                        st.setMaxRows(maxRows);
                    }
                    // Replaces %NAME% placeholders with the named values before running the text.
                    sqlQuery = getQuery();
                    rs = st.executeQuery(sqlQuery);
                }
                HDLogger.debug(sqlQuery);
            }
            catch(SQLException sqex)
            {
                HDLogger.warn(sqex);
                throw sqex;
            }
        }
        // Any search or query taking over a second is logged with its name, its duration and every
        // named parameter.
        if(System.currentTimeMillis() - start > 1000)
        {
            StringBuilder buf = new StringBuilder("Execution: ");
            buf.append(name).append(" duration: ").append(System.currentTimeMillis() - start).append("ms");
            if(parName!=null)
            {
                for(int i=0; i<parName.size(); i++)
                {
                    buf.append("\n   ").append(parName.get(i)).append("-").append(parValue.get(i));
                }
            }
            HDLogger.warn(buf.toString());
        }
        // Read as (query has " as UserID") or pseudoUsername; either wraps the result so the
        // UserID column is mapped.
        if(sqlQuery != null && sqlQuery.contains(" as UserID") || pseudoUsername)
            return new UserNameMappingResultSet(rs, "UserID");
        return rs;
    }

    /**
     * Reads the named parameters WHERE, PARAM1 and optional SEARCHIN; a missing WHERE or PARAM1
     * makes indexOf return -1 and the list lookup throws.
     */
    private int performSearchAndStoreResult() throws SQLException {
        // map search Request to search logic

        Searcher searcher = new SearcherImpl();
        String where = (String)parValue.get(parName.indexOf("WHERE"));
        String idString = (String)parValue.get(parName.indexOf("PARAM1"));
        String searchIn = null;
        int columnIndex = parName.indexOf("SEARCHIN");
        if(columnIndex>=0)
            searchIn = (String)parValue.get(columnIndex);

        // PARAM1 has the form "searchID" or "searchID;rest", and the part after the semicolon
        // depends on the branch below.
        int position = idString.indexOf(';');
        if(where==null || where.length()==0)
            throw new SQLException("Empty Parameter");
        int searchID;
        // A WHERE starting with YYY runs the Itil problem search: "17;abc" gives search ID 17 and
        // master ID "abc", and the WHERE text after the prefix is passed on.
        if(where.startsWith("YYY"))
        {
            // here we call our itil search to look for problems for this issue
            searchID = Integer.parseInt(idString.substring(0,position)); // The SearchID
            // Registering before the search starts lets a running searcher with the same ID be
            // cancelled first.
            registerSearch(searchID, searcher);
            String masterID = idString.substring(position+1);
            searchID = searcher.prepareItilProblemSearch(con, searchID, masterID, where.substring(3));
        }
        else
        {
            int wo=-1;
            String searchQuery=null;
            // Without a semicolon there is no search text; wo stays -1 and searchQuery stays null.
            if(position==-1)
            {
                searchID = Integer.parseInt(idString);
            }
            else
            {
                searchID = Integer.parseInt(idString.substring(0,position)); // The SearchID
                if(searchIn!=null)
                {
                    // With SEARCHIN "2", PARAM1 "17;printer3" gives ID 17, column 2 and text
                    // "printer3".
                    wo = Integer.parseInt(searchIn);
                    searchQuery = idString.substring(position + 1, idString.length());
                }
                else
                {
                    // wo = the last char
                    wo = Integer.parseInt(idString.substring(idString.length() - 1));
                    // the rest is Text
                    searchQuery = idString.substring(position + 1, idString.length() - 1);
                }
            }

            registerSearch(searchID, searcher);
            searchID = searcher.prepareSearch(con, searchID, wo, searchQuery, where);
        }
        return searchID;
    }

    @Override
    public int executeUpdate() throws SQLException
    {
        // intParams layout is given by the SET_STATUS_* constants; a process flag of -1 or lower
        // skips every database write here but setBundelStatus below still runs.
        if (name.equals("SetBuendelStatus"))
        {
            // here make the extra statement to set the dispatcher
            if (intParams[0]>-1)
            {
                // Process: intParams[0], Status: intParams[1], BunID: intParams[2], MailFlag: intParams[3], Processor UsrID: intParams[4]
                boolean setDispatcher = (intParams[0] == 2 && (intParams[3] == 2 || intParams[3] == 14 || intParams[3] == 15 || intParams[3] == 16));
                // The dispatcher form binds processor, status and BunID; otherwise the stored
                // query must take status then BunID.
                pst = con.prepareStatement(setDispatcher ? "UPDATE tblBuendel SET DisID = ?, Status = ? WHERE BunID = ?" : sqlQuery);
                pst.setQueryTimeout(getQueryTimeout());
                if(setDispatcher) {
                    pst.setInt(1, intParams[4]);
                    pst.setInt(2, intParams[1]);
                    pst.setInt(3, intParams[2]);
                } else {
                    pst.setInt(1, intParams[1]);
                    pst.setInt(2, intParams[2]);
                }
                pst.execute();
                // the close date, as the ticket manager's closing and reopening actions keep it
                try (PreparedStatement close = con.prepareStatement("UPDATE tblBuendel SET CloseDate=? WHERE BunID=?")) {
                    // Closed or deleted statuses get the current time, any other status clears
                    // CloseDate, so reopening removes the date.
                    close.setTimestamp(1, Status.isClosedOrDeletedStatus(intParams[1]) ? new Timestamp(System.currentTimeMillis()) : null);
                    close.setInt(2, intParams[2]);
                    close.execute();
                }

                // if we set the status of the master order to closed,
                // we must also set the status of the sub orders
                if (intParams[1]>=300)
                {
                    // The status is then copied to each sub-order reference of the ticket; a
                    // missing ticket or a null reference list skips this.
                    Auftrag ticket = ServerUtilities.getOpenOrderController().getAuftrag(intParams[2]);//get the ticket
                    if(ticket!=null)
                    {
                        ArrayList<AuftragsReferenz> subOrderRefs = ticket.getSubOrderReferences();
                        if(subOrderRefs!=null)
                        {
                            // set the status for the subOrders as well
                            try
                            {
                                // The statement is replaced below, so the current one is closed
                                // first; close only releases the last one.
                                pst.close();
                            }catch(Throwable ignore){}
                            pst = con.prepareStatement( "UPDATE tblBuendel SET Status = ? WHERE BunID = ?");
                            for(AuftragsReferenz subOrderRef:subOrderRefs)
                            {
                                pst.setInt(1, intParams[1]);
                                pst.setInt(2, subOrderRef.getReferencedTicketId());
                                pst.execute();
                            }
                        }
                    }
                }
            }
            // update the tickets here
            return  ServerUtilities.getOpenOrderController().setBundelStatus(con, intParams[2], intParams[1], intParams[0], intParams[3], intParams[4], param);
        }
        else
        {
            // Every other update runs the placeholder-substituted text from getQuery.
            if (rsTyp != -1)
            {
                st = con.createStatement(rsTyp, rsConc);
            }
            else
            {
                st = con.createStatement();
            }
            st.setQueryTimeout(getQueryTimeout());
            return st.executeUpdate(getQuery());
        }
    }

    @Override
    public boolean execute() throws SQLException
    {
        // Execute recalculate Reaction times
        boolean success = false;
        // Every branch leaves success false, so callers always get false; unknown names do
        // nothing.
        if(name.equals("RecalculateReaTimes"))
        {
            ServerUtilities.calculateProcessingTime(con,intParams[0]);
        } else if(name.equals("cancelSearchExecution"))
        {
            HDLogger.debug("try to cancel search " + new Date());
            // Passing null cancels any running searcher for this ID and removes its entry.
            registerSearch(intParams[0], null);
        } else if(name.equals("SetSlaveStatus"))
        {
            // the status of a bundled ticket: as with SetBuendelStatus, the listeners hear of the change
            pst = con.prepareStatement(sqlQuery);
            // The stored query takes intParams[0] then intParams[1]; the second value is also the
            // ticket ID sent to listeners.
            pst.setInt(1, intParams[0]);
            pst.setInt(2, intParams[1]);
            pst.execute();
            TicketDataChangeListener.sendTicketsChanged(Arrays.asList(intParams[1]));
        }
        return success;
    }

    /**
     * Substitutes each %NAME% with that named value: "SELECT * FROM t WHERE %WHERE%" with WHERE
     * "a=1" gives "SELECT * FROM t WHERE a=1". A value that is null adds nothing, and a % with no
     * closing % stays in the text.
     */
    private String getQuery() throws SQLException
    {
        StringBuffer finalSQL = new StringBuffer();
        int nextIndex=sqlQuery.indexOf('%');
        int lastIndex=0;
        Object wert;
        String teilstring;

        while(nextIndex>=0)
        {
            finalSQL.append(sqlQuery.substring(lastIndex,nextIndex));
            lastIndex = nextIndex;
            nextIndex = sqlQuery.indexOf('%',lastIndex+1);
            if(nextIndex>=0)
            {
                // The name between the two percent signs is upper-cased to match the keys stored
                // by setObject; an unknown name throws.
                teilstring = sqlQuery.substring(lastIndex+1,nextIndex).toUpperCase();
                if(parName.indexOf(teilstring)<0)
                {
                    throw new SQLException("Parameter "+teilstring+" not found in Query\n"+sqlQuery);
                }
                else {
                    wert = parValue.get(parName.indexOf(teilstring));
                    if (wert instanceof String) {
                        // replace a "username like '...%'" condition by the matching user ids
                        String USERNAME_LIKE = "username like '";
                        int usernameIndex = ((String) wert).toLowerCase().indexOf(USERNAME_LIKE);
                        int percentIndex = ((String) wert).lastIndexOf("%'");
                        // Only when "%'" follows "username like '": "username like 'jo%'" searches
                        // up to 10 users for "jo". The whole value, including any text around the
                        // condition, becomes "UserUUID in (ids)", or "1 = 0" when nothing is
                        // found.
                        if (percentIndex > usernameIndex && usernameIndex > -1) {
                            String likeString = ((String) wert).substring(usernameIndex + USERNAME_LIKE.length(), percentIndex);
                            SearchResult<GUID> searchResult = UserManager.getInstance().search(likeString, new ArrayList<>(), new ArrayList<>(), 10, new SearchID(this.hashCode()));
                            if(searchResult.getEntries().size()>0) {
                                String result = searchResult.getEntries().stream()
                                        .map(sre -> "" + sre.getId())
                                        .collect(Collectors.joining(","));
                                wert = "UserUUID in (" + result + ")";
                            } else
                            {
                                wert = "1 = 0";
                            }
                        }
                        finalSQL.append(wert);

                    } else if (wert != null) {
                        finalSQL.append(wert.toString());
                    }
                    // Skips past the closing percent sign so the next search starts after this
                    // placeholder.
                    lastIndex = nextIndex + 1;
                    nextIndex = sqlQuery.indexOf('%', lastIndex);
                }
            }
        }
        // Appends the text after the last placeholder, or the whole query when it has no percent
        // sign.
        if(lastIndex<sqlQuery.length()) {
            finalSQL.append(sqlQuery.substring(lastIndex));
        }
        return finalSQL.toString();
    }

    /**
     * Searchers live in a static map keyed by search ID, so a new search with the same ID stops
     * the unfinished old one before taking its place.
     */
    private void registerSearch(int searchID, Searcher searcher)
    { // If we get a second search with same ID, cancel old searcher
        Searcher oldSearcher = searches.get(searchID);
        if(oldSearcher!=null && ! oldSearcher.isFinished())
        {
            oldSearcher.cancelSearch();
            try
            {
                // Gives the cancelled searcher half a second to stop before the entry is replaced;
                // an interrupt only shortens the pause.
                Thread.sleep(500);
            }catch (Exception ignore) {}
            HDLogger.debug(searchID + " search canceled " + new Date());
        }
        if(searcher!=null)
            searches.put(searchID,searcher);
        else
            searches.remove(searchID);
    }


    @Override
    public void close() throws SQLException {
        // Releases this command's search slot even if executeQuery never ran its finally block.
        controller.searchEnded(this);
        if (pst != null)
        {
            try
            {
                pst.close();
            }
            catch (Throwable ignore) {}
        }
        if (st != null)
        {
            try
            {
                st.close();
            }
            catch (Throwable ignore) {}
        }
        //remove all finished searches from list to free RAM
        int[] ids = searches.getAllKeys();
        for(int id:ids)
        {
            Searcher searcher = searches.get(id);
            if(searcher!=null && searcher.isFinished())
            {
                searches.remove(id);
            }
        }
    }

    /**
     * typ holds two digits from 1 to 8: tens for the primary grouping, ones for the secondary,
     * each indexing the arrays at digit minus one. A digit of 0 or 9 throws
     * ArrayIndexOutOfBoundsException.
     */
    private String buildTreeQuery(int typ)
    {
        // construct special viewfield for user
        if (colNamesBez[7].length() == 0)
        {
            // Runs once, while the user column is still empty, and changes the static arrays for
            // all later calls; the user view field fills slot 7 with the null wrapper for the
            // database type.
            if (ServerUtilities.HD_db_Typ == 2)
            {
                colNamesBez[3] = "ISNULL(" + colNamesBez[3] + ", '')";
                colNamesBez[7] = "ISNULL(" + ServerUtilities.getOpenOrderController().getUserViewField() + ", '')";
                sortOrderMS[7] = colNamesBez[7];
            }
            else if (ServerUtilities.HD_db_Typ == 4)
            {
                colNamesBez[3] = "COALESCE(" + colNamesBez[3] + ", '')";
                colNamesBez[7] = "COALESCE(" + ServerUtilities.getOpenOrderController().getUserViewField() + ", '')";
                sortOrderMysql[7] = colNamesBez[7];
            }
            else
            {
                colNamesBez[7] = ServerUtilities.getOpenOrderController().getUserViewField();
                sortOrderOra[7] = "NVL(" + ServerUtilities.getOpenOrderController().getUserViewField() + ",' ')";
            }
        }

        int primTyp = typ / 10;
        int sequTyp = typ % 10;

        StringBuffer finalSQL = new StringBuffer( PREFIX);

        // For typ 12 this gives "SELECT DISTINCT tblRessourcen.ResBezeichnung as p,
        // tblPrioritaeten.PriBezeichnung as s, tblRessourcen.ResID as pID, tblPrioritaeten.PriID
        // as sID, count(*) as anzahl FROM tblBuendel, tblSearchresult".
        finalSQL.append(colNamesBez[primTyp - 1]).append(PRIM_BEZEICHNUNG );
        finalSQL.append(colNamesBez[sequTyp - 1]).append(SEQU_BEZEICHNUNG );
        finalSQL.append(COL_NAMES_ID[primTyp - 1]).append(PRIM_ID);
        finalSQL.append(COL_NAMES_ID[sequTyp - 1]);

        if (primTyp == 7 || sequTyp == 7)
        {
            finalSQL.append(MITTE_ITIL);

        }
        else
        {
            finalSQL.append(MITTE_OHNE_ITIL);

        }

        // Resource, priority, class and Itil groupings need their tables in the FROM list, joined
        // by the matching conditions after START_WHERE; subject and user use tblAuftraege or a
        // join.
        if (primTyp == 1 || sequTyp == 1)
        {
            finalSQL.append(", tblRessourcen");
        }

        if (primTyp == 2 || sequTyp == 2)
        {
            finalSQL.append(", tblPrioritaeten");
        }

        if (primTyp == 3 || sequTyp == 3)
        {
            finalSQL.append(", tblKlasse");
        }

        if (primTyp == 7 || sequTyp == 7)
        {
            finalSQL.append(", tblItil");
        }

        boolean needJoinToUser = false;
        boolean needJoinToGebaeude =  false;
        boolean needJoinToBenutzerGruppe =  false;

        // Building and user group are reached through tblUser, so either one forces the user join;
        // the user grouping needs it only when the user view field lives in tblUser.
        if ((primTyp == 5) || (sequTyp == 5) || (primTyp == 6) || (sequTyp == 6))
        {
            needJoinToUser = true;
            if ((primTyp == 5) || (sequTyp == 5))
            {
                needJoinToGebaeude = true;
            }
            if ((primTyp == 6) || (sequTyp == 6))
            {
                needJoinToBenutzerGruppe = true;
            }
        }
        else if (((primTyp == 8) || (sequTyp == 8)) && ServerUtilities.getOpenOrderController().isUserViewField())
        {
            needJoinToUser = true;
        }
        // tblAuftraege comes last so the LEFT OUTER JOINs below attach to it.
        finalSQL.append(", tblAuftraege");
        if(needJoinToUser)
            finalSQL.append(" LEFT OUTER JOIN tblUser tblUser ON tblAuftraege.UsrID = tblUser.UsrID ");

        if(needJoinToGebaeude)
            finalSQL.append(" LEFT OUTER JOIN tblGebaeude tblGebaeude ON tblUser.GebID = tblGebaeude.GebID ");

        if(needJoinToBenutzerGruppe)
            finalSQL.append(" LEFT OUTER JOIN tblBenutzerGruppe tblBenutzerGruppe ON tblUser.BgrID = tblBenutzerGruppe.BgrID ");

        finalSQL.append(START_WHERE);

        if (primTyp == 1 || sequTyp == 1)
        {
            finalSQL.append(" AND tblAuftraege.ResID = tblRessourcen.ResID");
        }

        if (primTyp == 2 || sequTyp == 2)
        {
            finalSQL.append(" AND tblAuftraege.PriID = tblPrioritaeten.PriID");
        }

        if (primTyp == 3 || sequTyp == 3)
        {
            finalSQL.append(" AND tblAuftraege.KlaID = tblKlasse.KlaID");
        }

        if (primTyp == 7 || sequTyp == 7)
        {
            finalSQL.append(" AND tblAuftraege.ItiID = tblItil.ItiID");
        }

        // noch order by aufbauen und group by...
        String[] sortArray;
        // The value 3 picks the NVL sort expressions and 4 the COALESCE ones; any other value uses
        // sortOrderMS.
        if (ServerUtilities.HD_db_Typ == 3)
        {
            sortArray = sortOrderOra;
        }
        else
        {
            if (ServerUtilities.HD_db_Typ == 4)
            {
                sortArray = sortOrderMysql;
            }
            else
            {
                sortArray = sortOrderMS;
            }
        }

        // For typ 12 the order is the resource sort, tblRessourcen.ResID, then
        // tblPrioritaeten.PriID DESC, and priority adds no extra ID.
        String strOrder = sortArray[primTyp - 1] + SORT_ORDER_ID[primTyp - 1] + ", " + sortArray[sequTyp - 1] + SORT_ORDER_ID[sequTyp - 1];
        // The group list repeats each selected display column and its ID, so every non-aggregate
        // column of the SELECT is grouped.
        String strGroup = colNamesBez[primTyp - 1] + COL_NAMES_ID_GROUP[primTyp - 1] + ", " + colNamesBez[sequTyp - 1] + COL_NAMES_ID_GROUP[sequTyp - 1];

        finalSQL.append(" GROUP BY ");
        finalSQL.append(strGroup).append(" ORDER BY ").append(strOrder);

        return finalSQL.toString();
    }

    private static class LockController {
        /**
         * Holds running and waiting searches in arrival order; the first MAX_THREADS entries are
         * the ones allowed to run.
         */
        private List<SpecialSqlCommand> locks = new ArrayList<>();
        /**
         * Scales with the maximum heap, dividing by a fixed byte count and rounding, then clamps
         * to at least 1 and at most 20.
         */
        private static final int MAX_THREADS = (int)Math.min(20L, Math.max(1L, Math.round(Runtime.getRuntime().maxMemory() / 62914560.0)));
        /**
         * Always adds the command and returns whether the list was already full before it was
         * added, so the caller must wait.
         */
        public synchronized boolean mustLock(SpecialSqlCommand threadLock)
        {
            try
            {
                return locks.size()>= MAX_THREADS;
            }
            finally
            {
                locks.add(threadLock);
            }
        }
        /**
         * Removing one entry shifts the list, so index MAX_THREADS-1 is the first entry now inside
         * the limit: with a limit of 3 and [A,B,C,D,E], ending A wakes D.
         */
        public synchronized void searchEnded(SpecialSqlCommand monitor)
        {
            locks.remove(monitor);
            if(locks.size()>= MAX_THREADS)
            {
                // wake up the first waiting request that now fits into the allowed count
                monitor = locks.get(MAX_THREADS-1);
                synchronized (monitor)
                {
                    // The flag is set under the monitor before notify, so the woken request sees
                    // it after wait returns.
                    monitor.notifiedByController = true;
                    monitor.notify();
                }
            }
        }

    }
}
