/*
 * Writes each message with a timestamp to standard output, or to standard error for level 16. For
 * level 16 or the "Aktualisierung" category, it also appends text from an AdditionalInfo provider.
 * Once a CommandHandler is set, entries are also queued under the instance lock for a background
 * LoggerQueue thread. That thread inserts them as rows through the "NeuesProtokoll" command. The
 * thread is started on demand and ends when the queue is empty. It skips an entry when an equal
 * one is still queued, and when an equal one was written within queueLingerTime. LogEntry.equals
 * treats digits as interchangeable, so repeats differing only in numbers count as equal.
 */
package com.inet.helpdesk.util;

import com.inet.helpdesk.core.ClientLogger;
import com.inet.jj.cli.JJResultSet;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A implementation of {@link ClientLogger}.
 */
public class Logging
    implements ClientLogger
{

    /**
     * Linger time in milliseconds for the static instance: equal entries within 10 seconds are
     * written once.
     */
    private static final long LOG_LINGER = 10000L;

    /**
     * Shared formatter; log locks on it while formatting because DateFormat instances are not safe
     * for concurrent use. A null formatter drops the timestamp prefix.
     */
    private DateFormat formatter = DateFormat.getInstance();

    private AdditionalInfo additionalInfo;

    /**
     * Database logging is active only while this is non-null; console output does not depend on
     * it.
     */
    private CommandHandler dbAccess;

    /**
     * Entries already written, kept so that a new equal entry within the linger time is skipped.
     * Old entries are pruned by the worker.
     */
    private List<LogEntry> checkEntries = new LinkedList<Logging.LogEntry>();

    /**
     * Pending entries in arrival order; guarded by the Logging instance lock in both queueLogEntry
     * and LoggerQueue.
     */
    private List<LogEntry> entries = new LinkedList<Logging.LogEntry>();

    /**
     * Worker that drains entries. It is null or dead when none is running, and then the next
     * queued entry starts a new one.
     */
    private Thread queueThread;

    private static Logging staticInstance = new Logging( LOG_LINGER );

    /**
     * Zero or less disables the checkEntries suppression, leaving only the check against
     * still-queued entries.
     */
    private final long queueLingerTime;

    /**
     * Log time of the oldest pending entry, recorded when a new entry is queued behind others.
     * Nonzero marks a backlog. When the queue drains, the worker clears checkEntries if the
     * backlog began more than queueLingerTime ago, then resets this to 0.
     */
    private long bufferStartTime;

    /**
     * Creates a new instance.
     * 
     * @param queueLingerTime the time span while identical logentries are ignored
     */
    public Logging( long queueLingerTime )
    {
        this.queueLingerTime = queueLingerTime;
    }

    /**
     * Get the global static instance.
     * 
     * @return the global logger.
     */
    public static Logging getStatic()
    {
        return staticInstance;
    }

    /**
     * Sets the global static instance.
     * 
     * @param staticInstance the new instance
     */
    public static void setStatic( Logging staticInstance )
    {
        // A null argument is ignored, so getStatic never returns null.
        if( staticInstance != null )
        {
            Logging.staticInstance = staticInstance;
        }
    }

    /**
     * @see com.inet.helpdesk.core.ClientLogger#error(java.lang.Object, java.lang.String) {@inheritDoc}
     */
    public void error( Object message, String category )
    {
        // 16 is the level that log sends to System.err and that triggers additional info.
        log( message, category, 16 );
    }

    /**
     * @see com.inet.helpdesk.core.ClientLogger#warning(java.lang.Object, java.lang.String) {@inheritDoc}
     */
    public void warning( Object message, String category )
    {
        log( message, category, 48 );
    }

    /**
     * @see com.inet.helpdesk.core.ClientLogger#info(java.lang.Object, java.lang.String) {@inheritDoc}
     */
    public void info( Object message, String category )
    {
        log( message, category, 64 );
    }

    /**
     * @see com.inet.helpdesk.core.ClientLogger#log(java.lang.Object, java.lang.String, int) {@inheritDoc}
     */
    public void log( Object message, String category, int level )
    {
        // A Throwable becomes its full stack trace; anything else goes through String.valueOf, so
        // null becomes "null".
        StringBuilder buffer = new StringBuilder( formatMessage( message ) );
        DateFormat format = formatter;
        String when = "";
        if( format != null )
        {
            synchronized( format )
            {
                when = format.format( new Date() ) + ' ';
            }
        }
        if( level == 16 )
        {
            System.err.println( when + buffer.toString() );
        }
        else
        {
            System.out.println( when + buffer.toString() );
        }
        if( additionalInfo != null && ( level == 16 || "Aktualisierung".equals( category ) ) )
        {
            String moreInfo = additionalInfo.getAdditionalInfos( level );
            if( moreInfo != null && moreInfo.length() > 0 )
            {
                if( level == 16 )
                {
                    System.err.println( moreInfo );
                }
                else
                {
                    System.out.println( moreInfo );
                }
                // Keeps the combined text under 999 characters. Example: a 900-character message
                // with 200 characters of info is cut to 790 characters plus "..." before the info
                // is appended. Info of 990 or more characters leaves only "...".
                if( buffer.length() + moreInfo.length() >= 999 )
                {
                    buffer.setLength( Math.max( 0, 990 - moreInfo.length() ) );
                    buffer.append( "..." );
                }
                // charAt(0) is reached only after the length check above, so moreInfo is never
                // empty here.
                if( moreInfo.charAt( 0 ) != '\n' )
                {
                    buffer.append( '\n' );
                }
                buffer.append( moreInfo );
            }
        }

        if( dbAccess != null )
        {
            // The queued text includes the appended additional info, unlike the console line
            // printed above.
            queueLogEntry( buffer.toString(), category, level );
        }
    }

    /**
     * Sets the additional information provider.
     * 
     * @param additionalInfo information provider
     */
    public void setAdditionalInfo( AdditionalInfo additionalInfo )
    {
        this.additionalInfo = additionalInfo;
    }

    /**
     * Gets the set additional information provider
     * 
     * @return information provider
     */
    public AdditionalInfo getAdditionalInfo()
    {
        return this.additionalInfo;
    }

    /**
     * Assign the access to the database.
     * 
     * @param dbAccess the database access
     */
    public void setDbAccess( CommandHandler dbAccess )
    {
        this.dbAccess = dbAccess;
    }

    /**
     * Set the class used to format the date. Default is DateFormat.getInstance()
     * 
     * @param formatter the formatter
     */
    public void setFormatter( DateFormat formatter )
    {
        this.formatter = formatter;
    }

    private String formatMessage( Object message )
    {
        if( message instanceof Throwable )
        {
            StringWriter w = new StringWriter();
            ( (Throwable)message ).printStackTrace( new PrintWriter( w ) );
            return w.toString();
        }

        return String.valueOf( message );
    }

    private void queueLogEntry( String message, String category, int level )
    {
        synchronized( this )
        {
            // Only the first pending entry's time is recorded, so a continuous backlog keeps its
            // original start time.
            if( entries.size() > 0 )
            {
                bufferStartTime = entries.get( 0 ).logTime;
            }
            entries.add( new LogEntry( message, category, level ) );
            // The check and thread start run under the same lock the worker holds when it clears
            // queueThread and exits. As a result, an entry added after the worker's final empty
            // check always gets a new thread.
            if( queueThread == null || !queueThread.isAlive() )
            {
                queueThread = new Thread( new LoggerQueue() );
                queueThread.start();
            }
        }
    }

    private void writeToProtokoll( LogEntry entry )
    {
        JJResultSet rs = null;
        CommandHandler.StatementWrapper st = null;
        try
        {
            st = dbAccess.getStatement( "HDS", true );
            rs = st.executeQueryCommand( "NeuesProtokoll" );
            // Inserts one row with time, user, computer, category, message and level; "unknown" is
            // used for user and computer when no AdditionalInfo is set.
            rs.moveToInsertRow(); // InsertRow
            rs.updateObject( "Zeit", new Timestamp( entry.logTime ) );
            rs.updateString( "Username", ( additionalInfo != null ? additionalInfo.getUserName() : "unknown" ) );
            rs.updateString( "Computer", ( additionalInfo != null ? additionalInfo.getComputerName() : "unknown" ) );
            rs.updateString( "Kategorie", entry.category );
            // A message longer than 1000 characters is cut to its first 990, and the change is
            // stored in the entry itself.
            if( entry.message != null && entry.message.length() > 1000 )
            {
                entry.message = entry.message.substring( 0, 990 );
            }
            rs.updateString( "Beschreibung", entry.message );
            rs.updateInt( "Typ", entry.level );
            rs.insertRow();
        }
        catch( Exception e )
        {
            // On any failure, the stack trace is printed and the entry is not retried.
            e.printStackTrace();
        }
        finally
        {
            // Throwable is caught so that a failing close, or a null rs or st left by an earlier
            // failure, does not escape.
            try
            {
                rs.close();
            }
            catch( Throwable e )
            {
            }
            try
            {
                st.close();
            }
            catch( Throwable e )
            {
            }
        }
    }

    private class LoggerQueue
        implements Runnable
    {

        /**
         * @see java.lang.Runnable#run()
         */
        public void run()
        {
            while( true )
            {
                LogEntry entry;
                synchronized( Logging.this )
                {
                    // The worker clears queueThread and exits under the lock, so queueLogEntry
                    // sees the change before it decides whether to start a new worker.
                    if( entries.size() == 0 )
                    {
                        queueThread = null;
                        break;
                    }
                    entry = entries.remove( 0 );

                    // An equal entry is still queued, so this one is dropped and the later one
                    // goes through the same checks instead.
                    if( isEqualEntryInList( entries, entry ) )
                    {
                        continue;
                    }

                    // Runs once the backlog has been drained; the age check uses the time the
                    // backlog began.
                    if( entries.size() == 0 && bufferStartTime > 0 )
                    {
                        if( bufferStartTime < System.currentTimeMillis() - queueLingerTime )
                        {
                            checkEntries.clear();
                        }
                        bufferStartTime = 0;
                    }
                }

                if( queueLingerTime > 0 )
                {
                    Iterator<LogEntry> i = checkEntries.iterator();
                    while( i.hasNext() )
                    {
                        LogEntry check = i.next();
                        if( bufferStartTime == 0 )
                        {
                            // Prunes written entries older than the linger time relative to this
                            // entry. Example with a linger time of 10000: an entry checked at 1000
                            // is removed for an entry at 12000, since 1000 + 10000 - 12000 =
                            // -1000. It is kept for an entry at 10500, and an equal entry at that
                            // time is skipped.
                            if( check.logTime + queueLingerTime - entry.logTime < 0 )
                            {
                                i.remove();
                            }
                        }
                    }
                    if( isEqualEntryInList( checkEntries, entry ) )
                    {
                        continue;
                    }
                    checkEntries.add( entry );
                }
                // The database insert runs outside the lock, so callers of log are not held up by
                // it.
                writeToProtokoll( entry );
            }
        }
    }

    /**
     * Linear scan using LogEntry.equals, so the digit-tolerant comparison applies.
     */
    private boolean isEqualEntryInList( List<LogEntry> toCompare, LogEntry entry )
    {
        LogEntry check;
        for( int i = 0; i < toCompare.size(); i++ )
        {
            check = toCompare.get( i );
            if( entry.equals( check ) )
            {
                return true;
            }
        }
        return false;
    }

    private static class LogEntry
    {
        private String message;

        private String category;

        private int level;

        /**
         * Set when the entry is created, which is when it is queued rather than when it is
         * written.
         */
        private long logTime;

        /**
         * Constructor
         * 
         * @param message
         * @param category
         * @param level
         */
        public LogEntry( String message, String category, int level )
        {
            super();
            this.message = message;
            this.category = category;
            this.level = level;
            this.logTime = System.currentTimeMillis();
        }

        /**
         * @see java.lang.Object#equals(java.lang.Object)
         */
        public boolean equals( Object obj )
        {
            if( !( obj instanceof LogEntry ) )
            {
                return false;
            }

            final LogEntry other = (LogEntry)obj;
            if( this.level != other.level )
            {
                return false;
            }
            if( category != null ? !category.equals( other.category ) : other.category != null )
            {
                return false;
            }
            // A null message never counts as equal, not even when the same entry is compared with
            // itself.
            if( message == null || other.message == null )
            {
                return false;
            }
            // Digits are interchangeable here: a digit matches any digit, and a surplus digit on
            // either side is skipped. Example: "after 30 ms" equals "after 1500 ms", but "abc"
            // does not equal "abd".
            int posMy = 0;
            int posOther = 0;
            while( posMy < message.length() && posOther < other.message.length() )
            {
                char myChar = message.charAt( posMy );
                char otherChar = other.message.charAt( posOther );
                boolean myIsNegligible = myChar >= '0' && myChar <= '9';
                boolean otherIsNegligible = otherChar >= '0' && otherChar <= '9';
                if( myChar == otherChar || ( myIsNegligible && otherIsNegligible ) )
                {
                    posMy++;
                    posOther++;
                }
                else
                {
                    if( myIsNegligible )
                    {
                        posMy++;
                    }
                    else if( otherIsNegligible )
                    {
                        posOther++;
                    }
                    else
                    {
                        return false;
                    }
                }
            }
            // Any leftover tail must be digits only. "Error " equals "Error 7", but "Error" does
            // not, because the extra " 7" contains a space.
            while( posMy < message.length() )
            {
                char achar = message.charAt( posMy );
                boolean isNegligible = achar >= '0' && achar <= '9';
                if( !isNegligible )
                {
                    return false;
                }
                posMy++;
            }
            while( posOther < other.message.length() )
            {
                char achar = other.message.charAt( posOther );
                boolean isNegligible = achar >= '0' && achar <= '9';
                if( !isNegligible )
                {
                    return false;
                }
                posOther++;
            }
            return posMy == message.length() && posOther == other.message.length();
        }

    }

    /**
     * Provider for additional information add to the log message.
     */
    public interface AdditionalInfo
    {
        /**
         * Gets a string representation of the user name of current session.
         * 
         * @return user name
         */
        public String getUserName();

        /**
         * Gets a string representation of the computer name of current session.
         * 
         * @return computer name
         */
        public String getComputerName();

        /**
         * Gets the client session id.
         * 
         * @return client session id or null
         */
        public Integer getSessionId();

        /**
         * Gets additional information for a error on client side. If the method returns a null or a empty string then
         * no additional information are set.
         * 
         * @param level the log level
         * @return the additional infos
         */
        public String getAdditionalInfos( int level );
    }

}
