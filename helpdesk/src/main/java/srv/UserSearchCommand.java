/*
 * Runs a ticket search in two steps and returns the matching tickets, newest AufID first.
 * SearcherImpl.prepareSearch first stores the hits in tblSearchresult under a search id. A query
 * then joins tblSearchresult with tblAuftraege, tblBuendel and tblUser. The five parameters arrive
 * as strings through setString positions 1 to 5. close() deletes the tblSearchresult rows for that
 * id and closes the statement, so the returned result must be read before close. With
 * pseudoUsername set, the result is wrapped in UserNameMappingResultSet over the UserID column.
 */
package srv;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.search.SearcherImpl;
import com.inet.jj.srv.JavaCommand;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class UserSearchCommand extends JavaCommand {

    private Statement st = null;

    private Connection con;

    /**
     * A value of -1 selects the plain createStatement(); any other value is passed on with rsConc.
     */
    private int rsTyp;

    private int rsConc;

    /**
     * 0 or a negative value leaves the statement's row limit untouched.
     */
    private int maxRows = 0;

    private String[] values;

    /**
     * Holds the id returned by prepareSearch so close() can delete exactly those result rows.
     */
    private int searchID;

    private boolean pseudoUsername;

    /**
     * Constructor for a preparedStatement of conn
     */
    public UserSearchCommand(Connection con, int rsType, int rsConcur, boolean pseudoUsername) {
        this.con = con;
        this.rsTyp = rsType;
        this.rsConc = rsConcur;
        this.pseudoUsername = pseudoUsername;
        // Five slots for parameter positions 1 to 5; a position outside that range throws
        // ArrayIndexOutOfBoundsException in setString.
        this.values = new String[5];
    }

    public UserSearchCommand(Connection con, boolean pseudoUsername) {
        // -1 as result-set type makes executeQuery use the default statement.
        this(con, -1, 0, pseudoUsername);
    }

    @Override
    public void setString(int objectIndex, String value) throws SQLException {
        // Positions are 1-based, so setString(3, x) stores x in values[2].
        this.values[objectIndex - 1] = value;
    }

    @Override
    public void setObject(String paramName, Object value) throws SQLException {
        // ignore
    }

    @Override
    public void setMaxRows(int maxRs) {
        this.maxRows = maxRs;
    }

    @Override
    public ResultSet executeQuery() throws SQLException {
        // Positions 1 and 5 must hold integer text; an unset or non-numeric value makes
        // Integer.parseInt throw NumberFormatException before any database work.
        int searchID = Integer.parseInt(values[0]);
        String searchText = values[1];
        String whereString = values[2];
        String baseKeyString = values[3];
        int searchWhereBits = Integer.parseInt(values[4]);

        // The id returned by prepareSearch, not the one passed in, is used both in the query and
        // in the delete done by close().
        searchID = new SearcherImpl().prepareSearch(con, searchID, searchWhereBits, searchText, whereString);
        this.searchID = searchID;

        if (this.rsTyp != -1) {
            this.st = con.createStatement(this.rsTyp, this.rsConc);
        } else {
            this.st = con.createStatement();
        }

        if (this.maxRows > 0) {
            this.st.setMaxRows(this.maxRows);
        }
        // baseKeyString is inserted verbatim between two AND conditions, so it must be empty or
        // start with an operator such as AND. The WFID test keeps tickets without WFID or whose
        // WFID equals their own AufID. UsrID is selected twice; the UserID alias is the column the
        // name-mapping wrapper reads.
        String query = "SELECT tblAuftraege.AufID, tblAuftraege.AnfReaID, tblAuftraege.ResID, tblAuftraege.Master, tblAuftraege.DerBetreff, tblAuftraege.Betreff, tblAuftraege.PriID, " + "tblAuftraege.KlaID, tblAuftraege.ItiID, tblAuftraege.DeadlineZeit, tblAuftraege.spezFeld, tblBuendel.*, tblUser.UsrID as UserID, tblUser.UsrID as UsrID, tblUser.Nachname FROM tblAuftraege, tblBuendel, tblUser, tblSearchresult WHERE tblSearchresult.SearchID = "
                + searchID
                + " AND (tblAuftraege.WFID IS NULL OR tblAuftraege.WFID = tblAuftraege.AufID) AND tblSearchresult.BunID = tblBuendel.BunID AND tblBuendel.BunID = tblAuftraege.BunID " + baseKeyString + " AND tblAuftraege.UsrID = tblUser.UsrID ORDER BY tblAuftraege.AufID DESC";
        ResultSet rs = st.executeQuery(query);
        if (pseudoUsername) {
            return new UserNameMappingResultSet(rs, "UserID");
        }
        return rs;
    }

    @Override
    public boolean execute() throws SQLException {
        throw new SQLException("not supported");
    }

    @Override
    public int executeUpdate() throws SQLException {
        throw new SQLException("not supported");
    }

    /*
     * close()
     * 
     * Entfernt die Suchergebnisse und schließt das Statement
     */
    @Override
    public void close() throws SQLException {
        // Nothing is deleted if executeQuery never created a statement; a failed delete is logged
        // and the statement is still closed.
        if (this.st != null) {
            try {
                this.st.execute("DELETE FROM tblSearchresult WHERE SearchID = " + this.searchID);
            } catch (Throwable t) {
                HDLogger.error(t);
            }
            try {
                this.st.close();
            } catch (Throwable t) {
                // ensure close
            }
        }
    } // close(...)
}
