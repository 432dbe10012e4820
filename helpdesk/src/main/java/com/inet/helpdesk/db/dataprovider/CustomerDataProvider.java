/*
 * Serves customers by ID from a map, first waiting for any running load to finish.
 */
package com.inet.helpdesk.db.dataprovider;

import com.inet.helpdesk.dialogs.orderdata.model.CustomerModel;
import com.inet.helpdesk.shared.util.TypespecificIntMap;

import inet.HelpDeskClient;

public class CustomerDataProvider extends AbstractDataProvider<CustomerModel> {

    static final String DESCRIPTION = "customer data";

    private TypespecificIntMap<CustomerModel> customers = new TypespecificIntMap<>();

    /**
     * Never returns null. An unknown ID gets a new customer, marked deleted and stored in the map,
     * so later calls for that ID return the same object. ID -1 also gets the translated
     * "nichtgesetzt" name.
     */
    public CustomerModel getCustomer(int customerID) {
        blockGetWhileLoading();

        CustomerModel customer = customers.get(customerID);
        if (customer == null) {
            customer = new CustomerModel(customerID);
            if (customerID == -1) {
                customer.setName(HelpDeskClient.getTranslation("nichtgesetzt"));
            }
            customers.put(customerID, customer);
            customer.setDeleted(true);
        }

        return customer;
    }

    public TypespecificIntMap<CustomerModel> getMap() {
        return customers;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }
}
