/*
 * Computes filter data for the extended user search: either the number of matching tickets or the
 * distinct values of one ticket attribute among them. setObject supplies a command name, matched
 * case-insensitively against the FETCHABLE constants, and an SQL fragment that narrows the
 * tickets. executeQuery picks the SQL for that command, adding a tblUser join when the fragment
 * mentions tblUser. It then creates a statement according to the constructor's result-set type and
 * runs the SQL. Every variant keeps only tickets with tblBuendel.Status > -200 and with no WFID or
 * a WFID equal to their own AufID. close() closes the statement and with it the returned result
 * set.
 */
package srv;

import com.inet.jj.srv.JavaCommand;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Javacommand zum Ermitteln der verschiedenen Filtergruppen in der erweiterten User-Suche
 * 
 */
public class UserSearchFetchCommand extends JavaCommand {

    /**
     * Callers match on the string values, not the constant names; apart from this one the values
     * drop the _VALUES suffix, e.g. FETCHABLE_STATUS_VALUES is "FETCHABLE_STATUS".
     */
    public static final String FETCHABLE_ORDER_COUNT = "FETCHABLE_ORDER_COUNT";

    public static final String FETCHABLE_STATUS_VALUES = "FETCHABLE_STATUS";

    public static final String FETCHABLE_ITIL_VALUES = "FETCHABLE_ITIL";

    public static final String FETCHABLE_PRIO_VALUES = "FETCHABLE_PRIO";

    public static final String FETCHABLE_KLASSE_VALUES = "FETCHABLE_KLASSE";

    public static final String FETCHABLE_RESOURCE_VALUES = "FETCHABLE_RESOURCE";

    public static final String FETCHABLE_KATEGORIEN_VALUES = "FETCHABLE_KATEGORIEN";

    private Statement st = null;

    private Connection con;

    private int rsTyp;

    private int rsConc;

    private int maxRows = 0;

    /**
     * Parameter name from the latest setObject call; it selects which SQL executeQuery builds.
     */
    private String command;

    /**
     * Fragment appended verbatim after the fixed join conditions and before " AND
     * tblBuendel.Status", so it must be empty or begin with an operator such as AND.
     */
    private String keyValueSQL;

    /**
     * True when the fragment references tblUser, which makes the SQL join tblUser so the
     * fragment's tblUser columns resolve.
     */
    private boolean userSearch;

    /**
     * Constructor for a preparedStatement of conn
     */
    public UserSearchFetchCommand(Connection con, int rsType, int rsConcur) {
        // rsType -1 means the default createStatement(); other values are passed on with rsConcur.
        this.con = con;
        this.rsTyp = rsType;
        this.rsConc = rsConcur;
    }

    public UserSearchFetchCommand(Connection con) {
        this(con, -1, 0);
    }

    @Override
    public void setObject(String paramName, Object value) throws SQLException {
        // Each call replaces both command and fragment, so only the last setObject before
        // executeQuery counts.
        command = paramName;
        // A null value throws NullPointerException here, before command-dependent state is
        // consistent.
        keyValueSQL = value.toString();
        // The check is case-sensitive: a fragment naming "TBLUSER" does not add the tblUser join.
        userSearch = keyValueSQL.indexOf("tblUser") > -1;
    }

    @Override
    public void setMaxRows(int maxRs) {
        this.maxRows = maxRs;
    }

