/*
 * Reads command-line options into an optional source and an optional target StateDescription, then
 * either prints the usage text or hands both to an UpdaterCore, which is prepared and then
 * executed. scanArgs supplies each option's value, and a missing option becomes null. Those nulls
 * decide which descriptions exist and so which mode runs. The named JDBC driver classes are loaded
 * before any connection is described. With -jdbclog, DriverManager output is redirected into the
 * "DB Updater" logger. No state is shared beyond main's local variables.
 */
package com.inet.dbupdater;

import com.inet.dbupdater.data.StateDescription;
import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.logging.LogManager;

import java.io.File;
import java.io.PrintWriter;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * Main class of the DBUpdater. Contains the main method and will scan the
 * command line args
 */
public class DBUpdater {

    /**
     * Main method to run the UpdateCore
     * 
     * @param args
     *            arguments
     */
    public static void main( String[] args ) {
        // Each value is the token after the first case-insensitive match of its key, so "-SRCURL
        // jdbc:x" gives "jdbc:x". A key that is absent, or that is the last argument, gives null.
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
        // The account user and password go only into the target description; the source
        // description gets nulls in those two positions.
        String destAccountUser = scanArgs( "-destaccountuser", args );
        String destAccountPassword = scanArgs( "-destaccountpassword", args );
        String destfile = scanArgs( "-destfile", args );
        String destdriver = scanArgs( "-destdrv", args );

        String outputfile = scanArgs( "-outputfile", args );
        // -dryrun takes no value and counts at any position, matched case-insensitively.
        boolean dryrun = false;
        for( String arg : args ) {
            dryrun |= "-dryrun".equalsIgnoreCase( arg );
        }

        // Loading a driver class by name runs its static initialisation before any
        // StateDescription or DatabaseInfos is built. Any Throwable, such as an unknown class
        // name, is only logged and the run continues.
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
        new DatabaseInfos( null ); // created only for its side effects
        // Unlike the other options, -jdbclog is matched with exact, case-sensitive equality, at
        // any position.
        if( Arrays.asList( args ).contains( "-jdbclog" ) ) {
            // The PrintWriter still wraps System.err, but the overridden print and println methods
            // reroute text to the debug logger. The print overloads only collect text, and each
            // println emits the collected text plus its argument as one log line. For example,
            // print("a"), print(1), println("b") logs "a1b".
            DriverManager.setLogWriter( new PrintWriter( System.err, true ) {
                // This buffer holds text from the print calls until the next println empties it
                // back to length zero.
                private StringBuffer cache = new StringBuffer();

                @SuppressWarnings( "hiding" )
                @Override
                public void println( String x ) {
                    // The buffer is joined and emptied only when it holds something, so a bare
                    // println("x") logs "x" without a buffer copy.
                    if( cache.length() > 0 ) {
                        cache.append( x );
                        x = cache.toString();
                        cache.setLength( 0 );
                    }
                    LogManager.getLogger( "DB Updater" ).debug( x );
                }

                @SuppressWarnings( "hiding" )
                @Override
                public void println( Object x ) {
                    if( cache.length() > 0 ) {
                        cache.append( x );
                        x = cache.toString();
                        cache.setLength( 0 );
                    }
                    LogManager.getLogger( "DB Updater" ).debug( x );
                }

                @SuppressWarnings( "hiding" )
                @Override
                public void println( char x ) {
                    // The char overload logs the buffer plus the char as one line, the same way
                    // the String overload does.
                    if( cache.length() > 0 ) {
                        cache.append( x );
                        LogManager.getLogger( "DB Updater" ).debug( cache.toString() );
                        cache.setLength( 0 );
                    } else {
                        // Concatenating with "" turns the char into a String for the logger.
                        LogManager.getLogger( "DB Updater" ).debug( x + "" );
                    }
                }

                // Only the String, Object, char and int print overloads are overridden; other
                // PrintWriter overloads keep their inherited behaviour.
                @Override
                public void print( String x ) {
                    cache.append( x );
                }

                @Override
                public void print( Object x ) {
                    cache.append( x );
                }

                @Override
                public void print( char x ) {
                    cache.append( x );
                }

                @Override
                public void print( int x ) {
                    cache.append( x );
                }
            } );
        }

        StateDescription source = null;
        // A source exists if either a JDBC URL or a source XML file was given; both may be given
        // together.
        if( srcURL != null || srcfile != null ) {
            source = new StateDescription( srcDB, srcdriver, srcUser, srcPassword, srcURL, srcfile != null ? new File( srcfile ) : null, null, null, null );
        }
        // -outputfile is ignored when no source was described.
        if( outputfile != null && source != null ) {
            source.setTargetFile( new File( outputfile ) );
        }
        StateDescription target = null;
        if( destURL != null || destfile != null ) {
            target = new StateDescription( destDB, destdriver, destUser, destPassword, destURL, destfile != null ? new File( destfile ) : null, null, destAccountUser, destAccountPassword );
        }
        // Usage is printed when there is neither a target nor a source with an output file. For
        // example, "-srcurl u" alone prints usage, "-srcurl u -outputfile f" runs a scan, and
        // "-desturl v" alone runs with a null source.
        if( (source == null || source.getTargetFile() == null) && target == null ) {
            usage();
        } else {
            // -srctables only affects an existing source and is ignored otherwise.
            if( srcTables != null && source != null ) {
                source.setTableList( srcTables );
            }
            UpdaterCore core = new UpdaterCore( source, target );
            core.setDryRun( dryrun );
            // A failed prepare is logged with its message and then in full, and execute is still
            // called afterwards.
            try {
                core.prepare();
            } catch( SQLException e ) {
                LogManager.getLogger( "DB Updater" ).error( "Initialization failed due to an error: " + e.getMessage() );
                LogManager.getLogger( "DB Updater" ).error( e );
            }
            core.execute();
        }
    }

