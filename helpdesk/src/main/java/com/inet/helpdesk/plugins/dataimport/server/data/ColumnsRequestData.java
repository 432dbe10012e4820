package com.inet.helpdesk.plugins.dataimport.server.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.model.dataimport.ConnectionEntry;

/**
 * Request table columns from user.
 */
@JsonData
public class ColumnsRequestData
{

    private String table;

    private String userSyntax;

    /**
     * This flag, not whether userSyntax is set, says if the user's query applies. When the JSON
     * omits it, it stays false.
     */
    private boolean useUserSyntax;

    private ConnectionEntry connection;

    /**
     * Gson needs a no-argument constructor to create instances by reflection. No Java code calls
     * it, which is why the unused warning is suppressed.
     */
    @SuppressWarnings("unused")
    private ColumnsRequestData()
    {
        //gson
    }

    /**
     * @return name of the table which columns should be returned
     */
    public String getTable()
    {
        return table;
    }

    /**
     * @param table name of the table which columns should be returned
     */
    public void setTable( String table )
    {
        this.table = table;
    }

    /**
     * @return selected details describing the sql server
     */
    public ConnectionEntry getConnection()
    {
        return connection;
    }

    /**
     * @param connection selected details describing the sql server
     */
    public void setConnection( ConnectionEntry connection )
    {
        this.connection = connection;
    }

    /**
     * @return the sql query defined by the user
     */
    public String getUserSyntax()
    {
        return userSyntax;
    }

    /**
     * @param userSyntax the sql query defined by the user
     */
    public void setUserSyntax( String userSyntax )
    {
        this.userSyntax = userSyntax;
    }

    /**
     * @return whether the sql query defined by the user should be used
     */
    public boolean isUseUserSyntax()
    {
        return useUserSyntax;
    }

    /**
     * @param useUserSyntax whether the sql query defined by the user should be used
     */
    public void setUseUserSyntax( boolean useUserSyntax )
    {
        this.useUserSyntax = useUserSyntax;
    }
}
