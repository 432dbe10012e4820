/*
 * Serves the bot API from a local HTTP server that records each request's path and body in BOT_API
 * and answers all of them with one fixed success JSON. The channel account setting points the
 * messengers plugin at that server through its apiBaseUrl. Tests post updates to the help desk's
 * Telegram webhook with or without the right secret header. They then check the status code, the
 * ticket rows in the database and the recorded bot calls. BOT_API is never cleared, so assertions
 * search it for a matching call instead of counting calls. The two tests that rewrite the account
 * setting restore it in finally, so later tests see the original account again.
 */
package com.inet.helpdesk.plugins.messengers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.plugins.messengers.conversation.MessengerTicketActionExtension;
import com.inet.helpdesk.plugins.messengers.provider.MessengerChannelProvider;
import com.inet.helpdesk.plugins.messengers.structure.MessengersConfigKeys;
import com.inet.helpdesk.plugins.messengers.user.MessengerUserFields;
import com.inet.helpdesk.TestServer;
import com.inet.lib.util.Encryption;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;
import com.sun.net.httpserver.HttpServer;

/**
 * A Telegram chat as the messengers plugin serves it: the bot's webhook gets a user's message, the help desk opens a
 * ticket with its text and answers the chat through the bot, whose server a setting points at this machine.
 */
public class TelegramWebhookTest {

    /**
     * One client shared by all webhook calls from the tests.
     */
    private static final HttpClient   HTTP    = HttpClient.newHttpClient();

    /**
     * Copy-on-write, because the bot server's handler appends from its own thread while the test
     * thread streams over the list.
     */
    private static final List<String> BOT_API = new CopyOnWriteArrayList<>();

    /**
     * The plain secret: the account setting stores it encrypted and hook sends it in the Telegram
     * secret header.
     */
    private static final String       SECRET  = "secret-of-this-bot";

    /**
     * Bound to port 0 so the system picks a free port; the real port is read back into apiBaseUrl.
     */
    private static HttpServer         bot;

    @BeforeAll
    public static void start() throws Exception {
        TestServer.start();
        bot = HttpServer.create( new InetSocketAddress( "localhost", 0 ), 0 );
        // Records each call as "path body"; the path names the token and the bot method, as in
        // /bot4711:token/sendMessage.
        bot.createContext( "/", exchange -> {
            BOT_API.add( exchange.getRequestURI().getPath() + " " + new String( exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8 ) );
            // Every method gets the same successful answer with a message id, so any send the
            // plugin makes counts as delivered.
            byte[] answer = "{\"ok\":true,\"result\":{\"message_id\":77}}".getBytes( StandardCharsets.UTF_8 );
            // The content length is the byte count of the UTF-8 answer.
            exchange.sendResponseHeaders( 200, answer.length );
            exchange.getResponseBody().write( answer );
            exchange.close();
        } );
        bot.start();
        // no AI provider is configured: the help desk answers the chat itself
        ConfigurationManager.getInstance().getCurrent().put( MessengersConfigKeys.AI_MESSENGERS_ACTIVE, "false" );
        // The account's token and secret are encrypted as a real saved account would hold them;
        // the token "4711:token" is what later appears in the recorded paths.
        ConfigurationManager.getInstance().getCurrent().put( MessengersConfigKeys.CHANNEL_ACCOUNTS, "[{\"channel\":\"telegram\",\"enabled\":\"true\",\"webhookId\":\"support\","
                        + "\"botToken\":\"" + Encryption.encrypt( "4711:token" ) + "\",\"webhookSecret\":\"" + Encryption.encrypt( SECRET ) + "\","
                        + "\"apiBaseUrl\":\"http://localhost:" + bot.getAddress().getPort() + "\"}]" );
    }

    @AfterAll
    public static void stop() {
        // Stops the bot server at once, with no grace period for open exchanges.
        bot.stop( 0 );
    }

    /**
     * Posts the raw update to the webhook path with the given secret header and returns only the
     * status code, leaving the body unread.
     */
    private static int hook( String secret, String update ) throws Exception {
        HttpRequest request = HttpRequest.newBuilder( URI.create( TestServer.url() + "/hooks/messenger/telegram" ) )
                        .header( "X-Telegram-Bot-Api-Secret-Token", secret ).POST( HttpRequest.BodyPublishers.ofString( update ) ).build();
        return HTTP.send( request, HttpResponse.BodyHandlers.ofString() ).statusCode();
    }

    @Test
    public void aChatMessageOpensATicketAndTheBotAnswers() throws Exception {
        // the licence allows no new accounts, so the chat's user is known beforehand
        MutableUserData tom = new MutableUserData();
        // This id equals the "from" and chat id 4242 of the update below, which is how the message
        // is tied to this known user.
        tom.put( MessengerUserFields.TELEGRAM_USER_ID, "4242" );
        UserManager.getInstance().createUserAccount( UserAccountType.Temp, tom );
        String update = "{\"update_id\":1,\"message\":{\"message_id\":5,\"date\":1700000000,\"from\":{\"id\":4242,\"first_name\":\"Tom\",\"username\":\"tom\"},"
                        + "\"chat\":{\"id\":4242,\"type\":\"private\"},\"text\":\"My laptop does not start\"}}";
        // The webhook accepts the update with status 200.
        assertEquals( 200, hook( SECRET, update ) );

        // Exactly one ticket step row holds the chat text.
        assertEquals( List.of( "1" ), TestServer.list( "SELECT COUNT(*) FROM tblRealisierung WHERE was LIKE '%My laptop does not start%'" ) );
        // The answer to the chat must be a sendMessage call for this token whose body names the
        // chat id 4242.
        assertTrue( BOT_API.stream().anyMatch( call -> call.startsWith( "/bot4711:token/sendMessage" ) && call.contains( "4242" ) ), BOT_API.toString() );
    }

