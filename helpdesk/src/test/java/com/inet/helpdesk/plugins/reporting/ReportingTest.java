/*
 * Drives the server's report rendering as a logged-in administrator would. Requests go through one
 * WebClient to print URLs, the ticket list export, knowledge base, inventory and RPC endpoints,
 * and returned PDFs are reduced to text with PDFBox so that assertions can look for expected
 * strings. Tickets are created over the web API per test, and dispatch and applyProcess change
 * them before printing. attachedByTask builds task planner tasks that run a report or export job
 * on each new ticket and attach the output, then polls the attachment tables until files appear.
 * start must run before any test, since every helper uses its web client.
 */
package com.inet.helpdesk.plugins.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.inet.drive.api.Drive;
import com.inet.helpdesk.Tasks;
import com.inet.helpdesk.TestServer;
import com.inet.helpdesk.WebClient;
import com.inet.helpdesk.plugins.setupwizard.migrators.reports.ReportMigrator2;
import com.inet.lib.json.Json;
import com.inet.shared.utils.Version;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;

import jakarta.mail.internet.MimeMessage;

/**
 * The jobs that render reports, as their users run them: printing a ticket, the ticket list's export (directly and as
 * a task planner job), a report sent as a ticket's attachment by a task, the PDF of a knowledge base article, the
 * inventory's reports, the report tree, the user selection of the prompt dialog and the prints of the desktop
 * client's lists.
 */
public class ReportingTest {

    /**
     * Administrator that the web client logs in as and in whose name tasks run.
     */
    private static UserAccount admin;

    /**
     * Shared by every test; created once in start after the server is up.
     */
    private static WebClient   web;

    @BeforeAll
    public static void start() throws Exception {
        TestServer.start();
        admin = TestServer.account( "reporter", UserAccountType.Administrator );
        web = new WebClient( admin );
    }

    /**
     * Returns only the body and does not check the status; callers look for expected text in the
     * body instead.
     */
    private static String post( String path, String json ) throws Exception {
        return web.send( "POST", path, json ).body();
    }

    /** @return the text of a PDF document */
    private static String text( byte[] pdf ) throws Exception {
        // Parses the PDF from bytes; try-with-resources closes the document after its text is
        // extracted.
        try( PDDocument doc = Loader.loadPDF( pdf ) ) {
            return new PDFTextStripper().getText( doc );
        }
    }

    /** @return the text of the PDF that a request answers, after checking that it is one */
    private static String pdf( String path ) throws Exception {
        HttpResponse<byte[]> response = web.get( path );
        // The body is decoded only as the failure message, so an error page shows when the status
        // is not 200.
        assertEquals( 200, response.statusCode(), new String( response.body(), StandardCharsets.UTF_8 ) );
        // A missing Content-Type header becomes "" and fails this check.
        assertEquals( "application/pdf", response.headers().firstValue( "Content-Type" ).orElse( "" ) );
        return text( response.body() );
    }

    @Test
    public void printingATicketGivesItsFieldsAndStepsAndOnlyReportsOfTheDataFolder() throws Exception {
        int ticket = web.ticket( "Printer", "The printer is out of paper" );
        dispatch( ticket, "Paper is ordered" );

        // prompt0 fills the report's first prompt with the ticket number.
        String text = pdf( "/print/?report=Auftrag_detail.rpt&prompt0=" + ticket );
        // "Resource: First Level Support" appears only because dispatch moved the ticket there.
        assertTrue( text.contains( "#" + ticket + " Printer" ) && text.contains( "The printer is out of paper" ) && text.contains( "Paper is ordered" )
                    && text.contains( "Resource: First Level Support" ), text );

        // Asks for a file under the data directory given by the system property helpdesk.datadir,
        // outside the reports; the print servlet must answer 403.
        assertEquals( 403, web.get( "/print/?report=" + System.getProperty( "helpdesk.datadir" ) + "/config/SYSTEM/helpdesk.properties" ).statusCode() );
    }

