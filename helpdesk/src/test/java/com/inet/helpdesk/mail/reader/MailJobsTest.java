/*
 * Exercises the help desk's mail reading and sending against a GreenMail server that TestServer
 * starts with SMTP, POP3 and IMAP. A test configures the reading account through account and put,
 * and places MimeMessages into the mailbox of the user helpdesk with deliver. It then runs
 * EmailReader_Main through readMails and checks tickets, steps and attachments with SQL through
 * TestServer.list. Outgoing mails are awaited in received, which searches everything the server
 * has accepted. Configuration, database and mail server are shared by all tests of the class, so
 * several tests put a switched setting back in a finally block.
 */
package com.inet.helpdesk.mail.reader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.EmailAccountList;
import com.inet.helpdesk.config.EmailAccountListConfigProperty;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.TestServer;
import com.inet.helpdesk.shared.model.Status;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldWorkingHours;
import com.inet.lib.json.Json;
import com.inet.logging.LogManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

/**
 * The help desk's mail jobs against an in-process mail server: the reader that the core's timer runs turns the mails of
 * the configured accounts into tickets and steps, and the mails to end users go out through the configured SMTP server.
 */
public class MailJobsTest {

    /**
     * Started once in start and stopped in stop. Its received messages pile up over all tests, so
     * lookups filter by recipient and subject.
     */
    private static GreenMail mailServer;

    @BeforeAll
    public static void start() throws Exception {
        TestServer.start();
        // Obtained only after the test server is up, with GreenMail's test setup for SMTP, POP3
        // and IMAP.
        mailServer = TestServer.mailServer( ServerSetupTest.SMTP_POP3_IMAP );
    }

    @AfterAll
    public static void stop() {
        // Null if start failed before the assignment, so stop must not dereference it.
        if( mailServer != null ) {
            mailServer.stop();
        }
    }

    private static void put( ConfigKey key, String value ) {
        // Changes the current configuration for the whole process, and later tests see the value
        // until it is put back.
        ConfigurationManager.getInstance().getCurrent().put( key, value );
    }

    /** Configures the one account that the reader reads, as the settings' list editor saves its row. */
    private static void account( String protocol, int port, boolean newUser ) {
        // The row has the shape of the settings list editor. The port key is "port" followed by
        // the protocol, for example portIMAP, and newUser is the string "true" or "false".
        String row = "[{\"account\":\"helpdesk\",\"password\":\"secret\",\"host\":\"localhost\",\"protocol\":\"" + protocol + "\",\"port" + protocol
                        + "\":\"" + port + "\",\"newUser\":\"" + newUser + "\"}]";
        EmailAccountList accounts = EmailAccountListConfigProperty.convertToList( row, key -> key[0] );
        // Stored as JSON under MAIL_ACCOUNTS, replacing whatever account an earlier test
        // configured.
        put( HDConfigKeys.MAIL_ACCOUNTS, new Json().toJson( accounts ) );
    }

    private static MimeMessage mail( String from, String subject, String text ) throws Exception {
        // A session from empty properties is enough, because the mail is only built here and
        // deliver hands it to GreenMail directly instead of sending it.
        MimeMessage mail = new MimeMessage( Session.getInstance( new Properties() ) );
        mail.setFrom( new InternetAddress( from ) );
        mail.setRecipients( Message.RecipientType.TO, "helpdesk@localhost" );
        mail.setSubject( subject );
        mail.setText( text );
        // saveChanges writes the derived headers, such as the content type, before the mail is
        // delivered.
        mail.saveChanges();
        return mail;
    }

    /** Runs the reader as the core's timer does and waits until its job is done. */
    private static void readMails() throws Exception {
        // The reading runs outside this call, in EmailReader_Job, so completion is judged from the
        // threads' stacks.
        new EmailReader_Main().readMails();
        long end = System.currentTimeMillis() + 60_000;
        // The do-while sleeps before the first check, which gives a job that has not started yet
        // 300 ms to show up. It then keeps polling until no live thread has an EmailReader_Job
        // frame, and fails after 60 seconds.
        do {
            assertTrue( System.currentTimeMillis() < end, "the mail reader still runs" );
            Thread.sleep( 300 );
        } while( Thread.getAllStackTraces().values().stream().anyMatch( stack -> Arrays.stream( stack ).anyMatch( f -> f.getClassName().equals( EmailReader_Job.class.getName() ) ) ) );
    }

