package srv;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;

import com.inet.helpdesk.core.HDLogger;

/**
 * Writes the stacks of all threads to the log when it is created, to find what blocks a hanging job.
 */
public class WriteThreadDump {

    /**
     * Writes the dump.
     */
    public WriteThreadDump() {
        StringBuilder dump = new StringBuilder( "Thread dump:\n" );
        for( ThreadInfo info : ManagementFactory.getThreadMXBean().dumpAllThreads( true, true ) ) {
            dump.append( '"' ).append( info.getThreadName() ).append( "\" " ).append( info.getThreadState() );
            if( info.getLockName() != null ) {
                dump.append( " on " ).append( info.getLockName() );
            }
            if( info.getLockOwnerName() != null ) {
                dump.append( " owned by \"" ).append( info.getLockOwnerName() ).append( '"' );
            }
            dump.append( '\n' );
            for( StackTraceElement element : info.getStackTrace() ) {
                dump.append( "\tat " ).append( element ).append( '\n' );
            }
            dump.append( '\n' );
        }
        HDLogger.warn( dump.toString() );
    }
}
