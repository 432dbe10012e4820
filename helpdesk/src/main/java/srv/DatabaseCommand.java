/*
 * Wraps one PreparedStatement whose SQL arrives through setString at position 1. That call
 * prefixes SELECT, DELETE or UPDATE according to the command type and prepares the statement.
 * Every later position is shifted down by one, so setString(2, "x") binds JDBC parameter 1.
 * setString(1, ...) must therefore come before any other setter or execute call, because until
 * then pst is null. All three execute methods log the SQL at debug level on failure and rethrow
 * the exception.
 */
package srv;

import com.inet.helpdesk.core.HDLogger;
import com.inet.jj.srv.JavaCommand;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Provides Command for jj to access the database
 * 
 */
public class DatabaseCommand extends JavaCommand
{

    /**
     * Any type code other than SELECT_COMMAND or DELETE_COMMAND makes setString prefix UPDATE.
     */
    public static final int UPDATE_COMMAND = 1;

    public static final int SELECT_COMMAND = 2;
    public static final int DELETE_COMMAND = 3;

    private int typ;

    /**
     * -1 in rsTyp means the statement is prepared without result-set type and concurrency.
     */
    private int rsTyp, rsConc;

    private PreparedStatement pst;

    private Connection con;

    private String sql;


    /**
     * Constructor
     * 
     * @param con the connection to the database
     * @param executeTyp the type of the command
     * @param rsType to be passed on to the connection
     * @param rsConcur to be passed on to the connection
     */
    public DatabaseCommand(Connection con, int executeTyp, int rsType, int rsConcur)
    {
        rsTyp = rsType;
        rsConc = rsConcur;
        typ = executeTyp;
        this.con = con;
    }

    /**
     * Constructor, that set ResultSet Type and Concurrency to default
     * 
     * @param con the database connection
     * @param executeTyp the type of the command
     */
    public DatabaseCommand(Connection con, int executeTyp)
    {
        // Passing -1 for both makes setString use the plain prepareStatement(sql).
        this (con, executeTyp, -1, -1);
    }

    // setString
    @Override
    public void setString(int pos, String value) throws SQLException
    {
        // Example: with SELECT_COMMAND, the value "* from tblUser WHERE UsrId = ?" becomes "SELECT
        // * from tblUser WHERE UsrId = ?". That string then matches the check below, ignoring
        // case.
        if (pos == 1)
        {
            if (typ == SELECT_COMMAND)
                sql = "SELECT " + value;
            else if (typ == DELETE_COMMAND)
                sql = "DELETE " + value;
            else
                sql = "UPDATE " + value;
            
            // Only this exact text, ignoring case, is rewritten. Extra spaces or other columns
            // skip the rewrite. The new query adds a UserID alias, which executeQuery detects.
            if (sql.equalsIgnoreCase("SELECT * from tblUser WHERE UsrId = ?"))
            {
                sql = "SELECT tblUser.*, tblUser.UsrId as UserID FROM tblUser WHERE tblUser.UsrId = ?";
            }

            // rsConc is only applied together with rsTyp, and only when rsTyp is not -1.
            if (rsTyp != -1)
                pst = con.prepareStatement(sql, rsTyp, rsConc);
            else
                pst = con.prepareStatement(sql);
        }
        else
            pst.setString(pos - 1, value);
    }

    /**
     * This overload shifts the position like the others. It sends value.toString(), or SQL NULL
     * when value is null, and never builds the SQL itself.
     */
    public void setString(int pos, Object value) throws SQLException
    {
        pst.setString(pos - 1, (value != null ? value.toString() : null));
    }

    @Override
    public void setBigDecimal(int pos, BigDecimal value) throws SQLException
    {
        pst.setBigDecimal(pos - 1, value);
    }

    @Override
    public void setByte(int pos, byte value) throws SQLException
    {
        pst.setByte(pos - 1, value);
    }

    @Override
    public void setLong(int pos, long value) throws SQLException
    {
        pst.setLong(pos - 1, value);
    }

    // setInt
    @Override
    public void setInt(int pos, int value) throws SQLException
    {
        pst.setInt(pos - 1, value);
    }

    // setDouble
    @Override
    public void setDouble(int pos, double value) throws SQLException
    {
        pst.setDouble(pos - 1, value);
    }

    // setObject
    @Override
    public void setObject(int pos, Object value) throws SQLException
    {
        pst.setObject(pos - 1, value);
    }

    // setTimestamp
    @Override
    public void setTimestamp(int pos, Timestamp value) throws SQLException
    {
        pst.setTimestamp(pos - 1, value);
    }

    @Override
    public void setDate(int pos, Date value) throws SQLException
    {
        pst.setDate(pos - 1, value);
    }

    @Override
    public void setBoolean(int pos, boolean value) throws SQLException
    {
        pst.setBoolean(pos - 1, value);
    }

    // executeQuery
    @Override
    public ResultSet executeQuery() throws SQLException
    {
        try
        {
            // The alias text appears through the rewrite in setString, or when caller SQL contains
            // it. Then the rows are wrapped so the UserID column is mapped by
            // UserNameMappingResultSet.
            if (sql.contains("UsrId as UserID"))
            {
                return new UserNameMappingResultSet(pst.executeQuery(), "UserID");
            }
            else
            {
                return pst.executeQuery();
            }
        }
        catch (SQLException er)
        {
            // The SQL is logged before rethrowing, so the caller still sees the original
            // exception.
            HDLogger.debug(sql);
            throw er;
        }
    }

    // execute
    @Override
    public boolean execute() throws SQLException
    {
        try
        {
            return pst.execute();
        }
        catch (SQLException er)
        {
            HDLogger.debug(sql);
            throw er;
        }
    }

    // executeUpdate
    @Override
    public int executeUpdate() throws SQLException
    {
        try
        {
            return pst.executeUpdate();
        }
        catch (SQLException er)
        {
            HDLogger.debug(sql);
            throw er;
        }
    }

    @Override
    public void close() throws SQLException
    {
        // pst is null when setString(1, ...) was never called, and closing then does nothing.
        if (pst != null)
            pst.close();

    }

}
