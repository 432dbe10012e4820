package com.inet.helpdesk.search;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.Searcher;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.StringTokenizer;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.store.FSDirectory;

import srv.ServerUtilities;

/**
 * Searches tickets in the Lucene indexes and stores the matching ticket IDs
 * with a rank in tblSearchresult.
 */
public class SearcherImpl implements Searcher {

    private static final int MAX_SEARCH_RESULTS = 20000;

    private static final String FALSE = "false";

    private static final String WHERE_START = FALSE + " AND ";

    private static final int MAX_IN_COUNT = 350;

    /** Pitch of the ranking per search result group. */
    private static final int RANKING_DECREMENT = 1000;

    /** Starting value for the decrements for sorting the search results according to the rank. */
    private static final int MAX_RANKING_VALUE = 32000;

    /** Number of ranking groups after the top 3 results. */
    private static final int PAST_TOP3_RANKING_GROUP_COUNT = 10;

    /** Initial capacity for the ID lists of the IN clauses. */
    private static final int LARGE_STRING_BUILDER_SIZE = 10000;

    /** Initial capacity for query strings. */
    private static final int MEDIUM_STRING_BUILDER_SIZE = 200;

    /** Initial capacity for single search terms. */
    private static final int SMALL_STRING_BUILDER_SIZE = 20;

    /**
     * Maximum time in ms to wait for a query thread.
     */
    private static final int MAX_QUERY_WAIT = 40000;

    /** constant for searching in the general, subject and ticket text fields */
    public static final int SEARCH_IN_ALL_FIELDS = 7;

    static final String DELETE_SEARCH_RESULT = "DELETE FROM tblSearchresult WHERE SearchID = ?";

    private static final String OR = " OR ";

    private static final String TICKET_INDEX_LOCATION = SearchIndexDirectoryManager.searchIndexDirectoryAbsolutePath();

    private static final String REA_INDEX_LOCATION = SearcherImpl.TICKET_INDEX_LOCATION + File.separatorChar
            + "reaindex";

    /** Field to trigger the cancellation of a search. */
    private boolean cancel = false;

    private boolean finished;

    /**
     * Cancels the search before its next database query is started.
     * @see com.inet.helpdesk.core.data.Searcher#cancelSearch()
     */
    @Override
    public void cancelSearch() {
        cancel = true;
    }

    /** Helper function for detecting the completion of the search.
     * @see com.inet.helpdesk.core.data.Searcher#isFinished()
     */
    @Override
    public boolean isFinished() {
        return finished;
    }

    /**
     * @see com.inet.helpdesk.core.data.Searcher#prepareItilProblemSearch(Connection, int, String, String)
     */
    @Override
    public int prepareItilProblemSearch( Connection con, int searchID, String masterID, String whereString ) throws SQLException {
        finished = false;
        if( masterID == null || masterID.length() == 0 ) {
            throw new SQLException( "No master id." );
        }
        deleteOldResults( con, searchID );
        int andPos = whereString.indexOf( " AND" );
        boolean andAvailable = andPos > -1;
        if( andAvailable ) {
            // check whether the master itself matches the conditions
            PreparedStatement statement = null;
            try {
                statement = con.prepareStatement( "SELECT AufID FROM tblAuftraege WHERE AufID = ?"
                        + whereString.substring( andPos ) );
                statement.setString( 1, masterID );
                ResultSet rs = statement.executeQuery();
                if( rs.next() ) {
                    // the master matches, so the conditions are not applied to the relations
                    andAvailable = false;
                }
                rs.close();
            } catch( SQLException er ) {
                throw er;
            } finally {
                if( statement != null ) {
                    try {
                        statement.close();
                    } catch( Throwable e ) {
                        // ignore
                    }
                }
            }
        }
        StringBuilder sqlBuf = new StringBuilder(MEDIUM_STRING_BUILDER_SIZE);
        if( whereString.startsWith( FALSE ) ) {
            sqlBuf.append( "INSERT INTO tblSearchresult(BunID, SearchID, Rank) SELECT DISTINCT tblAuftraege.AufID, " )
                    .append( searchID )
                    .append(
                            ", 0 FROM tblAuftraege, qryItilValidRelations, tblItil Where qryItilValidRelations.MasterAufID = " );
            sqlBuf.append( "? " ).append( "AND tblItil.ItiID = tblAuftraege.ItiID AND (" ).append(
                    whereString.substring( WHERE_START.length() ) ).append( "OR tblItil.protectedContent = 0)" );
        } else {
            sqlBuf.append( "INSERT INTO tblSearchresult(BunID, SearchID, Rank) SELECT DISTINCT tblAuftraege.AufID, " )
                    .append( searchID ).append(
                            ", 0 FROM tblAuftraege, qryItilValidRelations Where qryItilValidRelations.MasterAufID = " );
            sqlBuf.append( "?" );
        }

        if( andAvailable ) {
            sqlBuf
                    .append(
                            " AND (qryItilValidRelations.MasterAufID = tblAuftraege.AufID OR (qryItilValidRelations.SlaveAufID = tblAuftraege.AufID" )
                    .append( whereString.substring( andPos ) ).append( "))" );
        } else {
            sqlBuf
                    .append(
                            " AND (qryItilValidRelations.MasterAufID = tblAuftraege.AufID OR qryItilValidRelations.SlaveAufID = tblAuftraege.AufID)" );
        }
        PreparedStatement itilStatement = null;
        try {
            if( !cancel ) {
                itilStatement = con.prepareStatement( sqlBuf.toString() );
                itilStatement.setString( 1, masterID );
                itilStatement.execute();
            } else {
                cancel = false;
            }
        } catch( SQLException error ) {
            throw wasTimeoutException( error );
        } finally {
            if( itilStatement != null ) {
                try {
                    itilStatement.close();
                } catch( SQLException e ) {
                    // ignore
                }
            }
            finished = true;
        }

        return searchID;
    }

