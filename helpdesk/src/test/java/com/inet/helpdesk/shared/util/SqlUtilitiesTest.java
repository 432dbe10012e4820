/*
 * Checks SqlUtilities for several database types: addLike appends a LIKE condition built from a
 * user's search text to a StringBuilder, and getInSQL turns an int array into one or more IN
 * lists. The expected strings are exact, down to the leading and trailing spaces.
 */
package com.inet.helpdesk.shared.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The SQL fragments that the ticket search builds from a user's text and from lists of ids.
 */
public class SqlUtilitiesTest {

    @Test
    public void likeEscapesQuotesAndTranslatesWildcards() {
        StringBuilder mysql = new StringBuilder();
        // The text O'Br*n\? becomes 'O''Br%n\\_' on MySQL: the quote is doubled, * turns into %, ?
        // into _, and the backslash is doubled; with true the condition begins with " AND " and is
        // compared without LOWER.
        new SqlUtilities( SqlUtilities.TYPE_MYSQL ).addLike( mysql, "Name", "O'Br*n\\?", true );
        assertEquals( " AND Name LIKE 'O''Br%n\\\\_' ", mysql.toString() );

        StringBuilder oracle = new StringBuilder();
        // On Oracle, a\* stays a\% with a single backslash; with false there is no " AND " and
        // both sides are wrapped in LOWER for a case-insensitive match.
        new SqlUtilities( SqlUtilities.TYPE_ORACLE ).addLike( oracle, "Name", "a\\*", false );
        assertEquals( "LOWER(Name) LIKE LOWER('a\\%') ", oracle.toString() );
    }

    @Test
    public void emptyTextMatchesEmptyOrNull() {
        StringBuilder oracle = new StringBuilder();
        SqlUtilities oracleUtil = new SqlUtilities( SqlUtilities.TYPE_ORACLE );
        oracleUtil.addLike( oracle, "Name", "", false );
        oracleUtil.addLike( oracle, "Name", "*", false );
        // Both calls write into the same builder, yet only one condition appears: on Oracle the
        // empty text gives "Name is null " and the lone "*" adds nothing.
        assertEquals( "Name is null ", oracle.toString() );

        StringBuilder other = new StringBuilder();
        new SqlUtilities( SqlUtilities.TYPE_SQL_SERVER ).addLike( other, "Name", "", false );
        // On SQL Server, empty text matches either an empty column or a null column.
        assertEquals( "(Name LIKE '' OR Name is null) ", other.toString() );
    }

    @Test
    public void inConditionIsSplitAtTheDatabasesLimit() {
        // The keys are 1 to 2500, so each chunk's size can be counted by splitting on commas.
        int[] keys = new int[2500];
        for( int i = 0; i < keys.length; i++ ) {
            keys[i] = i + 1;
        }
        List<String> oracle = new SqlUtilities( SqlUtilities.TYPE_ORACLE ).getInSQL( keys );
        // Oracle's lists are cut at 1000 values: 1000, 1000 and then the 500 that remain, the last
        // one ending with ",2500)".
        assertEquals( 3, oracle.size() );
        assertEquals( 1000, oracle.get( 0 ).split( "," ).length );
        assertEquals( 500, oracle.get( 2 ).split( "," ).length );
        assertEquals( true, oracle.get( 2 ).endsWith( ",2500)" ) );

        List<String> mysql = new SqlUtilities( SqlUtilities.TYPE_MYSQL ).getInSQL( keys );
        // MySQL takes all 2500 keys in a single list.
        assertEquals( 1, mysql.size() );
        // The IN fragment starts with a space so that it can follow a column name directly.
        assertEquals( List.of( " IN(7,8)" ), new SqlUtilities( SqlUtilities.TYPE_MYSQL ).getInSQL( new int[] { 7, 8 } ) );
        // No keys give an empty list, not an empty "IN()".
        assertEquals( List.of(), new SqlUtilities( SqlUtilities.TYPE_MYSQL ).getInSQL( new int[0] ) );
    }
}