    /** Dispatches the ticket over the web API to First Level Support (action 5), with the text for its step. */
    private static void dispatch( int ticket, String text ) throws Exception {
        // Looks up the group UUID of the resource by name; get(0) fails the test if it does not
        // exist.
        String resource = TestServer.list( "SELECT GroupUUID FROM tblRessourcen WHERE ResBezeichnung = 'First Level Support'" ).get( 0 );
        // The escalate argument is a JSON string nested inside the JSON body, so its quotes are
        // escaped twice; text is inserted unescaped, so it must not contain quotes or backslashes.
        post( "/api/ticket/" + ticket + "/apply", "{\"actionId\":\"5\",\"text\":\"" + text + "\",\"actionArguments\":{\"ticketactionextension.escalate\":"
                                                  + "\"{\\\"targetResID\\\":\\\"" + resource + "\\\",\\\"changeTicketStatus\\\":true}\"}}" );
    }

    /** Applies the sample process whose name ends so to the ticket over the web API, with the process as its web API gives it. */
    private static HttpResponse<String> applyProcess( int ticket, String name ) throws Exception {
        // Captures the id of the process whose name ends with the given text; Pattern.quote makes
        // parentheses such as "(nur für Anfragen)" match literally, and the id must precede the
        // name in each listed object.
        Matcher id = Pattern.compile( "\"id\":\"(\\w+)\",\"name\":\"[^\"]*" + Pattern.quote( name ) + "\"" ).matcher( web.send( "GET", "/api/helpdesk/processes", null ).body() );
        assertTrue( id.find() );
        // The full process definition is fetched so it can be sent back as the action argument.
        String process = web.send( "GET", "/api/helpdesk/processes/" + id.group( 1 ), null ).body();
        // Json serializes the map, so the process text travels as the string value of
        // ticketProcess.
        return web.send( "POST", "/api/ticket/" + ticket + "/apply", new Json().toJson( Map.of( "actionId", "-19", "actionArguments", Map.of( "ticketProcess", process ) ) ) );
    }

    @Test
    public void theRefusedProcessAndThePrintOfATicketInAProcessShowTextsNotKeys() throws Exception {
        int ticket = web.ticket( "Scanner", "The scanner is broken" );
        dispatch( ticket, "" );
        // This process must be refused for a ticket with status 400 and a readable message rather
        // than a key.
        HttpResponse<String> refused = applyProcess( ticket, "(nur für Anfragen)" );
        assertTrue( refused.statusCode() == 400 && refused.body().contains( "\"The process cannot be applied to a ticket.\"" ), refused.body() );
        // A second process that does apply is needed so the print shows a process.
        assertEquals( 200, applyProcess( ticket, "Reaktivierung blockieren" ).statusCode() );

        String text = pdf( "/print/?report=Auftrag_detail.rpt&prompt0=" + ticket );
        assertTrue( text.contains( "Email Inquiry: Client" ) && text.contains( "Unread: " ) && text.contains( "Activity: " ) && text.contains( "Process: Beispiel" ), text );
    }

    @Test
    public void theDesktopClientsListsPrintTheirRows() throws Exception {
        // Maps each list report to the SQL that returns the rows it should print.
        Map<String, String> lists = Map.of( "GeraeteTypen.rpt", "SELECT Bezeichnung FROM tblGeraeteTypen",
                                            "PrioritaetenListe.rpt", "SELECT CONCAT(PriID, ' ', PriBezeichnung) FROM tblPrioritaeten WHERE geloescht = 0",
                                            "AktionenListe.rpt", "SELECT AktBezeichnung FROM tblAktionen WHERE intern = 0 AND geloescht = 0" );
        for( Map.Entry<String, String> list : lists.entrySet() ) {
            String text = pdf( "/print/?report=" + list.getKey() );
            List<String> rows = TestServer.list( list.getValue() );
            // Requiring a non-empty row list keeps allMatch from passing on an empty list.
            assertTrue( !rows.isEmpty() && rows.stream().allMatch( text::contains ), list.getKey() + ": " + rows + " in " + text );
        }
        // The prompt value is a URL that the help report must print back.
        assertTrue( pdf( "/print/?report=printhelp.rpt&prompt0=file:/hilfe/de/index.html" ).contains( "file:/hilfe/de/index.html" ) );
    }