    /**
     * @see com.inet.helpdesk.core.data.Searcher#prepareSearch(Connection, int, int, String, String)
     */
    @Override
    public int prepareSearch( Connection con, int searchID, int searchWo, String searchText, String whereString ) throws SQLException {
        if( whereString == null ) {
            whereString = "";
        }

        finished = false;

        deleteOldResults( con, searchID );

        try {
            if( searchText != null ) {
                searchText = searchText.replaceAll( "[*]+", "*" );
                if( searchText.trim().equals("?*") || searchText.trim().equals("*?") || searchText.equals("*") ) {
                    searchText = ""; // search for all not supported
                }
            }

            ArrayList<String> searchTerms = new ArrayList<>();

            /****************************************************************************************************
             * If the number of quotes is odd, the last quote is removed so that the QueryParser does not fail.
             */
            if( searchText != null ) {
                int index = 0;
                int charCount = 0;
                while( index != -1 ) {
                    index = searchText.indexOf( '\"', index );
                    if( index != -1 ) {
                        charCount++;
                        index++;
                    }
                }
                if( charCount % 2 == 1 ) { // uneven
                    String rev_text = new StringBuilder( searchText ).reverse().toString(); // reversing the String will find the last quote not the first
                    rev_text = rev_text.replaceFirst( "[\"]", " " ); // remove the last double quote sign
                    searchText = new StringBuilder( rev_text ).reverse().toString(); //reverse back
                }

                /** Search texts like 111-222 are not split into search terms; only the where condition is used then. */
                if( !searchText.matches( "^[0-9]+-[0-9]+$" ) ) {

                    if( searchText.length() > 0 ) {
                        // remove empty quotes
                        searchText = searchText.replaceAll( "\" *\"", "" ).trim();
                        /*********************************************************************************************
                         * We also want to remove special characters and the like if they are by themselves without text anywhere else
                         *********************************************************************************************/
                        searchText = searchText.replaceAll("(^| )[\\<\\>!@\\./_,:;\\-=\\?'\\[\\]\\(\\)\\{\\}\\\\\\|\\$%\\&\\+]( |$)", " ").trim();

                        // substitute parentheses with a single whitespace
                        searchText = searchText.replaceAll( "[()]", " " ).trim();

                        // a leading minus excludes a term
                        searchText = searchText.replace( " -", " NOT " );

                        // escape the Lucene special characters, but keep the wildcards
                        searchText = QueryParser.escape( searchText );

                        searchText = searchText.replace( "\\*", "*" ); // keep the * wildcard
                        searchText = searchText.replace( "\\?", "?" ); // keep the ? wildcard
                    }

                    /** Splitting the tokens in the searchText. */
                    StringBuilder parsedString = new StringBuilder( SMALL_STRING_BUILDER_SIZE );
                    StringTokenizer tokenizer = new StringTokenizer( searchText, " \u00A0" );
                    String mergedToken = "";

                    /** Building the search terms; AND, OR and NOT are joined with the following term. */
                    while( tokenizer.hasMoreElements() ) {
                        String token = tokenizer.nextToken();

                        /** Operators are collected and added together with the next term. */
                        if( !token.equals( "AND" ) && !token.equals( "OR" ) && !token.equals( "NOT" ) ) {

                            if( parsedString.length() > 0 ) {
                                parsedString.append( " " );
                            }

                            /** A token starting with an escaped quote begins a phrase; the following tokens
                             * are added up to the closing quote.
                            */
                           if( token.startsWith( "\\\"" ) ) {

                               StringBuilder phraseToken = new StringBuilder( token );
                               // append the next tokens until the phrase ends with a quote
                               while( tokenizer.hasMoreElements() && phraseToken.charAt( phraseToken.length() - 1 ) != '"' ) {
                                   phraseToken.append( " " );
                                   phraseToken.append( tokenizer.nextToken() );
                               }

                               // change token to start building the parsedString
                               token = phraseToken.toString();

                               // unescape the quotes added by QueryParser.escape
                               token = token.replace( "\\\"", "\"" );
                            }

                            /** Checking, whether the token includes separators like in an e-mail address or a path. */
                            if( token.matches( "\\S*[/._@\\\\()\\[\\]{}-]\\S*" ) ) {
                                if( token.matches( "\\S*[\"]\\S*[\"]\\S*" ) ) { // a quoted phrase: search the words as phrase and the text with wildcards
                                    parsedString = new StringBuilder( SMALL_STRING_BUILDER_SIZE ); // new since it is a new added unit
                                    parsedString.append( "\"" );
                                    parsedString.append( token.replaceAll("[^\\p{L}\\p{N}]", " " ).trim() ); // Replace everything except letters and digits before putting in quotation marks.
                                    parsedString.append( "\"" );
                                    parsedString.append( " AND *" );
                                    parsedString.append( token.substring( 1, token.length() - 1 ) );
                                    parsedString.append( "*" );
                                    addMergedSearchTerm( searchTerms, mergedToken, parsedString.toString() );
                                } else { // search the token with wildcards
                                    parsedString = new StringBuilder( SMALL_STRING_BUILDER_SIZE ); // new since it is a new added unit
                                    parsedString.append( "*" );
                                    parsedString.append( token );
                                    parsedString.append( "*" );
                                    addMergedSearchTerm( searchTerms, mergedToken, parsedString.toString() );
                                }
                            } else {
                                /** Pending operators are appended together with this token to the previous search term. */
                                if( mergedToken.length() > 0 && searchTerms.size() > 0 ) {
                                    parsedString = new StringBuilder( SMALL_STRING_BUILDER_SIZE );
                                    parsedString.append( " " );
                                    parsedString.append( mergedToken );
                                    parsedString.append( " " );
                                    parsedString.append( token );
                                    searchTerms.add( ( searchTerms.size() - 1 ), searchTerms
                                            .remove( searchTerms.size() - 1 )
                                            + parsedString.toString() );
                                } else {
                                    // search term without a previous term
                                    // to combine the operators with
                                    addMergedSearchTerm( searchTerms, mergedToken, token );
                                }
                            }
                            // reset the collected operators
                            mergedToken = "";

                        } else {
                            // collect the operator
                            mergedToken = ( mergedToken + " " + token ).trim();
                        }
                    }
                }
            }


            /**
             * The tables are joined in the where clause.
             */
            boolean withUsers = whereString.toLowerCase().indexOf( "tbluser" ) != -1;

            StringBuilder whereStart = new StringBuilder( " WHERE " );
            whereStart.append( " tblAuftraege.BunID = tblBuendel.BunID " );

            String fromString = " FROM tblAuftraege, tblBuendel ";
            if( withUsers ) {
                fromString += ", tblUser ";
                whereStart.append( " AND tblAuftraege.UsrID = tblUser.UsrID " );
            }

            ArrayList<SqlQueryThread> queryThreads = new ArrayList<>();

            /****************************************************************************************************
             * Determining the fields that can be searched through.
             */
            StringBuilder searchQuery = determineSearchFields( searchWo, searchTerms );


            /****************************************************************************************************
             * Without search terms only the where condition is used, else the Lucene indexes are searched.
             */
            if( searchQuery.length() == 0 ) {

                /**************************************************************************************************************************
                 * A where condition starting with 'OR' and having more closing than opening parentheses
                 * is prefixed with 'AND ( 1=0 '.*/
                if (whereString.startsWith("OR ")) {
                    int indexKlammer = 0;
                    int countOffeneKlammern = 0;
                    // all '(' are counted via indexOf:
                    indexKlammer = whereString.indexOf("(");
                    while (indexKlammer > -1) {
                        indexKlammer = whereString.indexOf("(", indexKlammer + 1);
                        countOffeneKlammern++;
                    }
                    // ... and all ')' in the same way:
                    indexKlammer = whereString.indexOf(")");
                    int countGeschlosseneKlammern = 0;
                    while (indexKlammer > -1) {
                        indexKlammer = whereString.indexOf(")", indexKlammer + 1);
                        countGeschlosseneKlammern++;
                    }
                    if (countGeschlosseneKlammern > countOffeneKlammern) {
                        whereString = " AND ( 1=0 " + whereString;
                    }
                }
                /*************************************************************************************************************************/

                String query = "INSERT INTO tblSearchresult (SearchID, BunID, Rank) SELECT " + searchID
                        + ", tblBuendel.BunID as BunID, 10000 " + fromString + whereStart
                        + whereString + " GROUP BY tblBuendel.BunID";

                SqlQueryThread queryThread = new SqlQueryThread( query, con, false );

                if( !cancel ) {
                    queryThread.start();

                    queryThread.join(MAX_QUERY_WAIT);
                } else {
                    cancel = false;
                }

                if(queryThread.wasError()) {
                    finished = true;
                    throw queryThread.getError();
                }

            } else {
                /** Logging the where condition. */
                HDLogger.debug( whereString );
                /** Ticket IDs found in the Lucene indexes. */
                LinkedHashSet<String> bunids = null;

                /** With a condition on the user, the general field is only searched in actions visible to users. */
                if (whereString.contains("tblAuftraege.UsrID") || whereString.contains("tblUser.UsrID")) {

                    /** Search all selected fields except the general field. */
                    StringBuilder restrictedQuery = determineSearchFields((searchWo &= ~4), searchTerms);
                    HDLogger.debug( restrictedQuery );

                    /** Retrieving the results of the lucene search. */
                    bunids = processLuceneSearch( restrictedQuery.toString() );
                    HDLogger.debug( bunids );

                    /** Search the general field, restricted to the actions visible to users. */
                    restrictedQuery = determineSearchFields( 4, searchTerms );
                    HDLogger.debug( restrictedQuery );

                    String restrictions = getUserRestrictions();

                    restrictions = restrictions.replace( "-", "\\-" );
                    bunids.addAll( processLuceneSearch( restrictedQuery.toString() + restrictions ) );
                    HDLogger.debug( bunids );

                } else {
                    try {
                        HDLogger.debug("Search Query :" + searchQuery.toString());
                        bunids = processLuceneSearch(searchQuery.toString());
                    }catch(SQLException sqle){
                        HDLogger.debug("Search Query error :"+sqle.getMessage());
                        String msg = sqle.getMessage();
                        if(msg != null && msg.toLowerCase().contains("maxclausecount")){
                            bunids = new LinkedHashSet<>();
                            bunids.add("all");
                        } else if(msg != null && msg.toLowerCase().contains("cannot parse")){
                            bunids = processLuceneSearch(searchQuery.toString().replaceAll("\"", ""));
                        } else {
                            throw sqle;
                        }
                    }
                }

                /** The Lucene results are combined with the where condition in the database query. */
                whereStart.append( " AND " );

                /** A where condition starting with OR is put in parentheses. */
                if( whereString.startsWith( "OR " ) ) {
                    whereStart.append( " ( " );
                }

                String query = "SELECT tblBuendel.BunID as BunID" + fromString + whereStart;
                if( bunids  != null ) {

                    if( bunids.size() > 0 && !bunids.contains( "all" ) ) {
                        /* restrict to the tickets found by Lucene */
                        query +=  " tblAuftraege.BunID IN (";
                    }



                    queryThreads = executeSearchThreads(con, bunids.toArray(), query, whereString);
                    /**
                     * Collects the ticket IDs found by all query threads.
                     */
                    LinkedHashSet<String> resultids = getResultsFromQuery(queryThreads);
                    HDLogger.debug( "resultids :" + resultids.toString() );
                    if(!cancel) {
                        insertIntoSearchResults( con, searchID, resultids );
                    }
                    else {
                      cancel = false;
                    }
                }
            }
        } catch( Exception e ) {
            finished = true;
            throw wasTimeoutException( e );
        }
        finished = true;
        return searchID;
    }

