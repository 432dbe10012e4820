package com.inet.helpdesk.data;

import com.inet.helpdesk.core.model.ticket.BillingInformation;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Some utility method used in Data classes
 */
public class ServerDataUtil {

    /**
     * Close a database connection and all objects are used. It is save to pass also null values in.
     * 
     * @param con the database connection, can be null
     * @param pst the statement object, can be null
     * @param rs the result object, can be null
     */
    public static void closeAll( Connection con, Statement pst, ResultSet rs )
    {
        // call a close on all objects. A failure on one of them does not
        // stop the closing of the others.
        try
        {
            // A null argument throws NullPointerException, which is swallowed like any other
            // failure. Result set and statement are closed before their connection.
            rs.close();
        }
        catch( Throwable t )
        {
            // ignore
        }
        try
        {
            pst.close();
        }
        catch( Throwable t )
        {
            // ignore
        }
        try
        {
            con.close();
        }
        catch( Throwable t )
        {
            // ignore
        }
    }

    /**
     * Method to get the billing information for the current action 
     * 
     * @param actionId the action  
     * @param user the user to get the lump sum
     * @return the billing information, or null if the action does not exist
     */
    public static BillingInformation getBilling( int actionId, UserAccount user )
    {
        BillingInformation billing = new BillingInformation();

        // An unknown action returns null, not an empty billing.
        ActionVO actionVO = ActionManager.getInstance().get( actionId );
        if ( actionVO == null )
        {
            return null;
        }
        int billingType = actionVO.getBillingType();
        // Type 0 gives no lump sum but still counts as hourly rated below.
        if ( billingType == 0 )
        {
            billing.setLumpSum( null );
            // at the moment only hourly rated or fixed rated or none is supported
        }
        else
        {
            int lumpSumType = actionVO.getLumpSumType();
            double actionLumpSum = actionVO.getFixedCharge();

            // Lump sum type 0 uses the action's fixed charge and -1 means none. Types 1–3 read a
            // per-user field and require a non-null user. Any other type falls back to the fixed
            // charge.
            if ( lumpSumType == 0 )
            {
                // new BigDecimal(double) keeps the exact binary value, so 0.1 becomes
                // 0.1000000000000000055511151231257827021181583404541015625.
                billing.setLumpSum( new BigDecimal( actionLumpSum ) );
            }
            else if ( lumpSumType == -1 )
            {
                billing.setLumpSum( null );
            }
            else
            {
                Double lumpSum = null;
                switch( lumpSumType )
                {
                    case 1:
                        lumpSum =  user.getValue( HDUsersAndGroups.FIELD_LUMP_SUM_1 );
                        break;

                    case 2:
                        lumpSum =  user.getValue( HDUsersAndGroups.FIELD_LUMP_SUM_2 );
                        break;

                    case 3:
                        lumpSum =  user.getValue( HDUsersAndGroups.FIELD_LUMP_SUM_3 );
                        break;
                }

                if ( lumpSum != null )
                {
                    actionLumpSum = lumpSum.doubleValue(); // use lump sum in Action as default value
                }
                billing.setLumpSum( new BigDecimal( actionLumpSum ) );
            }
        }

        billing.setHourlyRated( billingType != 1 ); //Alle ausser 'Fixer Betrag' werden wie die 'Std. Abrechnung' behandelt

        return billing;
    }
}
