/*
 * Turns command line arguments into source and target StateDescription objects and hands them to
 * UpdaterCore, or prints usage when neither a scan nor an update can be set up. Each option value
 * is taken from the argument after its key, JDBC driver classes are loaded before any connection
 * is made, and -jdbclog routes the DriverManager log into the debug log. The run then goes through
 * UpdaterCore in a fixed order: setDryRun, prepare and execute. With -outputfile the source model
 * is written to XML; otherwise the target state drives an update or a migration.
 */
package com.inet.dbupdater;

import com.inet.dbupdater.data.StateDescription;
import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.lib.io.SupplierWithIOException;
import com.inet.logging.LogManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Command line entry point, which reads the arguments and runs the updater with them. This is only a simple
 * implementation. It may produce NULL pointer exceptions.
 *
 */
public class DBUpdater {

    /**
     * Reads every option first, then loads drivers, sets up JDBC logging and builds the states, so
     * the options may appear in any order on the command line.
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "user specified xml files are expected")
    public static void main( String[] args ) {
        // Each option is looked up separately with scanArgs, so a repeated key resolves to its
        // first occurrence and an absent key stays null.
        String srcDB = scanArgs( "-srcdbname", args );
        String srcURL = scanArgs( "-srcurl", args );
        String srcUser = scanArgs( "-srcuser", args );
        String srcPassword = scanArgs( "-srcpassword", args );
        String srcfile = scanArgs( "-srcfile", args );
        String srcTables = scanArgs( "-srctables", args );

        String srcdriver = scanArgs( "-srcdrv", args );
        String destDB = scanArgs( "-destdbname", args );
        String destURL = scanArgs( "-desturl", args );
        String destUser = scanArgs( "-destuser", args );
        String destPassword = scanArgs( "-destpassword", args );
        String destAccountUser = scanArgs( "-destaccountuser", args );
        String destAccountPassword = scanArgs( "-destaccountpassword", args );
        String destfile = scanArgs( "-destfile", args );
        String destdriver = scanArgs( "-destdrv", args );

        String outputfile = scanArgs( "-outputfile", args );

        // -dryrun takes no value, so it is matched case-insensitively anywhere in the arguments,
        // including as the last argument.
        boolean dryrun = Arrays.stream( args ).anyMatch( "-dryrun"::equalsIgnoreCase );

        // Loading the named driver classes lets DriverManager find them before StateDescription
        // opens connections; a failure is only logged, and the run goes on without that driver.
        try {
            if( srcdriver != null ) {
                Class.forName( srcdriver );
            }
            if( destdriver != null ) {
                Class.forName( destdriver );
            }
        } catch( Throwable th ) {
            LogManager.getLogger( "DB Updater" ).error( th );
        }

        new DatabaseInfos(null);

        // Unlike the keyed options, -jdbclog is matched case-sensitively, so "-JDBCLOG" does not
        // enable it.
        if( Arrays.asList( args ).contains( "-jdbclog" ) ) {
            // Overrides a set of print and println overloads so that driver log output goes to the
            // debug log instead of System.err; overloads not overridden here, such as print(long)
            // or println(), still write to System.err through this PrintWriter.
            DriverManager.setLogWriter( new PrintWriter( System.err, true )
            {

                // Collects text from print calls until the next println, so one logical log line
                // becomes one debug entry; for example print("a"), print(5), println("b") logs
                // "a5b".
                private StringBuffer cache = new StringBuffer();

                @Override
                public void println( String x ) {
                    // Text is joined with the buffered prefix only when there is one, and the
                    // buffer is then emptied so the next line starts fresh.
                    if( cache.length() > 0 ) {
                        cache.append( x );
                        x = cache.toString();
                        cache.setLength( 0 );
                    }
                    LogManager.getLogger( "DB Updater" ).debug( x );
                }

                @Override
                public void println( Object x ) {
                    if( cache.length() > 0 ) {
                        cache.append( x );
                        x = cache.toString();
                        cache.setLength( 0 );
                    }
                    LogManager.getLogger( "DB Updater" ).debug( x );
                }

                // With no buffered prefix the char is logged alone, turned into a String by
                // concatenating it with an empty string.
                @Override
                public void println( char c ) {
                    if( cache.length() > 0 ) {
                        cache.append( c );
                        LogManager.getLogger( "DB Updater" ).debug( cache.toString() );
                        cache.setLength( 0 );
                    } else {
                        LogManager.getLogger( "DB Updater" ).debug( "" + c );
                    }
                }

                // The print overloads only buffer; nothing is logged until a println arrives.
                @Override
                public void print( String x ) {
                    cache.append( x );
                }

                @Override
                public void print( Object x ) {
                    cache.append( x );
                }

                @Override
                public void print( char c ) {
                    cache.append( c );
                }

                @Override
                public void print( int i ) {
                    cache.append( i );
                }

                // Unlike the other println overloads, this one always goes through the buffer,
                // which gives the same logged text with or without a prefix.
                @Override
                public void println( int i ) {
                    cache.append( i );
                    LogManager.getLogger( "DB Updater" ).debug( cache.toString() );
                    cache.setLength( 0 );
                }
            } );
        }

        StateDescription source = null;
        // A state is created only when a JDBC URL or an XML file is given; the name, user,
        // password and driver alone leave it null.
        if( srcURL != null || srcfile != null ) {
            source = new StateDescription( srcDB, srcdriver, srcUser, srcPassword, srcURL, srcfile == null ? null : new StreamProvider( srcfile ), null, null, null );
        }
        StateDescription target = null;
        if( destURL != null || destfile != null ) {
            // Only the target gets the account user and password, which the usage text describes
            // as the login for creating the catalog on the target database.
            target = new StateDescription( destDB, destdriver, destUser, destPassword, destURL, destfile == null ? null : new StreamProvider( destfile ), null, destAccountUser, destAccountPassword );
        }

        // Two setups can run: a scan needs a source plus an output file, and an update or
        // migration needs a target. With a target but no source, prepare rejects the run with an
        // IllegalStateException.
        if( (source != null && outputfile != null) || (target != null) ) {

            if( srcTables != null ) {
                // may produce nullpointer exception
                source.setTableList( srcTables );
            }
            UpdaterCore core;
            // The output file takes precedence: that constructor never sets a target, so
            // UpdaterCore stays in scan mode and writes the source model to the file.
            if( outputfile != null ) {
                if( target != null ) {
                    LogManager.getLogger( "DB Updater" ).error( "The destination database parameters will be ignored since an output file is set. The output file always causes a scan and dump of the source database." );
                }
                core = new UpdaterCore( source, new File( outputfile ) );
            } else {
                // Reached only without an output file, and the condition above then guarantees
                // that target is not null.
                core = new UpdaterCore( source, target );
            }

            // Must be set before execute: in dry run, updateDatabase replaces the target
            // connection with a DryRunConnection.
            core.setDryRun( dryrun );
            try {
                // SQL errors are logged here, while prepare logs its own XML parsing and file
                // errors. In both cases canRun stays false, and execute then throws an
                // IllegalStateException.
                core.prepare();
            } catch( SQLException e ) {
                LogManager.getLogger( "DB Updater" ).error( "Initialization failed due to an error: " + e.getMessage() );
                LogManager.getLogger( "DB Updater" ).error( e );
            }
            core.execute();
        } else {
            usage();
        }
    }

    /**
     * Scan the args for the given key (as String). If it exists, the next arg is
     * parsed and returned, otherwise null is returned
     * 
     * @param key String
     * @param args String[]
     * @return String the parsed value for key
     */
    private static String scanArgs( String key, String[] args ) {
        // The key is compared case-insensitively and the first match wins; a key in the last
        // position has no value and is skipped. For example {"-SRCURL", "jdbc:x"} yields "jdbc:x",
        // {"-srcurl"} yields null, and {"-srcurl", "-dryrun"} yields "-dryrun" because the value
        // is not checked.
        for( int i = 0; i < args.length; i++ ) {
            if( key.equalsIgnoreCase( args[i] ) && i < args.length - 1 ) {
                return args[i + 1];
            }
        }
        return null;
    }

