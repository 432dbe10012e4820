/*
 * Exercises the configuration application's service methods at "/config" end to end, through one
 * admin WebClient against a TestServer that is started once for all tests. Each test sends JSON
 * bodies as its pages would and checks the JSON answer, or the stored configuration read through
 * ConfigurationManager, or database rows read through TestServer.list. Some values are JSON
 * encoded as strings inside JSON, so quotes appear escaped once or twice.
 */
package com.inet.helpdesk.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.TestServer;
import com.inet.helpdesk.WebClient;
import com.inet.lib.json.Json;

/**
 * The configuration application as its pages use it, over its service methods at "/config": the program's auto texts,
 * mail templates and quick tickets, and the settings pages of the registered structure providers.
 */
public class ConfigurationAppTest {

    /**
     * Set once in start and shared by every test, so all calls act as the same admin user.
     */
    private static WebClient web;

    /**
     * Runs once before any test, so the server and the client exist before the first call.
     */
    @BeforeAll
    public static void start() throws Exception {
        TestServer.start();
        web = WebClient.admin( "configurer" );
    }

    /** Calls a method of the configuration application and returns its JSON answer. */
    private static String call( String method, String json ) throws Exception {
        // Answers come back as plain strings, so the tests check them by substring or exact
        // equality.
        return web.call( "/config", method, json );
    }

    @Test
    public void anAutoTextAndAMailTemplateAreMadeAndReadBack() throws Exception {
        // The label and shortcut describe the auto text, while its content goes in fieldValues
        // under htmleditor; the preview checked below is that content without its paragraph tags.
        call( "autotext.saveautotext", "{\"autoTextDescription\":{\"label\":\"Greeting\",\"shortcut\":\"gr\"},\"fieldValues\":{\"htmleditor\":\"<p>We are on it.</p>\"}}" );
        String autoTexts = call( "autotext.loadavailableautotexts", "{\"filter\":\"admin\"}" );
        assertTrue( autoTexts.contains( "\"label\":\"Greeting\"" ) && autoTexts.contains( "\"previewText\":\"We are on it.\"" ), autoTexts );

        // The set has to exist before a template can be saved into it.
        call( "mailtemplates.createset", "{\"set\":\"Friendly\"}" );
        call( "mailtemplates.savemailtemplateseditor", "{\"name\":\"thanks\",\"set\":\"Friendly\",\"lang\":\"default\",\"htmlData\":\"<p>Thank you.</p>\","
                        + "\"htmlSubject\":\"Thanks\",\"htmlChanged\":true,\"isTextGenerated\":true}" );
        assertTrue( call( "mailtemplates.loadmailtemplatessettings", "" ).contains( "{\"key\":\"Friendly\"" ) );
        // Target set and language equal the source, so the editor reads back the template just
        // saved, which it marks as custom.
        String template = call( "mailtemplates.loadmailtemplateseditor", "{\"name\":\"thanks\",\"set\":\"Friendly\",\"lang\":\"default\",\"targetset\":\"Friendly\",\"targetlang\":\"default\"}" );
        assertTrue( template.contains( "Thank you." ) && template.contains( "\"htmlSubject\":\"Thanks\"" ) && template.contains( "\"custom\":true" ), template );
    }

    @Test
    public void aQuickTicketIsMadeThroughTheConfiguration() throws Exception {
        call( "quickticket.savequickticket", "{\"desc\":{\"quickTicketName\":\"Paper refill\"},\"fieldValues\":{\"subject\":\"Printer out of paper\"}}" );
        // The stored Data column holds each field value as JSON text, which is why the subject
        // carries its own escaped quotes.
        assertEquals( List.of( "{\"fields\":{\"subject\":\"\\\"Printer out of paper\\\"\"},\"extArgs\":{},\"actions\":[]}" ),
                      TestServer.list( "SELECT Data FROM tblQuickTickets WHERE Name='Paper refill'" ) );
        assertTrue( call( "quickticket.loadavailablequicktickets", "{}" ).contains( "\"displayName\":\"Paper refill\"" ) );
    }