    private String getUserRestrictions() {
        // Add all Action's which aren't visible
        Statement statement = null;
        ResultSet resultset = null;
        Connection con = null;
        String restrictions = "";
        try {
            if( ServerUtilities.isDatabaseConnectionValid() ) {
                con = ServerUtilities.getJJServer().getConnection( "HDS" );
                statement = con.createStatement();
                resultset = statement.executeQuery( "SELECT AktID FROM tblAktionen Where UserInVis = 0" );
                while( resultset.next() ) {
                    if( restrictions.length() == 0 ) {
                        restrictions = "AND (aktid:" + resultset.getString( 1 );
                    } else {
                        restrictions += " OR aktid:" + resultset.getString( 1 );
                    }
                }
            }
        } catch( Throwable e ) {
            HDLogger.error( e );
            SQLException sqlException = new SQLException( "Indexer" );
            sqlException.initCause( e );
            HDLogger.error( sqlException );
        } finally {
            try {
                if( resultset != null ) {
                    resultset.close();
                }
            } catch( Throwable e ) {
                // ignore
            }
            try {
                if( statement != null ) {
                    statement.close();
                }
            } catch( Throwable e ) {
                // ignore
            }
            try {
                if( con != null ) {
                    con.close();
                }
            } catch( Throwable e ) {
                // ignore
            }
        }
        if( restrictions.length() > 0 ) {
            restrictions += ")";
        }
        return restrictions;
    }


