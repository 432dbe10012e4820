package com.inet.helpdesk.db;

import com.inet.helpdesk.util.Logging;

import inet.HelpDeskClient;

import java.awt.Component;
import java.sql.ResultSet;
import java.util.Vector;

public class LanguageDataProvider extends DataBaseAccessAction
{

    private Vector<DataObject> languageChoice = new Vector<DataObject>();

    private volatile boolean loading;

    public static final String QUERY_COMMAND = "Sprachen";

    private HelpDeskClient instance;
    /**
     * Get all Language informations
     * @param instance object to get database connection
     * @param callerLockComponent component which display lockdispaly behind
     * @return languageChoice List of all Languages
     */
    public Vector<DataObject> getLanguageChoice(HelpDeskClient instance, Component callerLockComponent)
    {
        // Only queries while the list is empty and no query is running, so a query with no rows runs again on the next
        // call. When called on the event thread the query runs in a pool, so the returned list may
        // still be empty and fill later.
        if (languageChoice.size() == 0 && !loading)
        {
            loading = true;
            this.instance = instance;
            setCommandName(QUERY_COMMAND);
            StatementProvider executer = new StatementProvider(instance, this, "HDS");
            executer.setWindowReferenz(callerLockComponent);
            executer.initExecution();
        }
        return languageChoice;
    }

    protected void finishExecution()
    {
        ResultSet rs = getResult();

        if (rs != null)
        {
            try
            {
                // Rows are appended, and SQL objects are closed in every case.
                while (rs.next())
                {
                    languageChoice.addElement(new DataObject(rs.getString("SprID"), rs.getString("Sprache")));
                }
            }
            catch (Exception ex)
            {
                HelpDeskClient.stacktraceOut(ex, "LanguageLoading", instance);
            }
            finally
            {
                closeSqlObjects();
            }
        }
        else
        {
            // A null result means either a failure recorded on this action or no result at all;
            // the second case only logs a warning.
            Throwable ex = getException();
            if (ex != null)
            {
                ex.printStackTrace();
                HelpDeskClient.stacktraceOut(ex, "LanguageLoading", instance);
            }
            else
            {
                Logging.getStatic().warning("could not read language data", "LanguageData");
            }
        }
        loading = false;

    }

    /**
     * A failed or canceled query ends here without finishExecution, so the next call queries again.
     */
    protected void closeSqlObjects()
    {
        super.closeSqlObjects();
        loading = false;
    }
}
