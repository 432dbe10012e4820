package com.inet.helpdesk.core.provider;

import com.inet.helpdesk.core.model.TicketViewModel;
import com.inet.helpdesk.shared.model.DataObjectDescription;

import java.io.IOException;

/**
 * The resource provider creates a map with the external ids and the resourceIds.
 *  
 */
public interface CustomResourceProvider {

    /**
     * Return all id name pairs with the data object description
     * 
     * @return a array of the data object description
     * @throws IOException if the data cannot be loaded
     */
    DataObjectDescription[] getIdNamePairs() throws IOException;

    /**
     * Given an id, the internal helpdesk id will be returned.
     * 
     * @param externalId the external id
     * @param ticket the ticket of the requested id
     * @return the id of the resource in the helpdesk, if not available return null.
     * @throws IOException if the external file resource has not been loaded
     */
    Integer getResourceId( int externalId, TicketViewModel ticket ) throws IOException;
}
