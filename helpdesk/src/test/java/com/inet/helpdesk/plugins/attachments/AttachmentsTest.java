/*
 * Checks the attachments plugin from both ends. A file handed to ticket creation through extension
 * arguments is stored, listed and read back. Files uploaded with a ticket-list action are rendered
 * by type, found by the attachment-name search, opened for editing and deleted. The server starts
 * once, and one administrator account, kept in a static field, acts in both ticket tests. Two
 * further tests call single classes directly: the search tag's change listener, and the calendar
 * parser with a time zone block.
 */
package com.inet.helpdesk.plugins.attachments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.helpdesk.TestServer;
import com.inet.helpdesk.WebClient;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.plugins.attachments.server.AttachmentsServerPlugin;
import com.inet.helpdesk.plugins.attachments.server.PluggableTicketSearchTagAttachmentNames;
import com.inet.helpdesk.plugins.attachments.server.api.TicketAttachmentProvider;
import com.inet.helpdesk.plugins.attachments.server.calendar.CalendarParser;
import com.inet.helpdesk.plugins.attachments.server.extensions.AddAttachmentsExtensionData;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.helpdesk.shared.rpc.LargeContent;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.http.upload.AttachmentType;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * A supporter adds a file to a ticket: the plugin's ticket extension stores it with the new ticket, and the ticket
 * lists it and hands out its content. On the ticket list the files of a step are shown by their display providers,
 * found by their names, opened for editing and deleted.
 */
public class AttachmentsTest {

    /**
     * Created once in start and used both as the acting user of the extension test and as the
     * login of the web client.
     */
    private static UserAccount supporter;

    @BeforeAll
    public static void start() throws Exception {
        TestServer.start();
        // The account is created after TestServer.start and kept for all tests of the class.
        supporter = UserManager.getInstance().createUserAccount( UserAccountType.Administrator, new MutableUserData(), new LoginSettings( "product", "attacher", "pw" ) );
    }

    /**
     * Wraps the UTF-8 bytes of text as upload content named name and typed as a plain attachment,
     * the form that AddAttachmentsExtensionData takes in its list.
     */
    private static LargeContent file( String name, String text ) {
        LargeContent content = new LargeContent( text.getBytes( StandardCharsets.UTF_8 ) );
        content.setName( name );
        content.setContentType( AttachmentType.Attachment );
        return content;
    }

    @Test
    public void aFileAddedToANewTicketIsListedAndRead() throws Exception {
        // Makes the supporter the acting user for the ticket creation until the block ends.
        try( UserAccountScope scope = UserAccountScope.create( supporter.getID() ) ) {
            ExtensionArguments args = ExtensionArguments.create();
            // Hands the file to the plugin's ticket extension under its argument key; the
            // extension stores it with the ticket that createTicket makes.
            args.put( AttachmentsServerPlugin.EXTARG_ATTACHMENTS, new AddAttachmentsExtensionData( List.of( file( "log.txt", "disk full" ) ) ) );
            int id = TicketManager.getManipulator().createTicket( ReaStepTextVO.of( "The backup fails", false ), new MutableTicketData(), null, args ).getID();
            checkAttachments( id );
        }
    }

    private static void checkAttachments( int id ) throws Exception {
        // Takes the single provider instance that the plugin manager holds and asks it for the
        // ticket's files as a supporter sees them.
        TicketAttachmentProvider provider = ServerPluginManager.getInstance().getSingleInstance( TicketAttachmentProvider.class );
        List<AttachmentDescription> attachments = provider.getAttachmentsForTicket( id, ContextType.supporter ).getAttachments().getAll();
        // Exactly one file is expected; the list's text is the failure message, so an unexpected
        // entry shows up in the report.
        assertEquals( 1, attachments.size(), attachments.toString() );
        AttachmentDescription log = attachments.get( 0 );
        assertEquals( "log.txt", log.getFileName() );
        // Size in bytes: "disk full" is nine ASCII characters, so nine UTF-8 bytes.
        assertEquals( 9, log.getFilesize() );
        // Reads the content through an attachment: URL built from the stored path; java.net.URL
        // accepts that scheme only when a handler for it is registered.
        try( InputStream in = new URL( "attachment:" + log.getFilePath() ).openStream() ) {
            assertEquals( "disk full", new String( in.readAllBytes(), StandardCharsets.UTF_8 ) );
        }
    }