    /**
     * Retrieval of the IDs from the previously (in threads) executed DB commands. It returns the combined IDs of all these commands.
     *
     * @param queryThreads the started query threads
     * @return the combined IDs of all threads
     *
     * @throws InterruptedException
     * @throws SQLException
     */
    private static LinkedHashSet<String> getResultsFromQuery(ArrayList<SqlQueryThread> queryThreads) throws InterruptedException, SQLException {
        LinkedHashSet<String> resultids = new LinkedHashSet<>();
        for(SqlQueryThread thread : queryThreads){
            // Waiting for the thread or an time-out...
            thread.join(MAX_QUERY_WAIT);
            if(thread.wasError()){
                throw thread.getError();
            }
            resultids.addAll(thread.getBunIDs());
        }
        HDLogger.debug( "Gefundenen Tickets :" + resultids.size() );
        return resultids;
    }

    /** Starts query threads that select the tickets found by Lucene, restricted by the where condition.
     *
     * @param con the database connection
     * @param possibleBunids the ticket IDs found by Lucene, or "all"
     * @param query the start of the query
     * @param whereString the where condition
     * @return the started query threads
     *
     * @throws CorruptIndexException
     * @throws IOException
     * @throws SQLException
     */
    private static ArrayList<SqlQueryThread> executeSearchThreads(Connection con, Object[] possibleBunids, String query, String whereString)
            throws CorruptIndexException, IOException, SQLException {
        /** Buffer for the ID list of an IN clause. */
        StringBuilder bunids = new StringBuilder(LARGE_STRING_BUILDER_SIZE);
        /** ArrayList containing several threads to query the database. */
        ArrayList<SqlQueryThread> queryThreads = new ArrayList<>();

        if(possibleBunids.length > 0){
            SqlQueryThread queryThread;
            /** If all tickets have to be searched, a single thread handles that. */
            if(((String)possibleBunids[0]).equals("all")){
                if( query.toLowerCase().trim().endsWith( "and" ) ) {
                    query += "1=1";
                }
                if( whereString.toLowerCase().startsWith( "or " ) ) {
                    whereString = " 1=1 " + whereString;
                }
                queryThread = new SqlQueryThread(query + whereString + " GROUP BY tblBuendel.BunID", con, true);
                queryThreads.add(queryThread);
                queryThread.start();
            }else{
                /** A certain list of ticket IDs has to be searched in. */
                for( int i = 0; i < possibleBunids.length; i++ ) {
                    if( bunids.length() == 0 ) {
                        bunids.append( possibleBunids[i] );
                    } else {
                        bunids.append( ", " + possibleBunids[i] );
                    }
                    /** A query thread is started for each block of MAX_IN_COUNT IDs. */
                    if( (i != 0) && (i % MAX_IN_COUNT == 0) ) {
                        queryThread = new SqlQueryThread(query + bunids.toString() + ") " + whereString + " GROUP BY tblBuendel.BunID", con, true);
                        queryThreads.add(queryThread);
                        queryThread.start();
                        /** The buffer is reset for the next block of IDs. */
                        bunids.delete( 0, bunids.length() );
                    }
                }

                /** A last thread is started for the remaining IDs. */
                if( bunids.length() > 0 ) {
                    queryThread = new SqlQueryThread(query + bunids.toString() + ") " + whereString + " GROUP BY tblBuendel.BunID", con, true);
                    queryThreads.add(queryThread);
                    queryThread.start();
                }
            }
        }else if(whereString.startsWith("OR")) {
            /** Without Lucene results, a where condition starting with OR can still match tickets. */
            SqlQueryThread queryThread = new SqlQueryThread(query + " 1=0 " + whereString + " GROUP BY tblBuendel.BunID", con, true);
            queryThreads.add(queryThread);
            queryThread.start();
        }
        return queryThreads;
    }

