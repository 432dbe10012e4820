package com.inet.helpdesk.core.model;

/**
 * This interface is provider like the object name Provider, but for relation information of specific objects. 
 */
public interface ResourceMembershipInformations {

    /**
     * The access not allowed.
     */
    int NO_ACCESS = 0;

    /**
     * Read access to an object.
     */
    int READ_ACCESS = 1;

    /**
     * Write access to the object (include read access).
     */
    int WRITE_ACCESS = 2;

    /**
     * Get the access to a resource of a user. The access may be read, write or no access, see constants
     * {@link #NO_ACCESS}, {@link #READ_ACCESS} and {@link #WRITE_ACCESS}.
     * 
     * @param resourceId the id of the resource for which the access type be returned.
     * @param userId the user id
     * @return the type of access, see constants  
     */
    int getAccessTypeForMembership( int resourceId, int userId );
}