    /** Waits until a ticket with the subject exists. */
    private static void waitForTicket( String subject ) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        // Polls the ticket table by subject every 300 ms for up to 30 seconds. This is used where
        // the reading goes on in the background, as in the push mode.
        while( TestServer.list( "SELECT AufID FROM tblAuftraege WHERE DerBetreff='" + subject + "'" ).isEmpty() ) {
            assertTrue( System.currentTimeMillis() < end, "no ticket " + subject );
            Thread.sleep( 300 );
        }
    }

    /** @return the ID of the only ticket with the subject */
    private static int ticket( String subject ) throws Exception {
        List<String> tickets = TestServer.list( "SELECT AufID FROM tblAuftraege WHERE DerBetreff='" + subject + "'" );
        // Exactly one ticket must match, so a mail read twice or a reply that became a second
        // ticket fails here. Tickets from earlier tests stay in the database, which is why the
        // subjects used across the class all differ.
        assertEquals( 1, tickets.size(), "tickets with the subject " + subject + ": " + tickets );
        return Integer.parseInt( tickets.get( 0 ) );
    }

    /** @return action and text of the steps of a ticket, in order */
    private static List<String> steps( int ticketId ) throws Exception {
        // Each row is the step's AktID and its was text joined by a space. Steps are found through
        // the BunID the step shares with the ticket and are ordered by ReaID. The tests read the
        // first row for the mail's text and the last for the newest reply.
        return TestServer.list( "SELECT CONCAT_WS(' ', r.AktID, r.was) FROM tblRealisierung r JOIN tblAuftraege a ON a.BunID=r.BunID WHERE a.AufID=" + ticketId + " ORDER BY r.ReaID" );
    }

    @Test
    public void aMailOfAUserBecomesHisTicketAndAReplyNamingItAStep() throws Exception {
        // A temporary account with the sender's address exists before the mail is read, so the
        // reader can match the From address to it.
        MutableUserData data = new MutableUserData();
        data.put( UsersAndGroups.FIELD_LASTNAME, "Meier" );
        data.put( UsersAndGroups.FIELD_EMAIL, "anna.meier@example.com" );
        UserAccount anna = UserManager.getInstance().createUserAccount( UserAccountType.Temp, data );
        account( "IMAP", mailServer.getImap().getPort(), true );

        deliver( mail( "Anna Meier <anna.meier@example.com>", "Printer jammed", "The printer on floor 2 is jammed." ) );
        readMails();
        int id = ticket( "Printer jammed" );
        // The owner must be exactly the account created for the sender.
        assertEquals( anna.getID(), TicketManager.getReaderForSystem().getTicket( id ).getOwnerID() );
        assertTrue( steps( id ).get( 0 ).contains( "The printer on floor 2 is jammed." ), steps( id ).toString() );

        // The reply's subject carries the ticket ID in the form that
        // Tickets.getTicketIDForEmailSubject produces, which is what ties it to the existing
        // ticket.
        deliver( mail( "anna.meier@example.com", "Re: Printer jammed " + Tickets.getTicketIDForEmailSubject( id ), "It works again." ) );
        readMails();
        // LIKE matches both the original subject and any "Re:" variant, so a count of one shows
        // that no second ticket was opened.
        assertEquals( 1, TestServer.list( "SELECT AufID FROM tblAuftraege WHERE DerBetreff LIKE '%Printer jammed%'" ).size() );
        List<String> steps = steps( id );
        // The newest step must be the reply: AktID -9, with the mail's text.
        assertTrue( steps.get( steps.size() - 1 ).startsWith( "-9 " ) && steps.get( steps.size() - 1 ).contains( "It works again." ), steps.toString() );
    }

    @Test
    public void inThePushModeAMailIsReadAsItArrives() throws Exception {
        account( "IMAP", mailServer.getImap().getPort(), false );
        // In push mode only the first readMails call is made. The second mail must still become a
        // ticket while nothing triggers another reading, so both waits use waitForTicket instead
        // of the thread check.
        put( HDConfigKeys.MAIL_ACCOUNTS_SYNC, EmailReader_Main.SYNC_PUSH );
        try {
            deliver( mail( "early@example.org", "Keyboard broken", "Some keys do not work." ) );
            new EmailReader_Main().readMails();
            waitForTicket( "Keyboard broken" );
            deliver( mail( "early@example.org", "Mouse broken", "The mouse does not move." ) );
            waitForTicket( "Mouse broken" );
        } finally {
            // Polling is restored for the other tests, even when a wait failed, and
            // MAIL_ACCOUNTS_SYNC is then read once.
            put( HDConfigKeys.MAIL_ACCOUNTS_SYNC, EmailReader_Main.SYNC_POLLING );
            EmailReader_Main.MAIL_ACCOUNTS_SYNC.get();
        }
    }

    @Test
    public void aMailOfASenderThatIsNoUserBecomesATicketWithoutOwnerOverPop3() throws Exception {
        account( "POP3", mailServer.getPop3().getPort(), false );
        deliver( mail( "stranger@example.org", "Login fails", "I cannot log in." ) );
        readMails();
        int id = ticket( "Login fails" );
        // A sender without a user account still yields a ticket, with a null owner. Over POP3 the
        // account row differs from the IMAP ones only in protocol and port.
        assertEquals( null, TicketManager.getReaderForSystem().getTicket( id ).getOwnerID() );
        assertTrue( steps( id ).get( 0 ).contains( "I cannot log in." ), steps( id ).toString() );
    }

    @Test
    public void theDispatchersAreMailedANewTicketFromAMail() throws Exception {
        account( "IMAP", mailServer.getImap().getPort(), false );
        // MAIL_ANFRAGE_DISP together with a dispatcher address makes the new ticket notify the
        // dispatchers. The log stream is captured to check the sending for logged errors.
        put( HDConfigKeys.MAIL_ANFRAGE_DISP, "true" );
        put( HDConfigKeys.MAILTO_DISPATCHER, "dispatch@example.com" );
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        LogManager.setLogStream( new PrintStream( log, true, StandardCharsets.UTF_8 ) );
        try {
            deliver( mail( "walter@example.org", "Fax broken", "The fax does not send." ) );
            readMails();
            // The notice is found by the dispatcher's address and a subject ending in ": Fax
            // broken".
            received( "dispatch@example.com", ": Fax broken" );
        } finally {
            // Undoes the log capture and switches the notice off even when the wait above failed.
            LogManager.setLogStream( null );
            put( HDConfigKeys.MAIL_ANFRAGE_DISP, "false" );
        }
        // the mail's server URL (the installation's) and its sender (an account without category) are found without errors
        String errors = log.toString( StandardCharsets.UTF_8 );
        assertFalse( errors.contains( "MalformedURLException" ) || errors.contains( "category with ID" ), errors );
    }

    @Test
    public void theAttachmentOfAMailIsAddedToTheTicket() throws Exception {
        account( "IMAP", mailServer.getImap().getPort(), false );
        // The empty text is replaced below by a multipart made of a text part and a file part with
        // attachment disposition.
        MimeMessage mail = mail( "sender@example.org", "Screenshot", "" );
        MimeBodyPart text = new MimeBodyPart();
        text.setText( "See the screenshot." );
        MimeBodyPart file = new MimeBodyPart();
        file.setContent( "error 42", "text/plain" );
        file.setFileName( "error.log" );
        file.setDisposition( MimeBodyPart.ATTACHMENT );
        mail.setContent( new MimeMultipart( text, file ) );
        // saveChanges is called again after setContent so the headers describe the new multipart.
        mail.saveChanges();
        deliver( mail );
        readMails();
        int id = ticket( "Screenshot" );
        // Only error.log may be stored as an attachment; the text part must not become one.
        assertEquals( List.of( "error.log" ), TestServer.list( "SELECT CAST(fileName AS CHAR) FROM tblAttachments WHERE ownerId=" + id ) );
    }

    @Test
    public void theInlineImageOfAnOversizedHtmlMailIsAddedToTheTicketAsItIs() throws Exception {
        account( "IMAP", mailServer.getImap().getPort(), false );
        // The content only has to survive unchanged. The expected file length is the array's
        // count, 18 bytes.
        byte[] png = { (byte)0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13, 'I', 'H', 'D', 'R', (byte)0xff, (byte)0xd8 };
        MimeMessage mail = mail( "sender@example.org", "Big picture", "" );
        // The repeated sentence is 23 characters, so 33,000 repeats give 759,000 characters of
        // HTML. The image travels inside it as a base64 data URI.
        mail.setContent( "<html><body><p>" + "The screen shows this. ".repeat( 33_000 ) + "</p><img src=\"data:image/png;base64,"
                         + Base64.getEncoder().encodeToString( png ) + "\"></body></html>", "text/html; charset=utf-8" );
        mail.saveChanges();
        deliver( mail );
        readMails();
        int id = ticket( "Big picture" );
        // The image attachment must be named image.png and be exactly 18 bytes long, so it was
        // stored as taken from the data URI. The length comes from tblAttachmentFiles, joined by
        // attachmentFileId.
        assertEquals( List.of( "image.png " + png.length ), TestServer.list( "SELECT CONCAT_WS(' ', CAST(a.fileName AS CHAR), f.filelength) FROM tblAttachments a JOIN tblAttachmentFiles f "
                                                                         + "ON f.attachmentFileId=a.attachmentFileId WHERE a.ownerId=" + id + " AND CAST(a.fileName AS CHAR) LIKE 'image%'" ) );
    }

    @Test
    public void aMailWhoseAttachmentCannotBeReadDoesNotStopTheReadingOfTheNextMail() throws Exception {
        account( "IMAP", mailServer.getImap().getPort(), false );
        // an attachment in a transfer encoding that no reader knows
        String raw = "From: sender@example.org\r\nTo: helpdesk@localhost\r\nSubject: Broken attachment\r\nMIME-Version: 1.0\r\n"
                        + "Content-Type: multipart/mixed; boundary=\"b1\"\r\n\r\n"
                        + "--b1\r\nContent-Type: text/plain; charset=us-ascii\r\n\r\nThe attachment is broken.\r\n"
                        + "--b1\r\nContent-Type: application/octet-stream\r\nContent-Transfer-Encoding: x-unknown\r\n"
                        + "Content-Disposition: attachment; filename=\"error.bin\"\r\n\r\nerror 43\r\n--b1--\r\n";
        // The mail is parsed from raw text so that a part can declare an unknown transfer
        // encoding. Both mails are delivered before one readMails, so they are read in the same
        // run.
        MimeMessage mail = new MimeMessage( Session.getInstance( new Properties() ), new ByteArrayInputStream( raw.getBytes( StandardCharsets.US_ASCII ) ) );
        deliver( mail );
        deliver( mail( "sender@example.org", "After the broken attachment", "The next mail." ) );
        readMails();
        // ticket asserts exactly one match, so both mails must have become tickets despite the
        // unreadable part of the first.
        ticket( "Broken attachment" );
        ticket( "After the broken attachment" );
    }

    @Test
    public void aMailNamingAnUnknownTicketIsAnsweredWithAnErrorAndMakesNoTicket() throws Exception {
        account( "IMAP", mailServer.getImap().getPort(), false );
        // The subject names ticket 987654, which this test takes as unknown.
        String subject = "Re: Old question " + Tickets.getTicketIDForEmailSubject( 987654 );
        deliver( mail( "late@example.org", subject, "Any news?" ) );
        readMails();
        // No ticket may be opened for the mail, neither under its own subject nor under any other
        // containing "Old question".
        assertEquals( List.of(), TestServer.list( "SELECT AufID FROM tblAuftraege WHERE DerBetreff LIKE '%Old question%'" ) );
        // The error answer goes back to the sender and quotes the original subject in its text.
        MimeMessage answer = received( "late@example.org" );
        assertTrue( answer.getContent().toString().contains( "Re: Old question" ), answer.getContent().toString() );
    }

    @Test
    public void anAnswerToTheEndUserGoesOutThroughSmtpAndClosesTheTicket() throws Exception {
        int id;
        // Ticket creation and the action run inside a privileged UserAccountScope, closed by the
        // try block before the mail is awaited.
        try( UserAccountScope scope = UserAccountScope.createPrivileged() ) {
            MutableTicketData data = new MutableTicketData();
            data.put( Tickets.FIELD_SUBJECT, "VPN down" );
            id = TicketManager.getManipulator().createTicket( ReaStepTextVO.of( "The VPN does not connect.", false ), data, null, ExtensionArguments.create() ).getID();

            MutableReaStepData step = new MutableReaStepData();
            step.put( ReaStepVO.FIELD_EMAIL_AN, "bob@example.com" );
            step.put( ReaStepVO.FIELD_EMAIL_IN, "helpdesk@localhost" );
            ExtensionArguments args = ExtensionArguments.create();
            // SEND_AND_CLOSE makes the answer go out and the ticket close, which the status check
            // at the end confirms.
            args.put( ExtensionArguments.EXTARG_APPLY_ANSWER, ExtensionArguments.AdditionalEmailAction.SEND_AND_CLOSE );
            // The action is the one ActionManager holds under -7, and the given step text must
            // become the mail's body.
            TicketManager.getManipulator().applyAction( id, step, ReaStepTextVO.of( "Please restart the client.", false ), ActionManager.getInstance().get( -7 ), args );
        }
        MimeMessage answer = received( "bob@example.com" );
        // The subject is the ticket's subject, a blank, and the ticket ID in the mail-subject form
        // that replies must carry.
        assertEquals( "VPN down " + Tickets.getTicketIDForEmailSubject( id ), answer.getSubject() );
        assertEquals( "helpdesk@localhost", ((InternetAddress)answer.getFrom()[0]).getAddress() );
        assertTrue( answer.getContent().toString().contains( "Please restart the client." ), answer.getContent().toString() );
        assertTrue( Status.isClosedStatus( TicketManager.getReaderForSystem().getTicket( id ).getStatusID() ) );
    }

    @Test
    public void closingTheTicketOfAnEndUserMailsHimWhenTheSettingSaysSo() throws Exception {
        MutableUserData user = new MutableUserData();
        user.put( UsersAndGroups.FIELD_LASTNAME, "Lang" );
        user.put( UsersAndGroups.FIELD_EMAIL, "dave.lang@example.com" );
        UserAccount dave = UserManager.getInstance().createUserAccount( UserAccountType.Temp, user );
        // MAIL_BEENDEN_USER is switched on for closing, then put back in finally so that later
        // closings send no such mail.
        put( HDConfigKeys.MAIL_BEENDEN_USER, "true" );
        try( UserAccountScope scope = UserAccountScope.createPrivileged() ) {
            MutableTicketData data = new MutableTicketData();
            data.put( Tickets.FIELD_SUBJECT, "Headset" );
            data.put( Tickets.FIELD_OWNER_GUID, dave.getID() );
            int id = TicketManager.getManipulator().createTicket( ReaStepTextVO.of( "I need a headset.", false ), data, null, ExtensionArguments.create() ).getID();
            TicketManager.getManipulator().closeTicket( id, ReaStepTextVO.of( "The headset is on your desk.", false ), ExtensionArguments.create() );

            MimeMessage mail = received( "dave.lang@example.com" );
            // The subject is built from the ID form and the ticket's own subject.
            assertEquals( "Your request " + Tickets.getTicketIDForEmailSubject( id ) + " is finished: Headset", mail.getSubject() );
        } finally {
            put( HDConfigKeys.MAIL_BEENDEN_USER, "false" );
        }
    }

    @Test
    public void anAnswerThatTheSmtpServerDoesNotTakeIsNotedAtTheTicket() throws Exception {
        int closedPort;
        // Binding port 0 takes a free port from the system. Closing the socket right away leaves a
        // port where nothing listens, so the SMTP connection is refused.
        try( ServerSocket socket = new ServerSocket( 0 ) ) {
            closedPort = socket.getLocalPort();
        }
        put( ConfigKey.MAIL_SMTPPORT, String.valueOf( closedPort ) );
        try( UserAccountScope scope = UserAccountScope.createPrivileged() ) {
            MutableTicketData data = new MutableTicketData();
            data.put( Tickets.FIELD_SUBJECT, "Monitor flickers" );
            int id = TicketManager.getManipulator().createTicket( ReaStepTextVO.of( "The monitor flickers.", false ), data, null, ExtensionArguments.create() ).getID();
            MutableReaStepData step = new MutableReaStepData();
            step.put( ReaStepVO.FIELD_EMAIL_AN, "carol@example.com" );
            step.put( ReaStepVO.FIELD_EMAIL_IN, "helpdesk@localhost" );
            ExtensionArguments args = ExtensionArguments.create();
            // SEND_ONLY sends without closing, so only the failed delivery is left to be recorded
            // at the ticket.
            args.put( ExtensionArguments.EXTARG_APPLY_ANSWER, ExtensionArguments.AdditionalEmailAction.SEND_ONLY );
            TicketManager.getManipulator().applyAction( id, step, ReaStepTextVO.of( "Try another cable.", false ), ActionManager.getInstance().get( -7 ), args );

            long end = System.currentTimeMillis() + 30_000;
            // The failure is expected as a step with AktID -11, written in the background. The
            // steps are therefore polled every 300 ms for up to 30 seconds.
            while( steps( id ).stream().noneMatch( s -> s.startsWith( "-11" ) ) ) {
                assertTrue( System.currentTimeMillis() < end, steps( id ).toString() );
                Thread.sleep( 300 );
            }
        } finally {
            // The SMTP port goes back to the mail server's so later tests can send again.
            put( ConfigKey.MAIL_SMTPPORT, String.valueOf( mailServer.getSmtp().getPort() ) );
        }
    }

    @Test
    public void theHundredAndFirstReplyToATicketMailsTheLoopNoticeOnceToTheDispatchersAndTheResource() throws Exception {
        account( "IMAP", mailServer.getImap().getPort(), false );
        put( HDConfigKeys.MAILTO_DISPATCHER, "dispatch@example.com" );
        int id;
        try( UserAccountScope scope = UserAccountScope.createPrivileged() ) {
            MutableUserGroupData resource = new MutableUserGroupData();
            resource.put( HDUsersAndGroups.RES_FIELD_EMAIL, "second.level@example.com" );
            resource.put( HDUsersAndGroups.RES_FIELD_WORKING_HOURS, ResourceFieldWorkingHours.DEFAULT_WORKING_HOURS );
            MutableTicketData data = new MutableTicketData();
            data.put( Tickets.FIELD_SUBJECT, "Echo" );
            // The group name carries System.nanoTime so that it does not clash with a group left
            // by an earlier run in the same database.
            data.put( Tickets.FIELD_RESOURCE_GUID, UserGroupManager.getInstance().createGroup( "Second level " + System.nanoTime(), HDUsersAndGroups.RESOURCE, resource ) );
            id = TicketManager.getManipulator().createTicket( ReaStepTextVO.of( "Out of office.", false ), data, null, ExtensionArguments.create() ).getID();
        }
        String subject = "Mail loop at ticket " + Tickets.getTicketIDForEmailSubject( id );
        // 102 replies reach the ticket in one run, one more than the hundred and first. The count
        // below then shows that the loop notice is still sent only once.
        for( int i = 1; i <= 102; i++ ) {
            deliver( mail( "robot@example.org", "Re: Echo " + Tickets.getTicketIDForEmailSubject( id ), "Out of office " + i ) );
        }
        readMails();
        // Both notices are awaited by recipient and the exact loop subject before any counting.
        received( "dispatch@example.com", subject );
        received( "second.level@example.com", subject );
        // Two more seconds give a duplicate notice time to reach the server before the mails are
        // counted.
        Thread.sleep( 2000 );
        List<String> notices = new ArrayList<>();
        for( MimeMessage mail : mailServer.getReceivedMessages() ) {
            if( subject.equals( mail.getSubject() ) ) {
                // Each stored copy is recorded by its full recipient list. One mail to two
                // recipients is stored as one copy per mailbox, both showing the same list.
                notices.add( Arrays.toString( mail.getAllRecipients() ) );
            }
        }
        // one mail to both, a copy in the mailbox of each
        String both = "[dispatch@example.com, second.level@example.com]";
        assertEquals( List.of( both, both ), notices );
    }

    @Test
    public void aReplyIsNoticedWithItsTextToTheResourceOfADispatchedTicketAndToTheDispatchersOfAnInquiry() throws Exception {
        account( "IMAP", mailServer.getImap().getPort(), false );
        put( HDConfigKeys.MAILTO_DISPATCHER, "dispatch@example.com" );
        // Both reply notices are on, so the checks below show where each ticket's reply goes: to
        // the resource for the dispatched ticket, and to the dispatchers for the inquiry.
        put( HDConfigKeys.MAIL_MAILEINGANG_RES, "true" );
        put( HDConfigKeys.MAIL_MAILEINGANG_DISP, "true" );
        try {
            int dispatched;
            int inquiry;
            try( UserAccountScope scope = UserAccountScope.createPrivileged() ) {
                MutableUserGroupData resource = new MutableUserGroupData();
                resource.put( HDUsersAndGroups.RES_FIELD_EMAIL, "third.level@example.com" );
                resource.put( HDUsersAndGroups.RES_FIELD_WORKING_HOURS, ResourceFieldWorkingHours.DEFAULT_WORKING_HOURS );
                MutableTicketData data = new MutableTicketData();
                data.put( Tickets.FIELD_SUBJECT, "Toner" );
                data.put( Tickets.FIELD_RESOURCE_GUID, UserGroupManager.getInstance().createGroup( "Third level " + System.nanoTime(), HDUsersAndGroups.RESOURCE, resource ) );
                ExtensionArguments args = ExtensionArguments.create();
                // DispatchNow.ALWAYS dispatches the Toner ticket to its resource at creation. The
                // Badge ticket is created without it.
                args.put( ExtensionArguments.EXTARG_DISPATCH_NOW, ExtensionArguments.DispatchNow.ALWAYS );
                dispatched = TicketManager.getManipulator().createTicket( ReaStepTextVO.of( "The toner is empty.", false ), data, null, args ).getID();
                MutableTicketData question = new MutableTicketData();
                question.put( Tickets.FIELD_SUBJECT, "Badge" );
                inquiry = TicketManager.getManipulator().createTicket( ReaStepTextVO.of( "My badge does not open the door.", false ), question, null, ExtensionArguments.create() ).getID();
            }
            deliver( mail( "robot@example.org", "Re: Toner " + Tickets.getTicketIDForEmailSubject( dispatched ), "The new toner is in." ) );
            deliver( mail( "robot@example.org", "Re: Badge " + Tickets.getTicketIDForEmailSubject( inquiry ), "It opens again." ) );
            readMails();
            String toner = "New mail for ticket " + Tickets.getTicketIDForEmailSubject( dispatched ) + ": Toner";
            assertTrue( received( "third.level@example.com", toner ).getContent().toString().contains( "The new toner is in." ) );
            assertTrue( received( "dispatch@example.com", Tickets.getTicketIDForEmailSubject( inquiry ) + ": Badge" ).getContent().toString().contains( "It opens again." ) );
            // Waits so that a misdirected notice could still arrive before the mailbox is scanned.
            Thread.sleep( 2000 );
            // the dispatchers hear only of the inquiry's mail
            for( MimeMessage mail : mailServer.getReceivedMessages() ) {
                assertFalse( toner.equals( mail.getSubject() ) && Arrays.toString( mail.getAllRecipients() ).contains( "dispatch@" ), Arrays.toString( mail.getAllRecipients() ) );
            }
        } finally {
            // Both notice settings are switched off even when an assertion failed.
            put( HDConfigKeys.MAIL_MAILEINGANG_RES, "false" );
            put( HDConfigKeys.MAIL_MAILEINGANG_DISP, "false" );
        }
    }

    /** @return the mail that the SMTP server received for the address */
    private static MimeMessage received( String address ) throws Exception {
        // An empty subject end matches every subject, so this returns the first mail found for the
        // address.
        return received( address, "" );
    }

    /** @return the mail that the SMTP server received for the address, whose subject ends so */
    private static MimeMessage received( String address, String subjectEnd ) throws Exception {
        // Scans every mail received since the server started, every 200 ms for up to 30 seconds.
        // Mails from earlier tests to the same address also match, so callers that share an
        // address pass a subject end.
        long end = System.currentTimeMillis() + 30_000;
        while( true ) {
            for( MimeMessage mail : mailServer.getReceivedMessages() ) {
                for( jakarta.mail.Address to : mail.getAllRecipients() ) {
                    // String.valueOf turns a missing subject into "null", so endsWith never runs
                    // on null.
                    if( address.equals( ((InternetAddress)to).getAddress() ) && String.valueOf( mail.getSubject() ).endsWith( subjectEnd ) ) {
                        return mail;
                    }
                }
            }
            assertTrue( System.currentTimeMillis() < end, "no mail to " + address );
            Thread.sleep( 200 );
        }
    }

    private static void deliver( MimeMessage mail ) throws Exception {
        // Places the mail straight into the mailbox of the user helpdesk without going through
        // SMTP. That is the mailbox the account set up by account reads.
        mailServer.getManagers().getUserManager().getUser( "helpdesk" ).deliver( mail );
    }
}
