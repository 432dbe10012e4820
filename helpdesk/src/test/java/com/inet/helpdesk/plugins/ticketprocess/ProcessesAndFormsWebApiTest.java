/*
 * Checks the ticket process plugin on a started server in two ways: directly, through the plugin
 * manager's TicketProcessManager and through TicketProcessPersistence, and over HTTP, through the
 * web client's JSON calls and REST endpoints. Three tests find the installed sample processes with
 * the samples helper. The REST tests pull ids out of response bodies with regexes and feed them
 * into the next request.
 */
package com.inet.helpdesk.plugins.ticketprocess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.helpdesk.TestServer;
import com.inet.helpdesk.WebClient;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcess;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcessFolder;
import com.inet.helpdesk.plugins.ticketprocess.server.internal.TicketProcessPersistence;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;

/**
 * A new installation's setup makes the sample processes (after the resources they use), which are read back from the
 * database as a restart reads them, with their ticket fields, and each starts on a new ticket from the web ticket list;
 * the web API makes a form with sections and imports a process, both read from request records.
 */
public class ProcessesAndFormsWebApiTest {

    /**
     * Admin client created once in start and used by every test that goes over HTTP.
     */
    private static WebClient web;

    @BeforeAll
    public static void start() throws Exception {
        TestServer.start();
        web = WebClient.admin( "designer" );
    }

    private static TicketProcessFolder samples() {
        // Looks up the sub-folder of the root process folder named "Beispiele". If that folder is
        // missing, orElseThrow fails the calling test with NoSuchElementException.
        TicketProcessFolder root = ServerPluginManager.getInstance().getSingleInstance( TicketProcessManager.class ).getRootFolder();
        return root.getSubFolders().stream().filter( folder -> folder.getName().equals( "Beispiele" ) ).findFirst().orElseThrow();
    }

    @Test
    public void aNewInstallationHasTheSampleProcesses() {
        // Expects exactly five samples, and puts the list in the failure message so a mismatch
        // shows which ones are present.
        assertEquals( 5, samples().getProcesses().size(), samples().getProcesses().toString() );
        // A new persistence object loads the processes from the database, apart from the manager's
        // own state. Equality therefore shows that each sample was stored as the manager holds it.
        Map<GUID, TicketProcess> stored = new TicketProcessPersistence().loadProcesses();
        for( TicketProcess sample : samples().getProcesses() ) {
            // A sample missing from the stored map compares against null, and the test fails with
            // the sample's name.
            assertEquals( sample, stored.get( sample.getId() ), sample.getName() );
        }
    }

    @Test
    public void eachSampleProcessStartsOnANewTicketFromTheTicketList() throws Exception {
        for( TicketProcess sample : samples().getProcesses() ) {
            // Each sample gets a new ticket, so no earlier process sits on the ticket it starts
            // on.
            int ticket = web.ticket( "Sample", "Start the sample" );
            // The chosen process is JSON nested in JSON twice: the object with the id becomes a
            // string value, and that string becomes the value of the ticketprocess field. Each
            // level of quoting doubles the escaping, which gives the runs of backslashes.
            String select = "{\\\"value\\\":\\\"{\\\\\\\"id\\\\\\\":\\\\\\\"" + sample.getId() + "\\\\\\\"}\\\"}";
            // Runs the list action with id -19 on this one ticket and passes the selection as the
            // ticketprocess value.
            web.call( "/ticketlist", "ticketlist.executeaction", "{\"ticketIds\":[" + ticket + "],\"actionId\":\"-19\",\"values\":{\"ticketprocess\":\"" + select + "\"}}" );
            // The system reader must see the chosen sample's id in the ticket's process attribute.
            assertEquals( sample.getId(), TicketManager.getReaderForSystem().getTicket( ticket ).getAttribute( TicketProcessManager.ATTRIBUTE_PROCESS ).getId() );
        }
    }

    @Test
    public void theFormsApiMakesAFormWithSections() throws Exception {
        // Keeps only the id of the folder whose JSON opens the body. If the body does not start
        // that way, replaceAll returns it unchanged.
        String folder = web.send( "GET", "/api/helpdesk/forms/folders", null ).body().replaceAll( "^\\{\"id\":\"([a-z0-9]+)\".*", "$1" );
        // Creates an activated form with one section, and that section has one mandatory textarea
        // field with the key "wish".
        HttpResponse<String> created = web.send( "POST", "/api/helpdesk/forms", "{\"name\":\"Laptop request\",\"parentFolderId\":\"" + folder
                        + "\",\"activated\":true,\"submitType\":\"CREATE_TICKET\",\"sections\":[{\"title\":\"Request\",\"label\":\"What do you need?\",\"fields\":[{\"key\":\"wish\","
                        + "\"label\":\"Wish\",\"fieldType\":\"Standard\",\"fieldDataType\":\"textarea\",\"applyToTicketText\":true,\"includeLabelInInquiry\":true,\"mandatory\":true,"
                        + "\"visibility\":\"Normal\",\"labelSetting\":\"HIDE\",\"customDefaultValue\":false,\"values\":{}}],\"actions\":[{\"type\":1}],\"conditions\":[]}]}" );
        assertEquals( 201, created.statusCode(), created.body() );
        // The greedy .* in front captures the last id value in the body.
        String id = created.body().replaceAll( ".*\"id\":\"([a-z0-9]+)\".*", "$1" );
        String details = web.send( "GET", "/api/helpdesk/forms/" + id + "/details", null ).body();
        // The section's label and the field's key in the details show that both were stored with
        // the form.
        assertTrue( details.contains( "\"label\":\"What do you need?\"" ) && details.contains( "\"key\":\"wish\"" ), details );
    }

    @Test
    public void theProcessApiImportsAnExportedProcessAsACopy() throws Exception {
        // Takes the first sample whose name contains this text.
        TicketProcess sample = samples().getProcesses().stream().filter( p -> p.getName().contains( "Erforderliche" ) ).findFirst().orElseThrow();
        String exported = web.send( "GET", "/api/helpdesk/processes/" + sample.getId() + "/export", null ).body();
        // Builds a multipart body by hand with the boundary "b": a JSON part named body that sets
        // conflictMode COPY, and a file part named processFile holding the export as it was
        // received. The multipart format needs the CRLF line ends and the closing --b--.
        String body = "--b\r\nContent-Disposition: form-data; name=\"body\"\r\n\r\n{\"conflictMode\":\"COPY\"}\r\n--b\r\nContent-Disposition: form-data; name=\"processFile\"; "
                        + "filename=\"process.json\"\r\nContent-Type: application/json\r\n\r\n" + exported + "\r\n--b--\r\n";
        // The content type must name the same boundary "b", or the body cannot be split into its
        // parts.
        HttpResponse<String> imported = web.send( "POST", "/api/helpdesk/processes/import", "multipart/form-data; boundary=b", body );
        assertEquals( 200, imported.statusCode(), imported.body() );
        // The exported sample still exists on the server, yet the response must report created as
        // true.
        assertTrue( imported.body().contains( "\"created\":true" ), imported.body() );
    }
}
