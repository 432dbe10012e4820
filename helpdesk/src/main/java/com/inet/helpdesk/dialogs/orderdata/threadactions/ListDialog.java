package com.inet.helpdesk.dialogs.orderdata.threadactions;

import com.inet.helpdesk.util.CommandHandler;
import com.inet.jj.cli.JJResultSet;

/**
 * Internal use only.<br>
 * A ListDialog is some dialog that can call its list creation to a thread.
 * Created to get a little bit of type save.
 * 
 */
public interface ListDialog
{
    /**
     * Method is call from a thread to hand the sql that the caller has created.
     * 
     * @param preparedStatement the statement that was executed
     * @param result the result of the sql execution
     * @param exception if there is any exception during execution use this
     */
    void loadListDaten( CommandHandler.PreparedStatementWrapper preparedStatement, JJResultSet result,
            Throwable exception );

}
