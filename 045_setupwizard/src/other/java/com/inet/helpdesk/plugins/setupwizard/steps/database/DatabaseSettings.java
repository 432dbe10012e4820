/*
 * Bundles what the database step of the setup wizard collects. That is the connection data in a
 * DatabaseConfigInfoW, which of three user modes is chosen, whether the URL is custom, and whether
 * the SQL Express install option is offered and selected. The connection object is created with
 * the settings and exposed only through databaseInfo(), so callers change it in place instead of
 * replacing it. equals and hashCode compare the same four values: user mode, connection data and
 * the two SQL Express flags.
 */
package com.inet.helpdesk.plugins.setupwizard.steps.database;

import com.inet.annotations.JsonData;
import com.inet.setupwizard.api.StepConfiguration;

@JsonData
public class DatabaseSettings extends StepConfiguration
{

    /**
     * Values for createNewUser; setCreateNewUser stores any int without checking it against these
     * three.
     */
    public final static int USER_EXISTING         = 0;

    public final static int USER_CREATE           = 1;

    public final static int USER_EXISTING_WINDOWS = 2;

    /**
     * Initialized here and not replaced by any setter, so the null branches in equals and hashCode
     * only guard the general case.
     */
    private DatabaseConfigInfoW databaseInfo       = new DatabaseConfigInfoW();

    private int          createNewUser     = USER_EXISTING;

    private boolean      isCustomDatabaseUrl;

    private boolean isOptionInstallSQLExpressEnabled;

    private boolean isOptionInstallSQLExpressSelected;

    public DatabaseConfigInfoW databaseInfo()
    {
        return databaseInfo;
    }

    public int createNewUser()
    {
        return createNewUser;
    }

    public void setCreateNewUser(int createNewDatabase)
    {
        this.createNewUser = createNewDatabase;
    }

    public boolean isOptionInstallSQLExpressEnabled()
    {
        return isOptionInstallSQLExpressEnabled;
    }

    public void setOptionInstallSQLExpressEnabled(boolean isOptionInstallSQLExpressEnabled)
    {
        this.isOptionInstallSQLExpressEnabled = isOptionInstallSQLExpressEnabled;
    }

    public boolean isOptionInstallSQLExpressSelected()
    {
        return isOptionInstallSQLExpressSelected;
    }

    public void setOptionInstallSQLExpressSelected(boolean isOptionInstallSQLExpressSelected)
    {
        this.isOptionInstallSQLExpressSelected = isOptionInstallSQLExpressSelected;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + createNewUser;
        result = prime * result + ((databaseInfo == null) ? 0 : databaseInfo.hashCode());
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false, so each flag
        // changes the hash differently.
        result = prime * result + (isOptionInstallSQLExpressEnabled ? 1231 : 1237);
        result = prime * result + (isOptionInstallSQLExpressSelected ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        // Exact class match, so a subclass instance is not equal from this side even with
        // identical fields.
        if (getClass() != obj.getClass())
        {
            return false;
        }
        DatabaseSettings other = (DatabaseSettings)obj;
        if (createNewUser != other.createNewUser)
        {
            return false;
        }
        if (databaseInfo == null)
        {
            if (other.databaseInfo != null)
            {
                return false;
            }
        }
        else
        {
            // Delegates to DatabaseConfigInfoW.equals, which also compares the plain password and
            // the system password.
            if (!databaseInfo.equals(other.databaseInfo))
            {
                return false;
            }
        }
        if (isOptionInstallSQLExpressEnabled != other.isOptionInstallSQLExpressEnabled)
        {
            return false;
        }
        if (isOptionInstallSQLExpressSelected != other.isOptionInstallSQLExpressSelected)
        {
            return false;
        }
        return true;
    }

    public boolean isCustomDatabaseUrl()
    {
        return isCustomDatabaseUrl;
    }

    public void setCustomDatabaseUrl(boolean isCustomDatabaseUrl)
    {
        this.isCustomDatabaseUrl = isCustomDatabaseUrl;
    }

}