    @Override
    public ResultSet executeQuery() throws SQLException {
        // sql stays null when command is unset or matches none of the seven constants, and that
        // null is what reaches st.executeQuery below.
        String sql = null;
        if (FETCHABLE_ORDER_COUNT.equalsIgnoreCase(command)) {
            // Returns one row with one count column; both variants share the same filters and
            // differ only in the tblUser join needed by user-related fragments.
            if (userSearch) {
                sql = "SELECT count(*) FROM tblAuftraege, tblBuendel, tblUser WHERE tblAuftraege.BunID = tblBuendel.BunID AND tblAuftraege.UsrID = tblUser.UsrID " + keyValueSQL
                        + " AND tblBuendel.Status > -200 AND (tblAuftraege.WFID Is Null OR tblAuftraege.WFID = tblAuftraege.AufID)";
            } else {
                sql = "SELECT count(*) FROM tblAuftraege, tblBuendel WHERE tblAuftraege.BunID = tblBuendel.BunID " + keyValueSQL
                        + " AND (tblAuftraege.WFID Is Null OR tblAuftraege.WFID = tblAuftraege.AufID) AND tblBuendel.Status > -200";
            }
        } else if (FETCHABLE_STATUS_VALUES.equalsIgnoreCase(command)) {
            // Joining tblStatus on tblBuendel.Status and grouping by both columns yields one row
            // per status in use among the matching tickets, ordered by status number rather than
            // label.
            if (userSearch) {
                sql = "SELECT tblStatus.Status, tblStatus.StatusBezeichnung "
                        + "FROM tblAuftraege, tblBuendel, tblUser, tblStatus "
                        + "WHERE tblAuftraege.BunID = tblBuendel.BunID AND tblBuendel.Status = tblStatus.Status "
                        + "AND tblAuftraege.UsrID = tblUser.UsrID " + keyValueSQL
                        + " AND tblBuendel.Status > -200 "
                        + "AND (tblAuftraege.WFID Is Null OR tblAuftraege.WFID = tblAuftraege.AufID) "
                        + "GROUP BY tblStatus.Status, tblStatus.StatusBezeichnung ORDER BY tblStatus.Status";
            } else {
                sql = "SELECT tblStatus.Status, tblStatus.StatusBezeichnung "
                        + "FROM tblAuftraege, tblBuendel, tblStatus "
                        + "WHERE tblAuftraege.BunID = tblBuendel.BunID AND tblBuendel.Status = tblStatus.Status "
                        + keyValueSQL
                        + " AND tblBuendel.Status > -200 "
                        + "AND (tblAuftraege.WFID Is Null OR tblAuftraege.WFID = tblAuftraege.AufID) "
                        + "GROUP BY tblStatus.Status, tblStatus.StatusBezeichnung ORDER BY tblStatus.Status";
            }
        } else if (FETCHABLE_ITIL_VALUES.equalsIgnoreCase(command)) {
            // The inner join on ItiID leaves out tickets whose ItiID has no tblItil row, so such
            // tickets add no entry; rows are ordered by label.
            if (userSearch) {
                sql = "SELECT tblItil.ItiID, tblItil.ItilBezeichnung "
                        + "FROM tblAuftraege, tblBuendel, tblUser, tblItil "
                        + "WHERE tblAuftraege.BunID = tblBuendel.BunID AND tblAuftraege.ItiID = tblItil.ItiID "
                        + "AND tblAuftraege.UsrID = tblUser.UsrID " + keyValueSQL
                        + " AND tblBuendel.Status > -200 "
                        + "AND (tblAuftraege.WFID Is Null OR tblAuftraege.WFID = tblAuftraege.AufID) "
                        + "GROUP BY tblItil.ItiID, tblItil.ItilBezeichnung ORDER BY tblItil.ItilBezeichnung";
            } else {
                sql = "SELECT tblItil.ItiID, tblItil.ItilBezeichnung "
                        + "FROM tblAuftraege, tblBuendel, tblItil "
                        + "WHERE tblAuftraege.BunID = tblBuendel.BunID AND tblAuftraege.ItiID = tblItil.ItiID "
                        + keyValueSQL
                        + " AND tblBuendel.Status > -200 "
                        + "AND (tblAuftraege.WFID Is Null OR tblAuftraege.WFID = tblAuftraege.AufID) "
                        + "GROUP BY tblItil.ItiID, tblItil.ItilBezeichnung ORDER BY tblItil.ItilBezeichnung";
            }
        } else if (FETCHABLE_PRIO_VALUES.equalsIgnoreCase(command)) {
            // Priorities come out one row per PriID in use, ordered by PriID rather than by label.
            if (userSearch) {
                sql = "SELECT tblPrioritaeten.PriID, tblPrioritaeten.PriBezeichnung "
                        + "FROM tblAuftraege, tblBuendel, tblUser, tblPrioritaeten "
                        + "WHERE tblAuftraege.BunID = tblBuendel.BunID AND tblAuftraege.PriID = tblPrioritaeten.PriID "
                        + "AND tblAuftraege.UsrID = tblUser.UsrID " + keyValueSQL
                        + " AND tblBuendel.Status > -200 "
                        + "AND (tblAuftraege.WFID Is Null OR tblAuftraege.WFID = tblAuftraege.AufID) "
                        + "GROUP BY tblPrioritaeten.PriID, tblPrioritaeten.PriBezeichnung ORDER BY tblPrioritaeten.PriID";
            } else {
                sql = "SELECT tblPrioritaeten.PriID, tblPrioritaeten.PriBezeichnung "
                        + "FROM tblAuftraege, tblBuendel, tblPrioritaeten "
                        + "WHERE tblAuftraege.BunID = tblBuendel.BunID AND tblAuftraege.PriID = tblPrioritaeten.PriID "
                        + keyValueSQL
                        + " AND tblBuendel.Status > -200 "
                        + "AND (tblAuftraege.WFID Is Null OR tblAuftraege.WFID = tblAuftraege.AufID) "
                        + "GROUP BY tblPrioritaeten.PriID, tblPrioritaeten.PriBezeichnung ORDER BY tblPrioritaeten.PriID";
            }
        } else if (FETCHABLE_KLASSE_VALUES.equalsIgnoreCase(command)) {
            // Classes come out one row per KlaID in use, ordered by KlassenName; tickets without a
            // matching tblKlasse row are left out by the inner join.
            if (userSearch) {
                sql = "SELECT tblKlasse.KlaID, tblKlasse.KlassenName "
                        + "FROM tblAuftraege, tblBuendel, tblUser, tblKlasse "
                        + "WHERE tblAuftraege.BunID = tblBuendel.BunID AND tblAuftraege.KlaID = tblKlasse.KlaID "
                        + "AND tblAuftraege.UsrID = tblUser.UsrID " + keyValueSQL
                        + " AND tblBuendel.Status > -200 "
                        + "AND (tblAuftraege.WFID Is Null OR tblAuftraege.WFID = tblAuftraege.AufID) "
                        + "GROUP BY tblKlasse.KlaID, tblKlasse.KlassenName ORDER BY tblKlasse.KlassenName";
            } else {
                sql = "SELECT tblKlasse.KlaID, tblKlasse.KlassenName "
                        + "FROM tblAuftraege, tblBuendel, tblKlasse "
                        + "WHERE tblAuftraege.BunID = tblBuendel.BunID AND tblAuftraege.KlaID = tblKlasse.KlaID "
                        + keyValueSQL
                        + " AND tblBuendel.Status > -200 "
                        + "AND (tblAuftraege.WFID Is Null OR tblAuftraege.WFID = tblAuftraege.AufID) "
                        + "GROUP BY tblKlasse.KlaID, tblKlasse.KlassenName ORDER BY tblKlasse.KlassenName";
            }
        } else if (FETCHABLE_RESOURCE_VALUES.equalsIgnoreCase(command)) {
            // Resources come out one row per ResID in use, ordered by ResBezeichnung; the inner
            // join drops tickets whose ResID has no tblRessourcen row.
            if (userSearch) {
                sql = "SELECT tblRessourcen.ResID, tblRessourcen.ResBezeichnung "
                        + "FROM tblAuftraege, tblBuendel, tblUser, tblRessourcen "
                        + "WHERE tblAuftraege.BunID = tblBuendel.BunID AND tblAuftraege.ResID = tblRessourcen.ResID "
                        + "AND tblAuftraege.UsrID = tblUser.UsrID " + keyValueSQL
                        + " AND tblBuendel.Status > -200 "
                        + "AND (tblAuftraege.WFID Is Null OR tblAuftraege.WFID = tblAuftraege.AufID) "
                        + "GROUP BY tblRessourcen.ResID, tblRessourcen.ResBezeichnung ORDER BY tblRessourcen.ResBezeichnung";
            } else {
                sql = "SELECT tblRessourcen.ResID, tblRessourcen.ResBezeichnung "
                        + "FROM tblAuftraege, tblBuendel, tblRessourcen "
                        + "WHERE tblAuftraege.BunID = tblBuendel.BunID AND tblAuftraege.ResID = tblRessourcen.ResID "
                        + keyValueSQL
                        + " AND tblBuendel.Status > -200 "
                        + "AND (tblAuftraege.WFID Is Null OR tblAuftraege.WFID = tblAuftraege.AufID) "
                        + "GROUP BY tblRessourcen.ResID, tblRessourcen.ResBezeichnung ORDER BY tblRessourcen.ResBezeichnung";
            }
        } else if (FETCHABLE_KATEGORIEN_VALUES.equalsIgnoreCase(command)) {
            // Categories have no lookup table: grouping by Betreff yields each distinct subject
            // once, in alphabetical order, as a single column.
            if (userSearch) {
                sql = "SELECT tblAuftraege.Betreff "
                        + "FROM tblAuftraege, tblBuendel, tblUser "
                        + "WHERE tblAuftraege.BunID = tblBuendel.BunID AND tblAuftraege.UsrID = tblUser.UsrID " + keyValueSQL
                        + " AND tblBuendel.Status > -200 "
                        + "AND (tblAuftraege.WFID Is Null OR tblAuftraege.WFID = tblAuftraege.AufID) "
                        + "GROUP BY tblAuftraege.Betreff ORDER BY tblAuftraege.Betreff";
            } else {
                sql = "SELECT tblAuftraege.Betreff "
                        + "FROM tblAuftraege, tblBuendel "
                        + "WHERE tblAuftraege.BunID = tblBuendel.BunID "
                        + keyValueSQL
                        + " AND tblBuendel.Status > -200 "
                        + "AND (tblAuftraege.WFID Is Null OR tblAuftraege.WFID = tblAuftraege.AufID) "
                        + "GROUP BY tblAuftraege.Betreff ORDER BY tblAuftraege.Betreff";
            }
        }

        // The statement is created only after the SQL is chosen; it is kept in st so close() can
        // release it.
        if (this.rsTyp != -1) {
            this.st = con.createStatement(this.rsTyp, this.rsConc);
        } else {
            this.st = con.createStatement();
        }

        // 0 or a negative maxRows leaves the driver's default limit in place.
        if (this.maxRows > 0) {
            this.st.setMaxRows(this.maxRows);
        }
        // The result set belongs to st, so it stays readable only until close() is called on this
        // command.
        return st.executeQuery(sql);
    }

    @Override
    public boolean execute() throws SQLException {
        // Only executeQuery is supported on this command.
        throw new SQLException("not supported");
    }

    @Override
    public int executeUpdate() throws SQLException {
        throw new SQLException("not supported");
    }

    /*
     * close()
     * 
     * Schließen des Statements
     */
    @Override
    public void close() throws SQLException {
        // Does nothing if executeQuery never ran; close failures are ignored.
        if (this.st != null) {
            try {
                this.st.close();
            } catch (Throwable t) {
                /* ignore */
            }
        }
    } // close(...)
}
