package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.dbconnection.DBConnection;
import com.inet.dbupdater.model.Node;

import java.sql.SQLException;

/**
 * MS SQL specific create database command
 * 
 */
public class MSSQLCreateDatabaseCommand extends DefaultCreateDatabaseCommand
{

    /**
     * Creates the database set-up command for MS SQL Databases
     * @param dbInfo the {@link DatabaseInfos database information} to be filled
     * @param databaseNode the {@link Node node} from which we take from
     */
    public MSSQLCreateDatabaseCommand(DatabaseInfos dbInfo, Node databaseNode)
    {
        super(dbInfo, databaseNode);
    }

    @Override
    protected void createDBUser(DatabaseInfos dbInfo, String accountUser, String accountPassword) throws SQLException
    {
        DBConnection dbCon = dbInfo.getDBConnection();
        // single quotes must be doubled inside the password literal
        String escapedPassword = accountPassword == null ? null : accountPassword.replace("'", "''"); //$NON-NLS-1$ //$NON-NLS-2$
        try
        {
            // The second string is the same statement with the password replaced by xxxxxxxx.
            dbCon.executeUpdate(String.format("CREATE LOGIN %s WITH PASSWORD = '%s'", accountUser, escapedPassword), //$NON-NLS-1$
                    String.format("CREATE LOGIN %s WITH PASSWORD = 'xxxxxxxx'", accountUser)); //$NON-NLS-1$
        }
        catch (SQLException ex)
        {
            // The code 15025 is searched for in the message, in toString and in the cause's
            // message. Any other error is rethrown. An existing login keeps its current password.
            if (!ex.getMessage().contains("15025") && !ex.toString().contains("15025") && !(ex.getCause() != null && ex.getCause().getMessage().contains("15025"))) //$NON-NLS-1$ //$NON-NLS-2$
            {
                throw ex;
            }
            logger.debug(String.format("Login %s already exist - no problem, but if the password is different, then you cannot connect after update.", //$NON-NLS-1$
                    accountUser));
        }
        // The user and the grant are always created, even when the login already existed.
        dbCon.executeUpdate(String.format("CREATE USER %s FOR LOGIN %s", accountUser, accountUser)); //$NON-NLS-1$
        dbCon.executeUpdate(String.format("GRANT ALTER, CONTROL TO %s", accountUser)); //$NON-NLS-1$
    }

}
