package com.inet.helpdesk.core.data;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A full text search over the tickets whose result the database commands of a client read.
 */
public interface Searcher
{
    /**
     * Runs a search and stores its result under the search ID.
     * @param con the connection
     * @param searchID the ID of the search
     * @param searchWo where to search
     * @param searchText the text to search for
     * @param whereString a further condition, can be empty
     * @return the count of found tickets
     * @throws SQLException if the database fails
     */
    int prepareSearch( Connection con, int searchID, int searchWo, String searchText, String whereString ) throws SQLException;

    /**
     * Runs a search for the problems (ITIL) of a master and stores its result under the search ID.
     * @param con the connection
     * @param searchID the ID of the search
     * @param masterID the ID of the master
     * @param whereString a further condition, can be empty
     * @return the count of found tickets
     * @throws SQLException if the database fails
     */
    int prepareItilProblemSearch( Connection con, int searchID, String masterID, String whereString ) throws SQLException;

    /**
     * @return whether the search is finished
     */
    boolean isFinished();

    /**
     * Cancels the search
     */
    void cancelSearch();
}