    /**
     * Supplies a stream for a file path and names the supplied stream using toString();
     * 
     */
    private static class StreamProvider implements SupplierWithIOException<InputStream> {

        /**
         * Only the path is stored; the file is not touched until get is called.
         */
        private String fileToOpen;

        public StreamProvider( String fileToOpen ) {
            this.fileToOpen = fileToOpen;
        }

        @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "user specified xml files are expected")
        @Override
        public InputStream get() throws IOException {
            // Each call opens a new FileInputStream, so the state can read the file more than
            // once, and the caller must close each stream.
            return new FileInputStream( fileToOpen );
        }

        @Override
        public String toString() {
            // Gives the stream a readable name, such as "File: model.xml", for log output.
            return "File: " + fileToOpen;
        }
    }

    /**
     * This method prints the Usage of the DBUpdater.
     */
    private static void usage() {
        // Printed when neither a scan (source plus output file) nor a target state could be built
        // from the arguments.
        System.out.println( //
                "DBUpdater - scan, update an migrate databases!\n" //
                        + "USAGE: java -cp driverclasspath DBUpdater [-options]\n" //
                        + "MODES: The following modes of operations are possible:\n" //
                        + "  Database Scan           \tReads the structure of a database and prints it\n" //
                        + "                          \tto a XML file. This mode requires a complete source\n" //
                        + "                          \tbatabase and an the outputfile. The dump of table contents\n" //
                        + "                          \tusing -srctables is optional.\n" //
                        + "  Database Update         \tUpdates a database using a target state described by a\n" //
                        + "                          \tXML file. This mode Requires a source database connection and\n" //
                        + "                          \ta target XML file.\n" //
                        + "  Update and Migration    \tUpdates a database and migrates it to another DBMS - in that order!\n" //
                        + "                          \tWARNING: This will modify you current database!\n" //
                        + "                          \tRequires: source database and source-Update file, target database and\n" //
                        + "                          \ttarget update file.\n" //
                        + "  Migration an Update     \tThis is an experimental migration, which does NOT modify the source\n" //
                        + "                          \tdatabase. Since it tries to copy the structure directly from one DBMS\n" //
                        + "                          \tto another, it may fail due to incompatible types.\n" //
                        + "                          \tRequires: source database, target database and target update file.\n" //
                        + "                          \tNo source file is allowed here!\n" //
                        + "OPTIONS:\n" //
                        + "  -srcdbname <string>     \tThe name of the source database.\n" //
                        + "  -srcurl <url>           \tThe JDBC URL of the source database.\n" //
                        + "  -srcuser <user>         \tThe user name of the source database.\n" //
                        + "  -srcpassword <password> \tThe password of the source database.\n" //
                        + "  -srcdrv <class name>    \tThe classname of a driver.\n" //
                        + "  -srcfile <path>         \tA XML file, which contains the source Database. May be\n" //
                        + "                          \tused in addition or instead of the database.\n" //
                        + "  -srctables <names>      \tComma separated list of tables to read the content from\n" //
                        + "                          \tThis option is relevant only for a DB to XML scan!\n" //
                        + "  -destdbname <string>    \tThe name of the target database.\n" //
                        + "  -desturl <url>          \tThe JDBC URL of the target database.\n" //
                        + "  -destuser <user>        \tThe user name TO LOGIN AT the target database.\n" //
                        + "  -destpassword <password>\tThe password TO LOGIN AT the target database.\n" //
                        + "  -destaccountuser <user> \tThe user name TO CREATE THE CATALOG on the target database.\n" //
                        + "  -destaccountpassword <p>\tThe password TO CREATE THE CATALOG on the target database.\n" //
                        + "  -destdrv <class name>   \tThe classname of a driver.\n" //
                        + "  -destfile <path>        \tA XML file, which contains the target Database. May be\n" //
                        + "                          \tused in addition or instead of the database.\n" //
                        + "  -outputfile <path>      \tThe file to print the scanned Database to\n" //
                        + "  -jdbclog                \tEnable the JDBC logging.\n" //
        );
    }

}
