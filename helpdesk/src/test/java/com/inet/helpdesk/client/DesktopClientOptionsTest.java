package com.inet.helpdesk.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Authenticator;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.helpdesk.TestServer;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.sla.AssetSLA;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.sla.AssetSLAManager;
import com.inet.helpdesk.rpc.JsonRpcClient;
import com.inet.helpdesk.shared.communication.ServerDataAccess;
import com.inet.helpdesk.shared.communication.UserGroupDataAccess;
import com.inet.helpdesk.shared.model.UserGroupDataSet;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;

/**
 * The server side of the desktop client's options dialogs ({@link TestServer}), called over /rpc as the client calls it.
 */
public class DesktopClientOptionsTest {

    private static Authenticator before;

    private static CookieHandler cookiesBefore;

    @BeforeAll
    public static void startServer() throws Exception {
        TestServer.start();
        UserAccount admin = TestServer.account( "options", UserAccountType.Administrator );
        String login = admin.getLoginSettings().get( 0 ).getLoginID();
        before = Authenticator.getDefault();
        cookiesBefore = CookieHandler.getDefault();
        CookieHandler.setDefault( new CookieManager() );
        Authenticator.setDefault( new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication( login, "pw".toCharArray() );
            }
        } );
    }

    @AfterAll
    public static void restore() {
        Authenticator.setDefault( before );
        CookieHandler.setDefault( cookiesBefore );
    }

    /**
     * Benutzergruppen.neu: a new user group (no id yet) gets its id from the database; the setup's default group 0
     * keeps its id.
     */
    @Test
    public void addsAUserGroup() throws Exception {
        UserGroupDataSet group = new UserGroupDataSet();
        group.setBgrId( -1 );
        group.setName( "Field service" );
        UserGroupDataSet saved = new JsonRpcClient( new URL( TestServer.url() + "/rpc/" ) ).createRPCProxy( UserGroupDataAccess.class ).updateUserGroupData( group );
        assertTrue( saved.getBgrId() > 0, "id " + saved.getBgrId() );
        assertEquals( List.of( "Field service" ), TestServer.list( "SELECT GroupName FROM tblBenutzerGruppe WHERE BgrID = " + saved.getBgrId() ) );
        assertEquals( List.of( "0" ), TestServer.list( "SELECT BgrID FROM tblBenutzerGruppe WHERE BgrID = 0" ) );
    }

    /**
     * DefinitionSLA (inventory settings): the panel inserts its row itself and the database gives the id; the client's
     * next heartbeat reports the change (ALG_EINSTELLUNGEN, SLA bit) and the server's SLA manager then holds the row.
     */
    @Test
    public void serverSeesAnSlaOfTheClient() throws Exception {
        AssetSLAManager.getInstance().getAll( false ); // the server's cache is loaded before the client writes
        int id;
        try( Connection con = TestServer.connect(); Statement st = con.createStatement() ) {
            st.executeUpdate( "INSERT INTO tblSLA (Bezeichnung, ResID) VALUES ('Hotline 24h', 0)", Statement.RETURN_GENERATED_KEYS );
            try( ResultSet keys = st.getGeneratedKeys() ) {
                keys.next();
                id = keys.getInt( 1 );
            }
        }
        Properties questions = new Properties();
        questions.setProperty( "UsrID", TestServer.list( "SELECT MIN(UsrID) FROM tblUser" ).get( 0 ) );
        questions.setProperty( "hdsession", "4711" );
        questions.setProperty( "ALG_EINSTELLUNGEN", "1024" );
        new JsonRpcClient( new URL( TestServer.url() + "/rpc/" ) ).createRPCProxy( ServerDataAccess.class ).checkUpdateState( questions );
        AssetSLA sla = AssetSLAManager.getInstance().get( id );
        assertEquals( "Hotline 24h", sla == null ? null : sla.getBezeichnung() );
    }
}