    /**
     * Inserts the found ticket IDs with a descending rank into tblSearchresult.
     *
     * @param con the database connection
     * @param searchID the ID of the search
     * @param resultids the found ticket IDs in ranking order
     * @throws SQLException
     * @throws InterruptedException
     */
    private static void insertIntoSearchResults(Connection con, int searchID, LinkedHashSet<String> resultids)
            throws SQLException, InterruptedException {
        /** The ticket IDs are broken into groups; this is the number of tickets per group. */
        int count = resultids.size();
        int groupElementCount = count / PAST_TOP3_RANKING_GROUP_COUNT;
        if( (count % PAST_TOP3_RANKING_GROUP_COUNT) > 0 ) {
            groupElementCount++;
        }

        ArrayList<SqlQueryThread> queryThreads = new ArrayList<>();
        int ranking = MAX_RANKING_VALUE;
        /** Comma separated list of the ticket IDs of the current group. */
        StringBuilder bunids = new StringBuilder(LARGE_STRING_BUILDER_SIZE);
        String[] res = new String[count];
        resultids.toArray(res);
        for( int i = 0, j = 0; i < count; i++, j++ ) {// j = counter

            if( bunids.length() > 0 ) {
                bunids.append( ", " );
            }
            bunids.append(res[i]);

            /**
             * The top 3 results get their own rank; after that, the rank decreases per group.
             */
            if(i < 3 || (j % groupElementCount) == (groupElementCount - 1)){
                ranking -= RANKING_DECREMENT;
            }

            StringBuilder copyinto = null;
            if( i < 3 ) {
                copyinto = createInsertStatement( searchID, ranking, bunids.toString() );
            } else if( j % MAX_IN_COUNT == 0 ) {
                copyinto = createInsertStatement( searchID, ranking, bunids.toString() );
            } else if( ( j % groupElementCount ) == (groupElementCount - 1) ) {
                copyinto = createInsertStatement( searchID, ranking, bunids.toString() );
                j = 0;
            }

            if( copyinto != null && copyinto.length() > 0 ) {
                SqlQueryThread queryThread = new SqlQueryThread(copyinto.toString(), con, false);
                queryThreads.add(queryThread);
                queryThread.start();
                bunids.delete( 0, bunids.length() );
                copyinto.delete( 0, copyinto.length() );
            }
        }

        if( bunids.length() > 0 ) {
            ranking -= RANKING_DECREMENT;
            StringBuilder copyinto = createInsertStatement( searchID, ranking, bunids.toString() );
            SqlQueryThread queryThread = new SqlQueryThread(copyinto.toString(), con, false);
            queryThreads.add(queryThread);
            queryThread.start();
        }

        /**
         * Waiting for all insert threads and rethrowing their errors.
         */
        for(SqlQueryThread thread : queryThreads){
            thread.join(MAX_QUERY_WAIT);
            if(thread.wasError()){
                throw thread.getError();
            }
        }

    }

