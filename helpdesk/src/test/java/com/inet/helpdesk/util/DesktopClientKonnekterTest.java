package com.inet.helpdesk.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.ResultSet;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.helpdesk.TestServer;
import com.inet.helpdesk.WebClient;
import com.inet.helpdesk.plugin.StartInfoResponse;
import com.inet.helpdesk.rpc.JsonRpcClient;
import com.inet.jj.cli.JJConnection;
import com.inet.jj.cli.JJDriver;
import com.inet.jj.cli.JJStatement;
import com.inet.plugin.client.ClientPlugin;

/**
 * The desktop client's side of the server ({@link TestServer}): its driver reaches the command server through
 * /konnekter, as {@link CommandHandler} connects, and runs the commands that the server knows by name; its RPC
 * connection starts the client.
 */
public class DesktopClientKonnekterTest {

    @BeforeAll
    public static void startServer() throws Exception {
        TestServer.start();
    }

    @Test
    public void readsAndEditsTheOptions() throws Exception {
        // HelpDeskClient.loadOptionen reads the options; the options dialog's DataEditHandler writes the font into the row it has read
        try( JJConnection con = connect() ) {
            try( JJStatement st = (JJStatement)con.createStatement(); ResultSet rs = st.executeQueryCommand( "OptionenUtil" ) ) {
                assertTrue( rs.next() );
                for( String column : new String[] { "GebID", "Telefon", "PriID", "Firma", "BetreffZeichen", "reaktZeit", "PrioSelection", "Copyright",
                                "FontName", "FontSize", "ItiID", "UsePlaintext", "Config" } ) {
                    rs.getString( column );
                }
            }
            try( JJStatement st = (JJStatement)con.createStatement( ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
                            ResultSet rs = st.executeQueryCommand( "Optionen" ) ) {
                assertTrue( rs.next() );
                rs.updateObject( "FontName", "Serif" );
                rs.updateObject( "FontSize", "14" );
                rs.updateRow();
            }
        }
        assertEquals( List.of( "Serif 14 279" ), TestServer.list( "SELECT CONCAT_WS(' ', FontName, FontSize, `Release`) FROM tblOptionen" ) );
    }

    /** Connects as the client does; the command server has started at the end of the server's start. */
    private static JJConnection connect() throws Exception {
        return (JJConnection)new JJDriver().connect( "jdbc:inetjj:http://localhost:" + TestServer.PORT + "/konnekter/?loglevel=warning;HDS", new Properties() );
    }

    @Test
    public void theClientStartsWithItsUserAndItsPlugins() throws Exception {
        JsonRpcClient rpc = WebClient.admin( "clientuser" ).rpc();
        StartInfoResponse start = rpc.invoke( "StartInfo", null, StartInfoResponse.class );
        List<String> plugins = start.getClientPlugins().stream().map( ClientPlugin::getID ).collect( Collectors.toList() );
        assertTrue( start.getUserName().startsWith( "clientuser" ) && plugins.contains( "pgp" ) && plugins.contains( "quickticket" ), start.getUserName() + plugins );
    }
}