    @Test
    public void filesOfAStepAreShownFoundOpenedForEditingAndDeleted() throws Exception {
        // The web client acts as the supporter and creates the ticket that the uploads and queries
        // below refer to.
        WebClient web = new WebClient( supporter );
        int id = web.ticket( "Backup", "The backup fails" );
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // An archive holding one empty entry named backup.txt; closing the stream writes the zip
        // directory, so toByteArray is called only after the block.
        try( ZipOutputStream out = new ZipOutputStream( zip ) ) {
            out.putNextEntry( new ZipEntry( "backup.txt" ) );
        }
        // A LinkedHashMap keeps insertion order, so the JSON list built from its keys names the
        // files in the same order as the uploaded parts.
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put( "backup.txt", "disk full".getBytes( StandardCharsets.UTF_8 ) );
        files.put( "logs.zip", zip.toByteArray() );
        // A minimal calendar with one event whose SUMMARY the display check looks for.
        files.put( "meet.ics", ("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nBEGIN:VEVENT\r\nUID:1@example.com\r\nDTSTAMP:20261201T080000Z\r\nDTSTART:20270105T090000Z\r\n"
                        + "DTEND:20270105T100000Z\r\nSUMMARY:Server maintenance\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n").getBytes( StandardCharsets.UTF_8 ) );
        // Only two bytes; the edit check below looks at the markup for the name, not at the
        // content.
        files.put( "report.docx", "PK".getBytes( StandardCharsets.UTF_8 ) );
        // Gives one JSON object per file name, e.g. {"name":"backup.txt","type":"Attachment"},
        // joined by commas.
        String attachments = files.keySet().stream().map( name -> "{\"name\":\"" + name + "\",\"type\":\"Attachment\"}" ).collect( Collectors.joining( "," ) );
        // Sends the action with the text Logs and the attachment list as JSON, plus the four files
        // as parts; 200 shows only that the request was taken, and the stored rows are checked
        // through the table below.
        assertEquals( 200, web.upload( "/ticketlist?method=ticketlist.executeaction", "{\"ticketIds\":[" + id + "],\"actionId\":\"-12\",\"values\":{\"htmleditor\":\"Logs\","
                        + "\"attachments\":\"\"},\"attachments\":[" + attachments + "]}", files ).statusCode() );
        // Reads the step that the upload created from the attachment table's secondId; get(0)
        // fails the test if the file was not stored.
        String step = TestServer.list( "SELECT secondId FROM tblAttachments WHERE fileName='backup.txt' AND ownerId=" + id ).get( 0 );
        // Common prefix of the display requests, Attachments/ticket/<id>/<step>/; each call
        // appends a file name and closes the JSON string and object.
        String path = "{\"attachmentPath\":\"Attachments/ticket/" + id + "/" + step + "/";

        // A text file comes back as plaintext with its content inline.
        assertTrue( web.call( "/api", "helpdesk.attachmentdisplay", path + "backup.txt\"}" ).contains( "\"type\":\"plaintext\",\"src\":\"disk full\"" ) );
        String archive = web.call( "/api", "helpdesk.attachmentdisplay", path + "logs.zip\"}" );
        // The archive's entry list is nested as a JSON string inside the answer, so its quotes
        // show up escaped.
        assertTrue( archive.contains( "\"type\":\"zip\"" ) && archive.contains( "\\\"path\\\":\\\"backup.txt\\\"" ), archive );
        String calendar = web.call( "/api", "helpdesk.attachmentdisplay", path + "meet.ics\"}" );
        // The calendar summary also comes as nested JSON, hence the escaped quotes.
        assertTrue( calendar.contains( "\"type\":\"calendar\"" ) && calendar.contains( "\\\"summary\\\":\\\"Server maintenance\\\"" ), calendar );
        String edit = web.call( "/api", "attachments.editcontent", path + "report.docx\"}" );
        // The editor markup names the file and marks it editable.
        assertTrue( edit.contains( "data-filename=\\\"report.docx\\\" data-editable=\\\"true\\\"" ), edit );

        // Fragment of a search answer that lists only this ticket.
        String found = "\"ticketList\":[" + id + "]";
        // The attachmentnames: tag finds the ticket by the name of a file in one of its steps.
        assertTrue( web.search( "attachmentnames:backup.txt", found ).contains( found ) );
        // Deletes one file, chosen by owner, step and name.
        web.call( "/ticketlist", "ticketlist.deleteattachment", "{\"ownerId\":" + id + ",\"stepId\":" + step + ",\"fileName\":\"backup.txt\"}" );
        // The three other rows remain, sorted by name.
        assertEquals( List.of( "logs.zip", "meet.ics", "report.docx" ), TestServer.list( "SELECT fileName FROM tblAttachments WHERE ownerId=" + id + " ORDER BY fileName" ) );
        // After the delete the same name finds no ticket, so the search no longer knows the name.
        assertTrue( web.search( "attachmentnames:backup.txt", "\"ticketList\":[]" ).contains( "\"ticketList\":[]" ) );
    }