    @Test
    public void theTicketListExportsATicketAsZipWithItsPdf() throws Exception {
        int ticket = web.ticket( "Monitor", "The monitor flickers" );
        HttpResponse<byte[]> response = web.get( "/ticketlist?method=ticketlist.export&ticketid=" + ticket );
        assertEquals( 200, response.statusCode() );
        try( ZipInputStream zip = new ZipInputStream( new ByteArrayInputStream( response.body() ) ) ) {
            // Only the first entry is checked; it must be named after the ticket number with
            // ".pdf".
            ZipEntry entry = zip.getNextEntry();
            assertEquals( ticket + ".pdf", entry.getName() );
            // readAllBytes reads the current entry only, the ticket's PDF.
            String text = text( zip.readAllBytes() );
            assertTrue( text.contains( "Monitor" ) && text.contains( "The monitor flickers" ), text );
        }
    }

    /** Adds a task that runs the job on each new ticket and attaches its files to the ticket after the other actions, and waits for them. */
    private static List<String> attachedByTask( String jobName, Map<String, String> job, String subject, ResultActionDefinition... before ) throws Exception {
        TaskDefinition task = new TaskDefinition( jobName );
        task.addTrigger( Tasks.onNewTicket() );
        task.addJob( new JobDefinition( jobName, job ) );
        Map<String, String> action = new HashMap<>();
        // The placeholder is filled with the triggering ticket's ID, as the mail subject test
        // shows by getting "Report of" plus the ticket number.
        action.put( "Ticket ID", "{Ticket ID}" );
        // Extra actions are added first, so the attachment action runs after them.
        List.of( before ).forEach( task::addResultAction );
        task.addResultAction( new ResultActionDefinition( "result.addattachment", action ) );
        // The lambda creates the ticket that triggers the task; its return value is what
        // attachedByTask returns.
        return Tasks.with( task, admin.getID(), id -> {
            int ticket = web.ticket( subject, "Text of " + subject );
            // Each row is the file name followed by whether the stored file is non-empty, printed
            // as 1, for example "42.zip 1".
            String sql = "SELECT CONCAT(a.fileName, ' ', f.filelength > 0) FROM tblAttachments a JOIN tblAttachmentFiles f ON f.attachmentFileId = a.attachmentFileId WHERE a.ownerId = " + ticket;
            // The task runs after the ticket is created, so the query is polled until at least one
            // attachment row exists.
            List<String> files = Tasks.poll( () -> TestServer.list( sql ), rows -> !rows.isEmpty() );
            // The ticket number goes last, so with one attachment files.get(1) is the ticket
            // number.
            files.add( String.valueOf( ticket ) );
            return files;
        } );
    }

    @Test
    public void theTicketExportJobOfATaskGivesTheZipOfTheTicket() throws Exception {
        Map<String, String> job = new HashMap<>();
        job.put( "Ticket ID", "{Ticket ID}" );
        job.put( "exportType", "noattachments" );
        List<String> files = attachedByTask( "ticketlist.export.job", job, "Keyboard" );
        // For ticket 42 the expected list is ["42.zip 1", "42"]: one non-empty zip named after the
        // ticket.
        assertEquals( List.of( files.get( 1 ) + ".zip 1", files.get( 1 ) ), files );
    }

    @Test
    public void theTicketExportJobWithoutExportTypeExportsEverything() throws Exception {
        // Without exportType the job must still attach the ticket's zip under the same name.
        List<String> files = attachedByTask( "ticketlist.export.job", new HashMap<>( Map.of( "Ticket ID", "{Ticket ID}" ) ), "Headset" );
        assertEquals( List.of( files.get( 1 ) + ".zip 1", files.get( 1 ) ), files );
    }

