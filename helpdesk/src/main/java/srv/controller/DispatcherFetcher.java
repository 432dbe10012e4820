package srv.controller;

import com.inet.helpdesk.shared.util.TypespecificIntMap;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import srv.ServerUtilities;
import srv.controller.ticket.Auftrag;
import srv.controller.ticket.attributes.Customer;

/**
 * Builds one tree row per customer ID found in column 4 of the inquiries. For example, three rows
 * with customer 7 give one row with count 3.
 */
public class DispatcherFetcher extends Fetcher
{

    /**
     * Konstruktor
     *
     * @param inquiries ResultSet mit der Kunden-ID in der vierten Spalte
     * @throws SQLException wenn das ResultSet zu wenige Spalten oder einen falschen Datentyp hat
     */
    public DispatcherFetcher(ResultSet inquiries) throws SQLException
    {
        // The map is empty and workflows is null, so the parent constructor adds no rows. Rows
        // come only from the loop below.
        super(new TypespecificIntMap<Auftrag>(), null, null, null, null);
        // The result set needs at least 4 columns, and column 4 must be of type INTEGER.
        if(inquiries.getMetaData().getColumnCount() >=4 && inquiries.getMetaData().getColumnType(4) == Types.INTEGER )
        {
            while(inquiries.next())
            {
                // A SQL NULL customer ID gives null here and the row is skipped.
                Integer customerId = (Integer) inquiries.getObject(4);
                //we do have some customers with group, lets add them:
                if(customerId != null)
                {
                    String customerName = ServerUtilities.getOpenOrderController().getAttributName(Auftrag.Field.ORT, customerId, true);
                    // No secondary attribute, never unread or highlighted, and version 0. Equal
                    // customers merge by count.
                    appendOrderDataToRows(new Customer(customerId, customerName), null, false, false, 0);
                }
            }
        }
        else
        {
            throw new SQLException("While fetching the Disptcher Inquiries: There are not enough columns in the ResultSet or the datatype was wrong. Number of Columns:"+inquiries.getMetaData().getColumnCount());
        }
    }
}