    /**
     * Creates an INSERT statement which stores the given ticket IDs with the given rank.
     *
     * @param searchID the ID of the search
     * @param ranking the rank of the tickets
     * @param bunids comma separated ticket IDs
     * @return the statement
     */
    private static StringBuilder createInsertStatement( int searchID, int ranking, String bunids ) {
        StringBuilder copyinto = new StringBuilder(
                "INSERT INTO tblSearchresult (SearchID, BunID, Rank) SELECT " );
        copyinto.append( searchID );
        copyinto.append( ", BunID, " );
        copyinto.append( ranking );
        copyinto.append( " FROM tblBuendel WHERE tblBuendel.BunID IN (" );
        copyinto.append( bunids );
        copyinto.append( ")" );
        return copyinto;
    }

    /**
     * Determines the fields which are searched through.
     *
     * @param searchWo   bit field of the fields to search in
     * @param searchText is the search term.
     * @return a query string in lucene search language
     */
    static StringBuilder determineSearchFields(int searchWo, String searchText) {
        StringBuilder queryString = new StringBuilder(MEDIUM_STRING_BUILDER_SIZE);

        if( searchText != null && searchText.length() > 0 ) {
            int rest = searchWo;
            if( (rest & 4) == 4 ) {
                queryString.append( "(was:(" ); // allgemeines Feld
                queryString.append( searchText );
                queryString.append( ")" );
            }
            if( (rest & 2) == 2 ) {
                if( queryString.length() > 0 ) {
                    queryString.append( " OR " );
                } else {
                    queryString.append( "(" );
                }
                queryString.append( "betreff:(" ); // Betreff-Feld
                queryString.append( searchText );
                queryString.append( ")" );
            }
            if( (rest & 1) == 1 ) {
                if( queryString.length() > 0 ) {
                    queryString.append( " OR " );
                } else {
                    queryString.append( "(" );
                }
                queryString.append( "auftrag:(" ); // Auftragstext
                queryString.append( searchText );
                queryString.append( ")" );
            }

            if( ( rest & 8 ) == 8 ) {
                if( queryString.length() > 0 ) {
                    queryString.append( " OR " );
                } else {
                    queryString.append( "(" );
                }
                queryString.append( "bunfeld1:(" ); // Benutzerfeld 1
                queryString.append( searchText );
                queryString.append( ")" );
            }
            if( ( rest & 16 ) == 16 ) {
                if( queryString.length() > 0 ) {
                    queryString.append( " OR " );
                } else {
                    queryString.append( "(" );
                }
                queryString.append( "bunfeld2:(" ); // Benutzerfeld 2
                queryString.append( searchText );
                queryString.append( ")" );
            }
            if( ( rest & 32 ) == 32 ) {
                if( queryString.length() > 0 ) {
                    queryString.append( " OR " );
                } else {
                    queryString.append( "(" );
                }
                queryString.append( "bunfeld3:(" ); // Benutzerfeld 3
                queryString.append( searchText );
                queryString.append( ")" );
            }
            if( ( rest & 64 ) == 64 ) {
                if( queryString.length() > 0 ) {
                    queryString.append( " OR " );
                } else {
                    queryString.append( "(" );
                }
                queryString.append( "bunfeld4:(" ); // Benutzerfeld 4
                queryString.append( searchText );
                queryString.append( ")" );
            }
            if( ( rest & 128 ) == 128 ) {
                if( queryString.length() > 0 ) {
                    queryString.append( " OR " );
                } else {
                    queryString.append( "(" );
                }
                queryString.append( "bunfeld5:(" ); // Benutzerfeld 5
                queryString.append( searchText );
                queryString.append( ")" );
            }
            if( ( rest & 256 ) == 256 ) {
                if( queryString.length() > 0 ) {
                    queryString.append( " OR " );
                } else {
                    queryString.append( "(" );
                }
                queryString.append( "bunfeld6:(" ); // Benutzerfeld 6
                queryString.append( searchText );
                queryString.append( ")" );
            }
            if( ( rest & 512 ) == 512 ) {
                if( queryString.length() > 0 ) {
                    queryString.append( " OR " );
                } else {
                    queryString.append( "(" );
                }
                queryString.append( "bunfeld7:(" ); // Benutzerfeld 7
                queryString.append( searchText );
                queryString.append( ")" );
            }
            if( ( rest & 1024 ) == 1024 ) {
                if( queryString.length() > 0 ) {
                    queryString.append( " OR " );
                } else {
                    queryString.append( "(" );
                }
                queryString.append( "spezfeld:(" ); // Spezialfeld
                queryString.append( searchText );
                queryString.append( ")" );
            }
            if( queryString.length() > 0 ) {
                queryString.append( ")" ); // Text schliessen
            }

        }

        return queryString;
    }

