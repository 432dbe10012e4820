package com.inet.helpdesk.shared.communication;

import java.io.IOException;
import java.util.Map;

import com.inet.helpdesk.shared.model.CustomerDataSet;

/**
 * Remote interface of the client to read and write customers (locations).
 */
public interface CustomerDataAccess {

    /**
     * @param key the id of the customer
     * @return the customer
     * @throws IOException if the server fails
     */
    CustomerDataSet getCustomerData( int key ) throws IOException;

    /**
     * @param onlyActiveEntries whether only active customers are listed
     * @return the display names of the customers by their ids
     * @throws IOException if the server fails
     */
    Map<Integer, String> getAllDisplayNames( boolean onlyActiveEntries ) throws IOException;

    /**
     * Saves a customer; a new one gets its id.
     * @param data the customer
     * @return the saved customer
     * @throws IOException if the server fails
     */
    CustomerDataSet updateCustomerData( CustomerDataSet data ) throws IOException;
}