    @Test
    public void aMailAccountSavedThroughItsProviderIsTheOneThatTheProgramConnectsTo() throws Exception {
        assertTrue( call( "config.structure", "{}" ).contains( "{\"key\":\"helpdesk.email.accounts\"" ) );
        // A dynamic port lets the IMAP server start without a fixed port that could already be
        // taken.
        GreenMail mailServer = new GreenMail( ServerSetup.dynamicPort( new ServerSetup[] { ServerSetupTest.IMAP } ) );
        mailServer.start();
        try {
            mailServer.setUser( "support@localhost", "support", "secret" );
            // The account rows are a JSON array sent as one string value, hence the triple
            // escaping; the port is sent as text under portIMAP.
            String rows = "[{\\\"account\\\":\\\"support\\\",\\\"password\\\":\\\"secret\\\",\\\"host\\\":\\\"localhost\\\",\\\"protocol\\\":\\\"IMAP\\\",\\\"portIMAP\\\":\\\""
                            + mailServer.getImap().getPort() + "\\\"}]";
            assertEquals( "{\"saved\":true,\"notSaved\":[],\"messages\":[]}",
                          call( "config.save", "{\"category\":\"helpdesk.email.accounts\",\"values\":{\"mail.accounts\":\"" + rows + "\"}}" ) );
            // The saved account stores the same port as a number under port, showing the provider
            // translated the page's row.
            assertTrue( ConfigurationManager.getInstance().getCurrent().get( HDConfigKeys.MAIL_ACCOUNTS ).contains( "\"port\":" + mailServer.getImap().getPort() ) );

            // The test action connects to each saved account; a null errorMessage for the account
            // means the login against the mail server succeeded.
            String tested = call( "config.action", "{\"category\":\"helpdesk.email.accounts\",\"action\":\"helpdesk.testallemailaccounts.ok\"}" );
            assertTrue( tested.contains( "\\\"errorMessage\\\":null" ) && tested.contains( "\\\"account\\\":\\\"support\\\"" ), tested );
            // With the server stopped, the same action must now report an error text, which shows
            // it really connects to the saved host and port.
            mailServer.stop();
            tested = call( "config.action", "{\"category\":\"helpdesk.email.accounts\",\"action\":\"helpdesk.testallemailaccounts.ok\"}" );
            assertTrue( tested.contains( "\\\"errorMessage\\\":\\\"" ), tested );
        } finally {
            // Also stops the server when an assertion above fails.
            mailServer.stop();
        }
    }

    @Test
    public void anInvalidValueIsNotSaved() throws Exception {
        // Kept so the test can prove a rejected save leaves the stored value untouched.
        String before = ConfigurationManager.getInstance().getCurrent().get( HDConfigKeys.TICKET_ID_SERVER_UID );
        // A value without dashes is rejected: saved is false, notSaved is null and the first
        // message is of type Invalid naming the key.
        String answer = call( "config.save", "{\"category\":\"helpdesk.email.einlesen\",\"values\":{\"ticketIdUid\":\"no-dashes\"}}" );
        assertTrue( answer.startsWith( "{\"saved\":false,\"notSaved\":null,\"messages\":[{\"type\":\"Invalid\"" ) && answer.contains( "\"key\":\"ticketIdUid\"" ), answer );
        assertEquals( before, ConfigurationManager.getInstance().getCurrent().get( HDConfigKeys.TICKET_ID_SERVER_UID ) );

        // an emptied threshold is reported, not a failure of the page
        answer = call( "config.save", "{\"category\":\"helpdesk.main.schwellwerte\",\"values\":{\"warningthreshold.red.deadline\":\"\",\"warningthreshold.yellow.deadline\":\"5\"}}" );
        assertTrue( answer.startsWith( "{\"saved\":false,\"notSaved\":null,\"messages\":[{\"type\":\"Invalid\"" ) && answer.contains( "\"key\":\"warningthreshold.red.deadline\"" ), answer );
    }

    @Test
    public void aChangedFirstTicketIdNumbersTheNextTicket() throws Exception {
        // For example, with a largest ticket id of 42 the new first id is 142, above every id
        // already in use.
        int start = Integer.parseInt( TestServer.list( "SELECT MAX(BunID) FROM tblBuendel" ).get( 0 ) ) + 100;
        assertEquals( "{\"saved\":true,\"notSaved\":[],\"messages\":[]}",
                      call( "config.save", "{\"category\":\"helpdesk.main.ticketbearbeitung\",\"values\":{\"ticket.start.id\":\"" + start + "\"}}" ) );
        // The next ticket created must get exactly the configured first id.
        assertEquals( start, web.ticket( "Renumbered", "The first ticket of the new numbers" ) );
    }