    @Test
    public void aNameChangeBeforeTheSearchIndexListensNotifiesNoOne() {
        // A fresh tag gets a change for ticket 1 from no names to one name; the test passes as
        // long as the call throws nothing.
        new PluggableTicketSearchTagAttachmentNames().valueChanged( 1, List.of(), List.of( "log.txt" ) );
    }

    @Test
    public void anExchangeMeetingInSydneysSummerIsTakenWithItsDaylightOffset() throws Exception {
        // The calendar text is written to a persistence entry, because CalendarParser.parse reads
        // from such an entry.
        PersistenceEntry file = Persistence.getInstance().resolve( "calendartest/meet.ics" );
        // The time zone block puts standard time at +10:00 from the first Sunday in April and
        // daylight time at +11:00 from the first Sunday in October; the event's times name that
        // zone by TZID instead of carrying a Z.
        file.setString( "BEGIN:VCALENDAR\r\nPRODID:Microsoft Exchange Server 2010\r\nVERSION:2.0\r\nBEGIN:VTIMEZONE\r\nTZID:AUS Eastern Standard Time\r\n"
                        + "BEGIN:STANDARD\r\nDTSTART:16010101T030000\r\nTZOFFSETFROM:+1100\r\nTZOFFSETTO:+1000\r\nRRULE:FREQ=YEARLY;INTERVAL=1;BYDAY=1SU;BYMONTH=4\r\nEND:STANDARD\r\n"
                        + "BEGIN:DAYLIGHT\r\nDTSTART:16010101T020000\r\nTZOFFSETFROM:+1000\r\nTZOFFSETTO:+1100\r\nRRULE:FREQ=YEARLY;INTERVAL=1;BYDAY=1SU;BYMONTH=10\r\nEND:DAYLIGHT\r\n"
                        + "END:VTIMEZONE\r\nBEGIN:VEVENT\r\nORGANIZER;CN=Ann:mailto:ann@example.com\r\nDTSTART;TZID=AUS Eastern Standard Time:20270105T090000\r\n"
                        + "DTEND;TZID=AUS Eastern Standard Time:20270105T100000\r\nDTSTAMP:20261201T080000Z\r\nSUMMARY:Server maintenance\r\nPRIORITY:5\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n" );
        // The event starts at 09:00 local in January, inside the daylight period, so 09:00 at
        // +11:00 is 22:00 UTC on the day before.
        assertEquals( Instant.parse( "2027-01-04T22:00:00Z" ).toEpochMilli(), CalendarParser.parse( file ).getEventStartTime() );
    }
}