    @Test
    public void aTaskSendsAReportOfTheTicketAsItsAttachment() throws Exception {
        Map<String, String> job = new HashMap<>();
        job.put( "reports", "drive:/Auftrag_detail.rpt" );
        // The report's prompt ticketid receives the triggering ticket's ID through the
        // placeholder.
        job.put( "prompts", "[{\"key\":\"ticketid\",\"displayName\":\"ticketid\",\"value\":\"{Ticket ID}\",\"type\":6}]" );
        job.put( "export_fmt", "pdf" );
        // report.title names the attached file, giving "Ticket report.pdf".
        job.put( "report.title", "Ticket report" );
        List<String> files = attachedByTask( "report", job, "Mouse" );
        assertEquals( List.of( "Ticket report.pdf 1", files.get( 1 ) ), files );
    }

    @Test
    public void aTaskMailsTheReportAndThenAttachesTheSameFileToTheTicket() throws Exception {
        // The SMTP server is stopped in the finally block even when an assertion fails.
        GreenMail mailServer = TestServer.mailServer( new ServerSetup[] { ServerSetupTest.SMTP } );
        try {
            Map<String, String> job = Map.of( "reports", "drive:/Auftrag_detail.rpt", "export_fmt", "pdf",
                                              "prompts", "[{\"key\":\"ticketid\",\"displayName\":\"ticketid\",\"value\":\"{Ticket ID}\",\"type\":6}]" );
            Map<String, String> mail = Map.of( "prop_receiver", "helpdesk@localhost", "prop_subject", "Report of {Ticket ID}", "prop_attach_files", "true" );
            // The mail action runs before the attachment action, so the same exported file must
            // still reach the ticket afterwards.
            List<String> files = attachedByTask( "report", new HashMap<>( job ), "Trackball", new ResultActionDefinition( "result.email", new HashMap<>( mail ) ) );
            // Without report.title the file is named after the report, Auftrag_detail.pdf.
            assertEquals( List.of( "Auftrag_detail.pdf 1", files.get( 1 ) ), files );
            // Picks the mail whose body mentions the attachment name; get fails the test if none
            // arrived.
            MimeMessage sent = Arrays.stream( mailServer.getReceivedMessages() ).filter( m -> GreenMailUtil.getBody( m ).contains( "Auftrag_detail.pdf" ) ).findFirst().get();
            assertEquals( "Report of " + files.get( 1 ), sent.getSubject() );
        } finally {
            mailServer.stop();
        }
    }

    @Test
    public void anArticleIsPrintedAsPdf() throws Exception {
        // articleId -1 asks for a new article; the response carries the new ID.
        String created = post( "/knowledgebase?method=web_knowledgebase_createorupdatearticle", "{\"articleId\":-1,\"data\":{\"ARTICLE_TITLE\":\"Paper jam\","
                        + "\"ARTICLE_PROBLEM\":\"<p>The printer jams</p>\",\"ARTICLE_SOLUTION\":\"<p>Open tray 2</p>\",\"ARTICLE_PUBLISHSTATE\":\"ALL\",\"ARTICLE_LANGUAGEID\":\"en\",\"ARTICLE_CATEGORYID\":\"-1\"}}" );
        // Stripping every non-digit from the response leaves the ID, so it must be the only number
        // in it.
        String text = pdf( "/knowledgebase?method=web_knowledgebase_createarticlepdf&id=" + created.replaceAll( "\\D", "" ) );
        assertTrue( text.contains( "Paper jam" ) && text.contains( "The printer jams" ) && text.contains( "Open tray 2" ), text );
    }

