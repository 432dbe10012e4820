/*
 * Configures a telephony peer class that is not installed, calls
 * ServerInitializerFullHD.startTelephony and reads what it logs. The configuration and the log
 * stream are restored in a finally block, so that later tests see an empty peer and the normal
 * log.
 */
package srv;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.TestServer;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.logging.LogManager;

/**
 * The server's start starts the telephony observer for the configured peer; with no telephone system installed the
 * observer reports the peer as unavailable.
 */
public class TelephonyStartTest {

    @Test
    public void theStartConnectsTheObserverToTheConfiguredPeer() throws Exception {
        TestServer.start();
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The peer name has spaces on both sides; the expected log line shows it without them, so
        // the start trims the value.
        ConfigurationManager.getInstance().getCurrent().put( HDConfigKeys.JTAPI_PEER, " com.example.TelephonePeer " );
        // The log goes into a buffer, flushed on each write, so that the message can be searched
        // afterwards.
        LogManager.setLogStream( new PrintStream( log, true, StandardCharsets.UTF_8 ) );
        try {
            ServerInitializerFullHD.startTelephony();
        } finally {
            LogManager.setLogStream( null );
            ConfigurationManager.getInstance().getCurrent().put( HDConfigKeys.JTAPI_PEER, "" );
        }
        // The whole log is the failure message.
        assertTrue( log.toString( StandardCharsets.UTF_8 ).contains( "No telephony peer is installed: com.example.TelephonePeer" ), log.toString( StandardCharsets.UTF_8 ) );
        // When the peer is missing, no observer is kept in ServerUtilities.jtapiObs.
        assertNull( ServerUtilities.jtapiObs );
    }
}
