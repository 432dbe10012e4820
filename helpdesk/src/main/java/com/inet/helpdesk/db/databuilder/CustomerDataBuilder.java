/*
 * Turns "GebaeudeAll" rows into CustomerModels held in the CustomerDataProvider's map, and into
 * three-slot DataObjects carrying the comment, SLA priority and customer-specific values string.
 * It overrides setLoadingState to forward to the provider. As a result, the inherited getData
 * switches the provider into loading mode before the row loop and back out in its finally block,
 * even when the query fails. Deleted customers get a delete icon, and the others get a pair of
 * open and closed folder icons.
 */
package com.inet.helpdesk.db.databuilder;

import com.inet.helpdesk.core.provider.ResourceCache;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.dataprovider.CustomerDataProvider;
import com.inet.helpdesk.dialogs.orderdata.model.CustomerModel;
import com.inet.helpdesk.shared.util.TypespecificIntMap;
import com.inet.helpdesk.util.CommandHandler;

import inet.HelpDeskClient;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Specific implementation for {@link CustomerModel} data.
 */
public class CustomerDataBuilder extends AbstractDataBuilder {

    private static final String CUSTOMER_QUERY = "GebaeudeAll";
    private static final String CUSTOMER_CAPTION = "GebBezeichnung";
    /**
     * Number of objects in a {@link DataObject}.
     */
    public static final int OLD_INTERN_OBJECTS_COUNT = 3;
    /**
     * Array position in 'values'.
     */
    public static final int COMMENT_POSITION = 0;
    /**
     * Array position in 'values'.
     */
    public static final int SLA_PRIORITY_POSITION = 1;
    /**
     * Array position in 'values'.
     */
    public static final int VALUES_POSITION = 2;

    private CustomerDataProvider customerData;

    private TypespecificIntMap<CustomerModel> customers;

    public CustomerDataBuilder(CustomerDataProvider customerData,
                               CommandHandler commandHandler, HelpDeskClient logger) {
        super(CUSTOMER_QUERY, false, commandHandler, logger);
        this.customerData = customerData;
        // The map is fetched once here, and readData writes new customers into this reference.
        customers = customerData.getMap();
    }

    @Override
    protected void setLoadingState(boolean state) {
        // getData calls this with true just before iterating the rows and with false in its
        // finally block.
        customerData.setLoadingState(state);
    }

    @Override
    public DataObject readData(ResultSet rs) throws SQLException {
        int customerId = rs.getInt(CUSTOMER_KEY);
        String name = DataBuilderUtilities.getNotNullString(rs
                .getString(CUSTOMER_CAPTION));
        // Models already in the map are reused and updated, not replaced.
        CustomerModel customer = customers.get(customerId);
        if (customer == null) {
            customer = new CustomerModel(customerId);
            customers.put(customerId, customer);
        }
        customer.setName(name);
        DataObject otherObject = getDataObject(customerId, name, OLD_INTERN_OBJECTS_COUNT);
        // JDBC getInt yields 0 for a NULL SLA_PriID, so such a customer gets priority 0 in both
        // the model and the slot.
        customer.setSlaPriority(DataBuilderUtilities.evalInt(rs, SLA_SETTINGS,
                SLA_PRIORITY_POSITION, otherObject.getObjects()));
        customer.setComment(DataBuilderUtilities.evalString(rs, "Kommentar",
                COMMENT_POSITION, otherObject.getObjects()));
        customer.setCustomerSpecificValues(DataBuilderUtilities.evalString(rs, "Werte",
                VALUES_POSITION, otherObject.getObjects()));
        boolean deleted = rs.getInt(FLAGGED_DELETED) != 0;
        customer.setDeleted(deleted);
        otherObject.setValid(!deleted);
        // Validity depends only on the deleted flag, since this builder never calls
        // checkAccessible. Valid customers get open and closed folder images, and deleted ones get
        // a single delete image.
        if (otherObject.isValid()) {
            otherObject.setIcon(ResourceCache.getResourceImage("folder_open_16.gif"),
                    ResourceCache.getResourceImage("folder_closed_16.gif"));
        } else {
            otherObject.setIcon(ResourceCache.getResourceImage("delete_16.gif"));
        }
        return otherObject;
    }

    @Override
    public void finalDataValidation() {

    }

    @Override
    public void readData(ResultSet rs, HelpDeskClient logger) {
        // Updates only the model, using the same column mapping. Any exception is logged rather
        // than propagated, so a failing row may be partly applied.
        try {
            int customerId = rs.getInt(CUSTOMER_KEY);
            String name = DataBuilderUtilities.getNotNullString(rs
                    .getString(CUSTOMER_CAPTION));
            CustomerModel customer = customers.get(customerId);
            if (customer == null) {
                customer = new CustomerModel(customerId);
                customers.put(customerId, customer);
            }
            customer.setName(name);
            customer.setSlaPriority(rs.getInt(SLA_SETTINGS));
            customer.setComment(DataBuilderUtilities
                    .getNotNullString(rs.getString("Kommentar")));
            customer.setCustomerSpecificValues(DataBuilderUtilities
                    .getNotNullString(rs.getString("Werte")));
            customer.setDeleted(rs.getInt(FLAGGED_DELETED) != 0);
        } catch (Exception ex) {
            HelpDeskClient.stacktraceOut(ex, "CustomerDataBuilder", logger);
        }
    }

}
