package com.inet.helpdesk.plugins.pgp.server.dao;

import com.inet.helpdesk.plugins.pgp.shared.KeyInfo;

import java.sql.SQLException;
import java.util.Collection;

import javax.annotation.Nullable;

/**
 * An accessor for keys in a key store retrieved or otherwise used
 * in connection with PGP.
 *
 */

public interface KeyDataAccessor {


    /**
     * Retrieves the Id of the key in the database, which represents the private key for signing/decryption.
     */
    static final String PRIVATE_KEY_IDENTIFIER = "PRIVATE_KEY";

    /**
     * Initialises the data accessor. This method needs to be called at least
     * once.
     * @throws SQLException
     *             if the initialisation failed due to a database problem
     */
    void setup() throws SQLException;


    /**
     * Retrieves the key for a specific identifier. The identifier
     * is either a mail address or the {@link #PRIVATE_KEY_IDENTIFIER}.
     *
     * @param identifier
     *            the identifier, a mail address, or the {@link #PRIVATE_KEY_IDENTIFIER}.
     * @return the String containing the key or <code>null</code> if the key
     *         was not found
     * @throws SQLException
     *             if a database problem occurs
     */
    @Nullable
    String getKey(String identifier)
            throws SQLException;

    /**
     * Writes the key identified by the identifier to the database.
     * The identifier needs to be either a mail address or the {@link #PRIVATE_KEY_IDENTIFIER}.
     *
     * @param identifier
     *            the identifier, a mail address, or the {@link #PRIVATE_KEY_IDENTIFIER}.
     * @param key
     *            the String containing the key
     * @exception  SQLException
     *             if a database problem occurs
     */
    void putKey(String identifier, String key)
            throws SQLException;

    /**
     * Removes the key identified by the identifier from the database.
     * The identifier needs to be either a mail address or the {@link #PRIVATE_KEY_IDENTIFIER}.
     *
     * @param identifier
     *            the identifier, a mail address, or the {@link #PRIVATE_KEY_IDENTIFIER}.
     * @exception  SQLException
     *             if a database problem occurs
     */
    void removeKey(String identifier)
            throws SQLException;

    /**
     * Retrieves if an entry in the table exists with the given identifier.
     *
     * @param identifier
     *            the identifier, a mail address, or the {@link #PRIVATE_KEY_IDENTIFIER}.
     * @return
     *            if there is an entry in the table for this identifier
     * @throws SQLException
     *             if a database problem occurs
     */
    boolean containsIdentifier(String identifier)
            throws SQLException;


    /**
     * Gets all mail identifiers out of the database.
     *
     * @return a collection of all stored mail identifiers
     * @throws SQLException
     *             if a database problem occurs
     */
    Collection<String> getAllMailIdentifiers()
            throws SQLException;

    /**
     * Increments counters for key. This is done when a key is used for signing
     * or encryption.
     *
     * @param identifier
     *            the key to increment the counter
     * @throws SQLException
     *             if a database problem occurs
     */
    void incrementUseCounter(String identifier)
            throws SQLException;

    /**
     * Fills information about not expensively retrievable information about the
     * key with the identifier in keyInfo.
     *
     * @param identifier
     *            the identifier, a mail address, or the {@link #PRIVATE_KEY_IDENTIFIER}.
     * @param keyInfo the object which should be filled
     * @throws SQLException
     *             if a database problem occurs
     */
    void retrieveStats(String identifier, KeyInfo keyInfo)
            throws SQLException;
}
