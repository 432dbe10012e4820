/*
 * Serves customer records from tblGebaeude to remote callers as CustomerDataSet objects, reading
 * and writing rows through connections from the ConnectionFactory. Display names come from the
 * controller's Customer attribute cache rather than the database. Writes keep that cache in step
 * by updating or registering the Customer attribute for the changed row. Every database failure is
 * logged and rethrown as an IOException that carries only the message.
 */
package com.inet.helpdesk.data;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.servlets.rpc.ProxyPacketHandler;
import com.inet.helpdesk.shared.communication.CustomerDataAccess;
import com.inet.helpdesk.shared.model.CustomerDataSet;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import srv.ServerUtilities;
import srv.controller.OpenOrderController;
import srv.controller.ticket.attributes.AttributeCache;
import srv.controller.ticket.attributes.Customer;
import srv.controller.ticket.attributes.factory.CustomerFactory;

public class CustomerDataAccessImpl extends ProxyPacketHandler implements CustomerDataAccess {

    private static final String CUSTOMER_SELECT = "SELECT * FROM tblGebaeude WHERE GebID = ?";

    private final ConnectionFactory connectionFactory;
    private final OpenOrderController controller;

    public CustomerDataAccessImpl(OpenOrderController controller, ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
        this.controller = controller;
    }

    @Override
    public CustomerDataSet getCustomerData(int key) throws IOException {
        Connection con = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        try {
            con = connectionFactory.getConnection();
            pst = con.prepareStatement(CUSTOMER_SELECT);
            pst.setInt(1, key);
            rs = pst.executeQuery();
            // When no row has this id, the cursor is not on a row, so the column reads throw and
            // the caller receives an IOException.
            rs.next();
            return getCustomerFromResultSet(rs);
        } catch (Exception ex) {
            HDLogger.error(ex);
            throw new IOException(ex.getMessage());
        } finally {
            close(con, pst, rs);
        }
    }

    @Override
    public Map<Integer, String> getAllDisplayNames(boolean onlyActiveEntries) throws IOException {
        AttributeCache<Customer> cache = controller.getCache(Customer.class);
        Map<Integer, String> map = new HashMap<>();
        for (int id : cache.getAllKeys()) {
            Customer customer = cache.get(id);
            // With onlyActiveEntries set, customers whose isValid is false are left out; with it
            // unset, every cached customer is included.
            if (customer != null && (!onlyActiveEntries || customer.isValid())) {
                map.put(customer.getKey(), customer.getDisplayValue());
            }
        }
        return Collections.unmodifiableMap(map);
    }

    @Override
    public Class<?> getRemoteInterface() {
        return CustomerDataAccess.class;
    }

    @SuppressWarnings("resource")
    @Override
    public CustomerDataSet updateCustomerData(CustomerDataSet data) throws IOException {
        Connection con = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        try {
            con = connectionFactory.getConnection();
            // A scrollable, updatable result set lets the same query serve both editing an
            // existing row and inserting a new one.
            pst = con.prepareStatement(CUSTOMER_SELECT, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
            pst.setInt(1, data.getGebId());
            rs = pst.executeQuery();
            // An id above -1 means an existing customer, and that row must exist for next() to
            // land on it. Any other id, such as -1, selects no row, and the method switches to the
            // insert row.
            if (data.getGebId() > -1) {
                rs.next();
            } else {
                rs.moveToInsertRow();
            }
            rs.updateString("GebBezeichnung", data.getName());
            rs.updateString("Kommentar", data.getComment());
            rs.updateString("Adresse", data.getAddress());
            rs.updateString("Werte", data.getValues());
            rs.updateInt("SLA_PriID", data.getSlaPriority());
            rs.updateInt("geloescht", data.isDeleted() ? 1 : 0);
            if (data.getGebId() > -1) {
                rs.updateRow();
                // Refreshes the cached Customer attribute from the updated row so the cache
                // matches the database.
                new CustomerFactory().createAttributeFromResult(controller.getAttribute(Customer.class, rs), rs, false);
            } else {
                rs.insertRow();
                // Moves to the last row, taken as the newly inserted one, so the controller can
                // register it and the returned data set is read from it.
                rs.last();
                controller.getAttribute(Customer.class, rs);
            }

            // Signals the change together with the deletion flag.
            ServerUtilities.conti.setChanged(2, data.isDeleted());
            return getCustomerFromResultSet(rs);
        } catch (Exception ex) {
            HDLogger.error(ex);
            throw new IOException(ex.getMessage());
        } finally {
            close(con, pst, rs);
        }
    }

    private static CustomerDataSet getCustomerFromResultSet(ResultSet rs) throws SQLException {
        CustomerDataSet customer = new CustomerDataSet();
        customer.setGebId(rs.getInt("GebID"));
        customer.setName(rs.getString("GebBezeichnung"));
        customer.setComment(rs.getString("Kommentar"));
        customer.setAddress(rs.getString("Adresse"));
        customer.setValues(rs.getString("Werte"));
        customer.setDeleted(rs.getInt("geloescht") != 0);
        customer.setSlaPriority(rs.getInt("SLA_PriID"));
        return customer;
    }

    /**
     * Closes in reverse order of opening. Each close swallows its own failure so the rest still
     * run, and null arguments left by an early failure are skipped.
     */
    private static void close(Connection con, PreparedStatement pst, ResultSet rs) {
        if (rs != null) {
            try {
                rs.close();
            } catch (Throwable ignore) { }
        }
        if (pst != null) {
            try {
                pst.close();
            } catch (Throwable ignore) { }
        }
        if (con != null) {
            try {
                con.close();
            } catch (Throwable ignore) { }
        }
    }
}