    /**
     * Builds the Lucene query for all search terms; the terms are joined with AND.
     *
     * @param searchWo bit field of the fields to search in
     * @param searchTerms the search terms
     * @return a query string in lucene search language
     */
    private static StringBuilder determineSearchFields(int searchWo, ArrayList<String> searchTerms) {
        StringBuilder queryString = new StringBuilder(MEDIUM_STRING_BUILDER_SIZE);

        for(String term : searchTerms){
            if(queryString.length() > 0){
                queryString.append( " AND ");
            }

            boolean useOtherFields = false; // if there are up to now no fields
            int rest = searchWo;
            if( ( rest & 4) == 4 ) {
                queryString.append( "(was:(" ); // allgemeines Feld
                queryString.append(term);
                queryString.append( ")" );
                useOtherFields = true;
            }
            if( ( rest & 2) == 2 ) {
                if(useOtherFields) {
                    queryString.append( " OR " );
                } else {
                    queryString.append( "(" );
                }
                queryString.append( "betreff:(" ); // Betreff-Feld
                queryString.append(term);
                queryString.append( ")" );
                useOtherFields = true;
            }
            if( ( rest & 1) == 1 ) {
                if(useOtherFields) {
                    queryString.append( " OR " );
                } else {
                    queryString.append( "(" );
                }
                queryString.append( "auftrag:(" ); // Auftragstext
                queryString.append( term );
                queryString.append( ")" );
                useOtherFields = true;
            }

            if( (rest & 8) == 8 ) {
                if(useOtherFields) {
                    queryString.append( " OR " );
                } else {
                    queryString.append( "(" );
                }
                queryString.append( "bunfeld1:(" ); // Benutzerfeld 1
                queryString.append( term );
                queryString.append( ")" );
                useOtherFields = true;
            }
            if( ( rest & 16) == 16 ) {
                if(useOtherFields) {
                    queryString.append( " OR " );
                } else {
                    queryString.append( "(" );
                }
                queryString.append( "bunfeld2:(" ); // Benutzerfeld 2
                queryString.append( term );
                queryString.append( ")" );
                useOtherFields = true;
            }
            if( ( rest & 32) == 32 ) {
                if(useOtherFields) {
                    queryString.append( " OR " );
                } else {
                    queryString.append( "(" );
                }
                queryString.append( "bunfeld3:(" ); // Benutzerfeld 3
                queryString.append( term );
                queryString.append( ")" );
                useOtherFields = true;
            }
            if( ( rest & 64) == 64 ) {
                if(useOtherFields) {
                    queryString.append( " OR " );
                } else {
                    queryString.append( "(" );
                }
                queryString.append( "bunfeld4:(" ); // Benutzerfeld 4
                queryString.append( term );
                queryString.append( ")" );
                useOtherFields = true;
            }
            if( ( rest & 128) == 128 ) {
                if(useOtherFields) {
                    queryString.append( " OR " );
                } else {
                    queryString.append( "(" );
                }
                queryString.append( "bunfeld5:(" ); // Benutzerfeld 5
                queryString.append( term );
                queryString.append( ")" );
                useOtherFields = true;
            }
            if( ( rest & 256) == 256 ) {
                if(useOtherFields) {
                    queryString.append( " OR " );
                } else {
                    queryString.append( "(" );
                }
                queryString.append( "bunfeld6:(" ); // Benutzerfeld 6
                queryString.append( term );
                queryString.append( ")" );
                useOtherFields = true;
            }
            if( ( rest & 512) == 512 ) {
                if(useOtherFields) {
                    queryString.append( " OR " );
                } else {
                    queryString.append( "(" );
                }
                queryString.append( "bunfeld7:(" ); // Benutzerfeld 7
                queryString.append( term );
                queryString.append( ")" );
                useOtherFields = true;
            }
            if( ( rest & 1024) == 1024 ) {
                if(useOtherFields) {
                    queryString.append( " OR " );
                } else {
                    queryString.append( "(" );
                }
                queryString.append( "spezfeld:(" ); // Spezialfeld
                queryString.append( term );
                queryString.append( ")" );
                useOtherFields = true;
            }

            if( useOtherFields ) {
                queryString.append( " OR " );
            } else {
                queryString.append( "(" );
            }
            queryString.append( "attachment:(" ); // attachment text
            queryString.append( term );
            queryString.append( ")" );
            useOtherFields = true;
            if( queryString.length() > 0 ) {
                queryString.append( ")" ); // Text schliessen
            }
        }

        return queryString;
    }

    private static void deleteOldResults(Connection con, int searchID) throws SQLException {
        PreparedStatement deleteStatement = con.prepareStatement( DELETE_SEARCH_RESULT );
        try {
            deleteStatement.setInt( 1, searchID );
            deleteStatement.execute();
        } finally {
            try {
                deleteStatement.close();
            } catch( Throwable e ) {
                // ignore
            }
        }
    }

    private static void addMergedSearchTerm( ArrayList<String> searchTerms, String operators, String term ) {
        if( operators.length() > 0 && searchTerms.size() > 0 ) {
            int last = searchTerms.size() - 1;
            searchTerms.set( last, searchTerms.get( last ) + " " + operators + " (" + term + ")" );
        } else {
            searchTerms.add( operators.endsWith( "NOT" ) ? "NOT (" + term + ")" : term );
        }
    }

