/*
 * Empties the tests' MariaDB database, then runs the command line updater on it twice. The first
 * run must install the schema at release 279, and the second run must leave the schema and the row
 * counts exactly as it found them. The snapshot helper turns the columns, indexes and row counts
 * of the database into a list of strings, so the two states can be compared with one equality
 * check. The list helper reads the first column of any query, and every other helper goes through
 * it. TestServer.lock is called before the database is touched.
 */
package com.inet.dbupdater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.inet.helpdesk.TestServer;

/**
 * The command line updater installs the help desk's schema into an empty MariaDB database (the tests' database of
 * {@link TestServer}, which it empties first) and leaves an up-to-date database as it is.
 */
public class DBUpdaterInstallTest {

    private static final String URL = "jdbc:mariadb://localhost:3306/" + TestServer.DB;

    @Test
    public void installsTheSchemaOnceAndThenChangesNothing() throws Exception {
        // The structure XML on the classpath is copied to a temporary file because the updater's
        // -destfile argument takes a path; the finally block deletes the file again.
        Path structure = Files.createTempFile( "installHD71", ".xml" );
        try( InputStream in = DBUpdaterInstallTest.class.getClassLoader().getResourceAsStream( "cmd/installHD71.xml" ) ) {
            Files.copy( in, structure, StandardCopyOption.REPLACE_EXISTING );
        }
        String[] args = { "-srcurl", URL, "-srcuser", "helpdesk", "-srcpassword", "helpdesk", "-srcdbname", TestServer.DB, "-destfile", structure.toString() };
        TestServer.lock();
        try( Connection con = TestServer.connect(); Statement st = con.createStatement() ) {
            // Foreign key checks are off for this connection, so tables can be dropped in any
            // order even when other tables still reference them.
            st.execute( "SET FOREIGN_KEY_CHECKS=0" );
            // Views go first: the next query does not filter by TABLE_TYPE and would list the
            // views too, and DROP TABLE on a view name fails.
            for( String view : list( st, "SELECT TABLE_NAME FROM information_schema.TABLES WHERE TABLE_SCHEMA=DATABASE() AND TABLE_TYPE='VIEW'" ) ) {
                st.execute( "DROP VIEW `" + view + "`" );
            }
            for( String table : list( st, "SELECT TABLE_NAME FROM information_schema.TABLES WHERE TABLE_SCHEMA=DATABASE()" ) ) {
                st.execute( "DROP TABLE `" + table + "`" );
            }

            // The first run starts from a database without any tables, so the updater has to
            // install everything.
            DBUpdater.main( args );
            List<String> release = list( st, "SELECT `Release` FROM tblOptionen" );
            // Exactly one row is expected, and its release must be 279.
            assertEquals( List.of( "279" ), release );
            List<String> installed = snapshot( st );
            // A lower bound of 100 entries guards against two equal snapshots of an almost empty
            // database passing the final check.
            assertTrue( installed.size() > 100, installed.toString() );

            // The second run finds the database up to date and must change no column, index or row
            // count.
            DBUpdater.main( args );
            assertEquals( installed, snapshot( st ) );
        } finally {
            Files.delete( structure );
        }
    }

    /** The columns and indexes of every table, with each table's row count. */
    private static List<String> snapshot( Statement st ) throws SQLException {
        // CONCAT_WS skips NULL arguments, so a column without a default still gives a line. The
        // fixed ORDER BY makes the list comparable between two runs.
        List<String> result = list( st, "SELECT CONCAT_WS(' ', TABLE_NAME, COLUMN_NAME, COLUMN_TYPE, IS_NULLABLE, COLUMN_DEFAULT, EXTRA) FROM information_schema.COLUMNS "
                                        + "WHERE TABLE_SCHEMA=DATABASE() ORDER BY TABLE_NAME, ORDINAL_POSITION" );
        result.addAll( list( st, "SELECT CONCAT_WS(' ', TABLE_NAME, INDEX_NAME, NON_UNIQUE, SEQ_IN_INDEX, COLUMN_NAME) FROM information_schema.STATISTICS "
                                 + "WHERE TABLE_SCHEMA=DATABASE() ORDER BY TABLE_NAME, INDEX_NAME, SEQ_IN_INDEX" ) );
        for( String table : list( st, "SELECT TABLE_NAME FROM information_schema.TABLES WHERE TABLE_SCHEMA=DATABASE() ORDER BY TABLE_NAME" ) ) {
            // Each count is appended as a printed list, e.g. "tblOptionen rows [1]".
            result.add( table + " rows " + list( st, "SELECT COUNT(*) FROM `" + table + "`" ) );
        }
        return result;
    }

    /**
     * Each row adds its first column as a string; an SQL NULL is added as null.
     */
    private static List<String> list( Statement st, String sql ) throws SQLException {
        List<String> result = new ArrayList<>();
        try( ResultSet rs = st.executeQuery( sql ) ) {
            while( rs.next() ) {
                result.add( rs.getString( 1 ) );
            }
        }
        return result;
    }
}