    @Test
    public void aWebhookCallWithoutTheSecretIsRefused() throws Exception {
        // A wrong secret is refused with 403 even before the update is used, which carries no
        // message at all.
        assertEquals( 403, hook( "guessed", "{\"update_id\":2}" ) );
    }

    /**
     * Takes the last recorded setWebhook call, because reduce keeps the second of each pair, and
     * cuts out its secret_token value; orElseThrow fails when no such call was made. If the body
     * has no secret_token, replaceAll leaves the whole call text as it is.
     */
    private static String secretTokenOfTheLastSetWebhook() {
        return BOT_API.stream().filter( call -> call.startsWith( "/bot4711:token/setWebhook" ) ).reduce( ( first, second ) -> second ).orElseThrow()
                        .replaceAll( ".*\"secret_token\":\"([^\"]*)\".*", "$1" );
    }

    @Test
    public void theStartGivesTheBotTheSecretOfItsAccount() throws Exception {
        // Picks the provider registered under the key "telegram" among all messenger channel
        // providers.
        MessengerChannelProvider telegram = ServerPluginManager.getInstance().get( MessengerChannelProvider.class ).stream()
                        .filter( provider -> "telegram".equals( provider.getKey() ) ).findFirst().orElseThrow();
        // Running the startup setup directly makes the plugin send setWebhook, whose secret must
        // be the decrypted account secret.
        telegram.configureEnabledAccountsOnStartup();
        assertEquals( SECRET, secretTokenOfTheLastSetWebhook() );

        // Kept to restore the original accounts in finally.
        String accounts = ConfigurationManager.getInstance().getCurrent().get( MessengersConfigKeys.CHANNEL_ACCOUNTS );
        // an account saved without a secret gets one at the start and keeps it
        ConfigurationManager.getInstance().getCurrent().put( MessengersConfigKeys.CHANNEL_ACCOUNTS, accounts.replaceAll( "\"webhookSecret\":\"[^\"]*\",", "" ) );
        try {
            // The first start creates a secret for the account that has none.
            telegram.configureEnabledAccountsOnStartup();
            String secret = secretTokenOfTheLastSetWebhook();
            // A second start must send the same secret again, so the generated one was saved with
            // the account.
            telegram.configureEnabledAccountsOnStartup();
            assertEquals( secret, secretTokenOfTheLastSetWebhook() );
            // The webhook accepts the generated secret.
            assertEquals( 200, hook( secret, "{\"update_id\":4}" ) );
        } finally {
            ConfigurationManager.getInstance().getCurrent().put( MessengersConfigKeys.CHANNEL_ACCOUNTS, accounts );
        }
    }

    @Test
    public void aSupportersReplyReachesTheChatOfAnAccountWithoutWebhookId() throws Exception {
        // Kept to restore the original accounts in finally.
        String accounts = ConfigurationManager.getInstance().getCurrent().get( MessengersConfigKeys.CHANNEL_ACCOUNTS );
        // the webhook id is optional: an account without one has the id "telegram"
        ConfigurationManager.getInstance().getCurrent().put( MessengersConfigKeys.CHANNEL_ACCOUNTS, accounts.replace( "\"webhookId\":\"support\",", "" ) );
        try {
            MutableUserData ann = new MutableUserData();
            // A second user with its own id 4343, so this test's ticket is not mixed up with the
            // one for 4242.
            ann.put( MessengerUserFields.TELEGRAM_USER_ID, "4343" );
            UserManager.getInstance().createUserAccount( UserAccountType.Temp, ann );
            assertEquals( 200, hook( SECRET, "{\"update_id\":3,\"message\":{\"message_id\":6,\"date\":1700000000,\"from\":{\"id\":4343,\"first_name\":\"Ann\"},"
                            + "\"chat\":{\"id\":4343,\"type\":\"private\"},\"text\":\"The printer jams\"}}" ) );
            // The step row's BunID gives the ticket that the chat message opened; get(0) fails if
            // none was created.
            int ticket = Integer.parseInt( TestServer.list( "SELECT BunID FROM tblRealisierung WHERE was LIKE '%The printer jams%'" ).get( 0 ) );

            // Applying an action needs a privileged account scope, closed again by
            // try-with-resources.
            try( UserAccountScope scope = UserAccountScope.createPrivileged() ) {
                // The supporter's reply is applied with the messenger reply action, which must
                // send the text to the chat.
                TicketManager.getManipulator().applyAction( ticket, new MutableReaStepData(), ReaStepTextVO.of( "Please open the front cover", false ),
                                                            ActionManager.getInstance().get( MessengerTicketActionExtension.MESSENGER_REPLY_ACTION_ID ), null );
            }
            // Polls at most 50 times with 100 ms pauses, about five seconds, until some recorded
            // call holds the reply text.
            for( int i = 0; i < 50 && BOT_API.stream().noneMatch( call -> call.contains( "Please open the front cover" ) ); i++ ) {
                Thread.sleep( 100 );
            }
            // The reply must arrive as a sendMessage call for this token carrying the supporter's
            // text.
            assertTrue( BOT_API.stream().anyMatch( call -> call.startsWith( "/bot4711:token/sendMessage" ) && call.contains( "Please open the front cover" ) ), BOT_API.toString() );
        } finally {
            // Restores the account with its webhook id for the other tests.
            ConfigurationManager.getInstance().getCurrent().put( MessengersConfigKeys.CHANNEL_ACCOUNTS, accounts );
        }
    }
}