    private static LinkedHashSet<String> processLuceneSearch(String queryString) throws SQLException {
        HDLogger.debug("OrigQueryString :" + queryString);
        LinkedHashSet<String> bunid = new LinkedHashSet<>(100 );
        LinkedHashSet<String> aktid = new LinkedHashSet<>(100 );
        IndexReader readerTickets = null;
        IndexReader readerRea = null;
        IndexSearcher indexTicketSearcher = null;
        IndexSearcher indexReaSearcher = null;
        try {
            HelpDeskAnalyser analyser = new HelpDeskAnalyser();
            analyser.setIsSearch(true);

            QueryParser parser = new QueryParser( "betreff", analyser );
            /** Setting logical AND as intermediate operator between tokens. */
            parser.setDefaultOperator(QueryParser.AND_OPERATOR);
            parser.setAllowLeadingWildcard(true);
            /** Allowing large queries, e.g. from wildcards. */
            BooleanQuery.setMaxClauseCount(50000);

            /** Paths for the indexes where the results are read from. */
            FSDirectory ticketIndexDirectory = FSDirectory.getDirectory( TICKET_INDEX_LOCATION );
            FSDirectory reaIndexDirectory = FSDirectory.getDirectory( REA_INDEX_LOCATION );
            if( IndexReader.indexExists( ticketIndexDirectory ) ) {
                /** Opening the reader and reopening it if the index has changed. */
                readerTickets = IndexReader.open(ticketIndexDirectory);
                if( !readerTickets.isCurrent() ) {
                    IndexReader r = readerTickets.reopen();
                    if( r != readerTickets ) {
                        readerTickets.close();
                    }
                    readerTickets = r;
                }

                indexTicketSearcher = new IndexSearcher( readerTickets );
                queryString = queryString.replaceAll("[*]+", "*");
                Query searchQuery = parser.parse(queryString);

                int maxSearchResults = MAX_SEARCH_RESULTS;
                /** Everything prepared for a query with upper threshold for the number of query results: Start search. */
                ScoreDoc[] resultsScoreDoc = indexTicketSearcher.search( searchQuery, null/*filter*/,
                                                                 maxSearchResults, new Sort( new SortField( null, SortField.DOC, true ) )).scoreDocs;

                /** Storing the matching tickets in the IDs list. */
                for( int i = 0; i < resultsScoreDoc.length; i++ ) {
                    int docId = resultsScoreDoc[i].doc;
                    Document document = indexTicketSearcher.doc( docId );
                    bunid.add( document.get( "bunid" ) );
                }
            }

            if(IndexReader.indexExists(reaIndexDirectory)){
                readerRea = IndexReader.open(reaIndexDirectory);
                if( !readerRea.isCurrent() ) {
                    IndexReader r = readerRea.reopen();
                    if( r != readerRea ) {
                        readerRea.close();
                    }
                    readerRea = r;
                }
                indexReaSearcher = new IndexSearcher( readerRea );

                queryString = queryString.replaceAll("[*]+", "*");
                HDLogger.debug("ReaQuery " + queryString);
                Query searchQuery = parser.parse(queryString);
                int maxSearchResults = MAX_SEARCH_RESULTS;
                ScoreDoc[] resultsScoreDoc = indexReaSearcher.search( searchQuery, null/*filter*/,
                                                               maxSearchResults, new Sort( new SortField( null, SortField.DOC, true ) )).scoreDocs;

                /** Storing the ticket and action IDs of the matching documents. */
                for( int i = 0; i < resultsScoreDoc.length; i++ ) {
                    int docId = resultsScoreDoc[i].doc;
                    Document document = indexReaSearcher.doc( docId );
                    bunid.add( document.get( "bunid" ) );
                    aktid.add( document.get( "aktid" ) );
                }
            }

        } catch( CorruptIndexException cie ) {
            // marking for rebuild if index is corrupted via tblBuendel.Indiziert = 0
            try {
                try (Connection con = ServerUtilities.getJJServer().getConnection( "HDS" )) {
                    Statement st = con.createStatement();
                    st.execute( "Update tblBuendel Set Indiziert = 0" );
                    st.close();
                }
            } catch( SQLException e ) {
                HDLogger.error( e );
            }
            SQLException indexCorruptException = new SQLException( ServerUtilities.getLangMsg( "IndexCorruptedMsg" ) );
            indexCorruptException.initCause( cie );
            throw indexCorruptException;
        } catch( Exception e ) {
            String message = e.getMessage();
            SQLException indexSearcherException = new SQLException( message );
            throw indexSearcherException;
        } finally {
            /** Closing the readers and searchers. */
            if( readerTickets != null ) {
                try {
                    readerTickets.close();
                } catch( Exception e ) { //Dont do anything, it was just to close

                }
            }
            if( readerRea != null ) {
                try {
                    readerRea.close();
                } catch( Exception e ) { //Dont do anything, it was just to close

                }
            }
            if( indexTicketSearcher != null ) {
                try {
                    indexTicketSearcher.close();
                } catch( Exception e ) {
                    // ignore
                }
            }
            if( indexReaSearcher != null ) {
                try {
                    indexReaSearcher.close();
                } catch( Exception e ) {
                    // ignore
                }
            }
        }
        return bunid;
    }

    private static SQLException wasTimeoutException(Exception e) {
        String message = e.getMessage();
        HDLogger.error( e );
        if( message != null && message.indexOf( "Timeout" ) != -1 ) {
            message = ServerUtilities.getLangMsg( "SearchTimeoutMsg" );
        } else if( message != null && message.contains( "maxClauseCount" ) ) {
            message = ServerUtilities.getLangMsg( "SearchClauseCountMsg" );
            return new SQLException( message );
        } else {
            if( message != null && message.length() > 50 ) {
                message = message.substring( 0, 50 ) + " ...";
            }
            message = ServerUtilities.getLangMsg( "ErrSearch" ) + '\n' + message;
        }
        SQLException ex = new SQLException( message );
        ex.initCause( e );
        return ex;
    }

}