    @Test
    public void newCategoriesWithoutIdAreSaved() throws Exception {
        // Rows without an id key are treated as new categories; ParentID 0 places them at the top
        // level.
        String rows = "[{\\\"Betreff\\\":\\\"Plotters\\\",\\\"ParentID\\\":\\\"0\\\",\\\"ResID\\\":\\\"0\\\"},{\\\"Betreff\\\":\\\"Scanners\\\",\\\"ParentID\\\":\\\"0\\\",\\\"ResID\\\":\\\"0\\\"}]";
        assertEquals( "{\"saved\":true,\"notSaved\":[],\"messages\":[]}",
                      call( "config.save", "{\"category\":\"helpdesk.main.categories\",\"values\":{\"Categories\":\"" + rows + "\"}}" ) );
        // Each result line joins the name and the deleted flag, so "Plotters 0" is a live row,
        // listed in insertion order by BetID.
        assertEquals( List.of( "Plotters 0", "Scanners 0" ), TestServer.list( "SELECT CONCAT_WS(' ', Betreff, geloescht) FROM tblBetreffs ORDER BY BetID" ) );
        // a new row whose id is empty is new too; the rows left out are marked deleted
        rows = "[{\\\"id\\\":\\\"\\\",\\\"Betreff\\\":\\\"Projectors\\\",\\\"ParentID\\\":\\\"0\\\",\\\"ResID\\\":\\\"0\\\"}]";
        assertEquals( "{\"saved\":true,\"notSaved\":[],\"messages\":[]}",
                      call( "config.save", "{\"category\":\"helpdesk.main.categories\",\"values\":{\"Categories\":\"" + rows + "\"}}" ) );
        // Saving only Projectors flags the two earlier rows with 1 and adds Projectors as a live
        // row.
        assertEquals( List.of( "Plotters 1", "Scanners 1", "Projectors 0" ), TestServer.list( "SELECT CONCAT_WS(' ', Betreff, geloescht) FROM tblBetreffs ORDER BY BetID" ) );
    }

    @Test
    @SuppressWarnings( "unchecked" )
    public void aUserFieldRenamedOnTheUserFieldsPageIsAskedForANewUser() throws Exception {
        Map<String, Object> page = new Json().fromJson( call( "config.structure", "{\"category\":\"category.fields.user\"}" ), Map.class );
        // The user fields table is the first property of the first property group on this page.
        Map<String, Object> table = ((List<Map<String, List<Map<String, Object>>>>)page.get( "propertyGroups" )).get( 0 ).get( "properties" ).get( 0 );
        assertTrue( new Json().toJson( table.get( "rowActions" ) ).contains( "\"key\":\"showFieldForNewUser\"" ), String.valueOf( table ) );
        List<Map<String, String>> rows = (List<Map<String, String>>)table.get( "value" );
        String save = "{\"category\":\"category.fields.user\",\"values\":{\"property.fields.user\":%s}}";
        // Hiding every field from new users must be rejected as Invalid.
        rows.forEach( row -> row.put( "showFieldForNewUser", "false" ) );
        // The rows are encoded twice: once into array text, then into a JSON string literal that
        // fills the %s of the save body.
        assertTrue( call( "config.save", String.format( save, new Json().toJson( new Json().toJson( rows ) ) ) ).contains( "\"type\":\"Invalid\"" ) );
        // Only email and custom1 stay shown; String.valueOf turns the check into "true" or
        // "false".
        rows.forEach( row -> row.put( "showFieldForNewUser", String.valueOf( List.of( "email", "custom1" ).contains( row.get( "fieldsettingsKey" ) ) ) ) );
        // The label is a JSON map by language, here with only the default entry.
        rows.stream().filter( row -> "custom1".equals( row.get( "fieldsettingsKey" ) ) ).forEach( row -> row.put( "fieldsettingsLabel", "{\"default\":\"Badge number\"}" ) );
        assertEquals( "{\"saved\":true,\"notSaved\":[],\"messages\":[]}", call( "config.save", String.format( save, new Json().toJson( new Json().toJson( rows ) ) ) ) );
        // The ticket list application reports the fields asked of a new user, so the renamed
        // custom1 must appear with its new label and firstname must not.
        String asked = web.call( "/ticketlist", "ticketpage.getnewuserfields", "{}" );
        assertTrue( asked.contains( "\"fieldKey\":\"custom1\",\"label\":\"Badge number\"" ) && !asked.contains( "\"fieldKey\":\"firstname\"" ), asked );
    }
}