    @Test
    public void theInventoryPrintsTheSelectedAssets() throws Exception {
        // The regex keeps the value of the first "id" field in the creation response.
        String laptop = post( "/api/inventory/create", "{\"name\":\"Laptop 17\",\"type\":1,\"room\":\"B 204\"}" ).replaceAll( ".*?\"id\":\"([^\"]+)\".*", "$1" );
        String printer = post( "/api/inventory/create", "{\"name\":\"Printer 3\",\"type\":2,\"room\":\"C 1\"}" ).replaceAll( ".*?\"id\":\"([^\"]+)\".*", "$1" );
        // %5B and %5D are the URL-encoded brackets around the list of both asset IDs.
        String text = pdf( "/print?report=inventory_printselectedassets.rpt&promptassetids=%5B" + laptop + "," + printer + "%5D" );
        assertTrue( text.contains( "Laptop 17" ) && text.contains( "B 204" ) && text.contains( "Printer 3" ) && text.contains( "C 1" ), text );
    }

    @Test
    public void theReportTreeListsTheRepositorysReports() throws Exception {
        // The RPC call takes the JSON body "null"; the tree must list the ticket detail report
        // with its title, description and repo path.
        String tree = post( "/rpc/loadrepotree", "null" );
        assertTrue( tree.contains( "{\"title\":\"Ticket details\",\"description\":\"The fields and steps of a ticket\",\"reportFile\":\"repo:Auftrag_detail.rpt\"}" ), tree );
        String text = pdf( "/print?report=repo:AnfragenListe.rpt" );
        // The repo: prefix loads the report from the repository; ticket #1 is expected in it.
        assertTrue( text.contains( "#1 Welcome to the help desk." ), text );
    }

    @Test
    public void theUpdateOfTheDrivesReportsKeepsTheNamesAndPermissionsOfFoldersThatStay() throws Exception {
        Drive drive = Drive.getInstance();
        ByteArrayOutputStream marked = new ByteArrayOutputStream();
        // A zip with one entry named "i-net mark" is stored as a report, so its content differs
        // from the plain text files written below.
        try( ZipOutputStream zip = new ZipOutputStream( marked ) ) {
            zip.putNextEntry( new ZipEntry( "i-net mark" ) );
        }
        // Each file's content is its own path as UTF-8 bytes.
        for( String file : List.of( "Sales/.directoryName", "Sales/.inet.permissions", "Sales/Protokoll.rpt", "Old/.directoryName", "Old/Protokoll.rpt" ) ) {
            drive.createOrReplace( Paths.get( file ), new ByteArrayInputStream( file.getBytes( StandardCharsets.UTF_8 ) ) );
        }
        drive.createOrReplace( Paths.get( "Sales/Sales per month.rpt" ), new ByteArrayInputStream( marked.toByteArray() ) );
        // The shipped folder holds only an empty reportHistory.properties, and migration runs from
        // version "0".
        Path shipped = Files.createTempDirectory( "original_reports" );
        Files.writeString( shipped.resolve( "reportHistory.properties" ), "" );
        try {
            new ReportMigrator2().migrateReports( shipped.toFile(), new Version( "0" ) );
            // Protokoll.rpt must be gone from Sales while Sales keeps its .directoryName and
            // .inet.permissions, and the folder Old must be gone entirely.
            assertNull( drive.resolve( "Sales/Protokoll.rpt" ) );
            assertNotNull( drive.resolve( "Sales/.directoryName" ) );
            assertNotNull( drive.resolve( "Sales/.inet.permissions" ) );
            assertNull( drive.resolve( "Old" ) );
        } finally {
            // Deletes Sales in every case so other tests see an unchanged drive.
            drive.resolve( "Sales" ).delete( null );
        }
    }

    @Test
    public void thePromptDialogFindsUsers() throws Exception {
        // The handler must echo requestNumber as responseNumber and find the admin by the search
        // term "reporter".
        String users = post( "/api?method=helpdeskreporting_userhandler", "{\"requestNumber\":7,\"searchTerm\":\"reporter\",\"targetSize\":10,\"fromIndex\":0}" );
        assertTrue( users.contains( "\"guid\":\"" + admin.getID() + "\"" ) && users.contains( "\"responseNumber\":7" ), users );
    }
}