    /**
     * This is a linear scan in which the first match wins and later duplicates are ignored. The
     * following token is returned even if it is itself an option, so "-srcuser -srcpassword"
     * yields "-srcpassword" as the user.
     */
    private static String scanArgs( String key, String[] args ) {
        for( int i = 0; i < args.length; i++ ) {
            if( key.equalsIgnoreCase( args[i] ) ) {
                if( i < args.length - 1 ) {
                    return args[i + 1];
                }
            }
        }
        return null;
    }

    /**
     * This prints the help text to standard output and returns; main then ends without running the
     * updater.
     */
    private static void usage() {
        System.out.println( "DBUpdater - scan, update an migrate databases!\n"
                            + "USAGE: java -cp driverclasspath DBUpdater [-options]\n"
                            + "MODES: The following modes of operations are possible:\n"
                            + "  Database Scan           \tReads the structure of a database and prints it\n"
                            + "                          \tto a XML file. This mode requires a complete source\n"
                            + "                          \tbatabase and an the outputfile. The dump of table contents\n"
                            + "                          \tusing -srctables is optional.\n"
                            + "  Database Update         \tUpdates a database using a target state described by a\n"
                            + "                          \tXML file. This mode Requires a source database connection and\n"
                            + "                          \ta target XML file.\n"
                            + "  Update and Migration    \tUpdates a database and migrates it to another DBMS - in that order!\n"
                            + "                          \tWARNING: This will modify you current database!\n"
                            + "                          \tRequires: source database and source-Update file, target database and\n"
                            + "                          \ttarget update file.\n"
                            + "  Migration an Update     \tThis is an experimental migration, which does NOT modify the source\n"
                            + "                          \tdatabase. Since it tries to copy the structure directly from one DBMS\n"
                            + "                          \tto another, it may fail due to incompatible types.\n"
                            + "                          \tRequires: source database, target database and target update file.\n"
                            + "                          \tNo source file is allowed here!\n"
                            + "OPTIONS:\n"
                            + "  -srcdbname <string>     \tThe name of the source database.\n"
                            + "  -srcurl <url>           \tThe JDBC URL of the source database.\n"
                            + "  -srcuser <user>         \tThe user name of the source database.\n"
                            + "  -srcpassword <password> \tThe password of the source database.\n"
                            + "  -srcdrv <class name>    \tThe classname of a driver.\n"
                            + "  -srcfile <path>         \tA XML file, which contains the source Database. May be\n"
                            + "                          \tused in addition or instead of the database.\n"
                            + "  -srctables <names>      \tComma separated list of tables to read the content from\n"
                            + "                          \tThis option is relevant only for a DB to XML scan!\n"
                            + "  -destdbname <string>    \tThe name of the target database.\n"
                            + "  -desturl <url>          \tThe JDBC URL of the target database.\n"
                            + "  -destuser <user>        \tThe user name TO LOGIN AT the target database.\n"
                            + "  -destpassword <password>\tThe password TO LOGIN AT the target database.\n"
                            + "  -destaccountuser <user> \tThe user name TO CREATE THE CATALOG on the target database.\n"
                            + "  -destaccountpassword <p>\tThe password TO CREATE THE CATALOG on the target database.\n"
                            + "  -destdrv <class name>   \tThe classname of a driver.\n"
                            + "  -destfile <path>        \tA XML file, which contains the target Database. May be\n"
                            + "                          \tused in addition or instead of the database.\n"
                            + "  -outputfile <path>      \tThe file to print the scanned Database to\n"
                            + "  -jdbclog                \tEnable the JDBC logging.\n"
        );
    }

}
