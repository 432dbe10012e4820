/*
 * Drives the running help desk server end to end against a local GreenMail SMTP and IMAP server.
 * The start method launches both servers once, gives the help desk one IMAP account on the
 * GreenMail mailbox, and builds Basic credentials of an administrator for web API calls. Each test
 * sets trigger scripts, configuration keys, resources or tickets. It then feeds input in by web
 * request, by a direct ticket action, or by a mail delivered into the mailbox followed by a reader
 * run. It then polls for ticket fields, steps, system properties or mails that reached the SMTP
 * server. Mail server, credentials, scripts and configuration are static and shared by all tests,
 * so each test that installs scripts clears them in a finally block.
 */
package com.inet.helpdesk.automation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair;
import org.bouncycastle.openpgp.operator.jcajce.JcePGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyKeyEncryptionMethodGenerator;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.TestServer;
import com.inet.helpdesk.config.EmailAccountList;
import com.inet.helpdesk.config.EmailAccountListConfigProperty;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.servlets.rpc.PacketHandler;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityManager;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.timeline.TimelineDataHandler;
import com.inet.helpdesk.mail.reader.EmailReader_Job;
import com.inet.helpdesk.mail.reader.EmailReader_Main;
import com.inet.helpdesk.plugins.pgp.shared.PGPRemoteService;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldWorkingHours;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginManager;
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
import srv.ServerUtilities;
import srv.automatic.AutoProcess;
import srv.mail.BlackListHandler;

/**
 * The server's automatic jobs with a local mail server: the scripts (triggers) of new tickets and of ITIL changes,
 * bounces, the mails of escalations and deadlines, resubmission and encrypted mails.
 */
public class ServerAutomationTest {

    /**
     * One client for all web API calls of the class; each call sends a new request with the shared
     * auth header.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    /**
     * Started in start and stopped in stop; it is null when start failed before the assignment,
     * hence the check there.
     */
    private static GreenMail        mailServer;

    /**
     * Full Authorization header value, built once in start and read by post.
     */
    private static String           auth;

    /**
     * Administrator account made in start; its login ID feeds auth and its ID is the ticket owner
     * in the ITIL test.
     */
    private static UserAccount      admin;

    @BeforeAll
    public static void start() throws Exception {
        TestServer.start();
        mailServer = TestServer.mailServer( ServerSetupTest.SMTP_IMAP );
        // One IMAP account named helpdesk on localhost, at the port GreenMail picked for IMAP,
        // with newUser false; the JSON is converted to the typed list and then stored back as JSON
        // under the mail accounts key.
        EmailAccountList accounts = EmailAccountListConfigProperty.convertToList( "[{\"account\":\"helpdesk\",\"password\":\"secret\",\"host\":\"localhost\",\"protocol\":\"IMAP\",\"portIMAP\":\""
                        + mailServer.getImap().getPort() + "\",\"newUser\":\"false\"}]", key -> key[0] );
        put( HDConfigKeys.MAIL_ACCOUNTS, new Json().toJson( accounts ) );
        admin = TestServer.account( "automation", UserAccountType.Administrator );
        // Header value is "Basic " plus Base64 of the first login ID, a colon and the fixed
        // password, encoded as UTF-8.
        auth = "Basic " + Base64.getEncoder().encodeToString( (admin.getLoginSettings().get( 0 ).getLoginID() + ":pw").getBytes( StandardCharsets.UTF_8 ) );
    }

    @AfterAll
    public static void stop() {
        // Empty map clears every trigger script, so no script from this class stays active after
        // it.
        ServerUtilities.TRIGGERS.readTriggers( Map.of() );
        if( mailServer != null ) {
            mailServer.stop();
        }
    }

    private static void put( ConfigKey key, String value ) {
        // Writes into the current configuration, which the running server reads; values stay set
        // for later tests unless a test puts them back.
        ConfigurationManager.getInstance().getCurrent().put( key, value );
    }

    /** @return the answer of the web API to the request body */
    private static String post( String path, String json ) throws Exception {
        // POST to the test server's base URL plus path, with JSON content type and the
        // administrator's Basic auth.
        HttpRequest request = HttpRequest.newBuilder( URI.create( TestServer.url() + path ) ).header( "Authorization", auth )
                        .header( "Content-Type", "application/json" ).POST( HttpRequest.BodyPublishers.ofString( json ) ).build();
        // Returns the body whatever the status code; callers that parse it as a number fail with
        // NumberFormatException on an error body.
        return HTTP.send( request, HttpResponse.BodyHandlers.ofString() ).body();
    }

    /** @return a new ticket, dispatched to the resource if one is given */
    private static int ticket( MutableTicketData data, GUID resource ) {
        // Ticket creation and dispatch need rights, so both run in a privileged scope that
        // try-with-resources closes again.
        try( UserAccountScope scope = UserAccountScope.createPrivileged() ) {
            // Creates the ticket with a fixed first text that is not HTML, and keeps only its ID.
            int id = TicketManager.getManipulator().createTicket( ReaStepTextVO.of( "Please have a look.", false ), data, null, ExtensionArguments.create() ).getID();
            if( resource != null ) {
                ExtensionArguments args = ExtensionArguments.create();
                args.put( ExtensionArguments.EXTARG_RESOURCE_ACTION_EXTENSION_DATA, ExtensionArguments.ResourceActionExtensionData.forAuthorizationOfTicket( resource ) );
                // Applies action 5 with resource extension data for the given resource; without a
                // resource the ticket stays as created.
                TicketManager.getManipulator().applyAction( id, new MutableReaStepData(), ReaStepTextVO.empty(), ActionManager.getInstance().get( 5 ), args );
            }
            return id;
        }
    }

    private static MutableTicketData subject( String subject ) {
        MutableTicketData data = new MutableTicketData();
        data.put( Tickets.FIELD_SUBJECT, subject );
        return data;
    }

    private static String subjectOf( int ticketID ) {
        return TicketManager.getReaderForSystem().getTicket( ticketID ).getSubject();
    }

    /** @return a resource that works all day, every day */
    private static GUID resource( String name, String email, Integer escalationResource ) {
        // Every day of the week from midnight to 23:59, so working-time clocks for escalations and
        // deadlines run whenever the test runs.
        Map<DayOfWeek, ResourceFieldWorkingHours.HourRange> days = new EnumMap<>( DayOfWeek.class );
        for( DayOfWeek day : DayOfWeek.values() ) {
            days.put( day, new ResourceFieldWorkingHours.HourRange( LocalTime.MIN, LocalTime.of( 23, 59 ) ) );
        }
        MutableUserGroupData data = new MutableUserGroupData();
        data.put( HDUsersAndGroups.RES_FIELD_WORKING_HOURS, new ResourceFieldWorkingHours.WorkingHours( days ) );
        data.put( HDUsersAndGroups.RES_FIELD_EMAIL, email );
        // Resource ID to escalate to; null means the resource has no escalation target.
        data.put( HDUsersAndGroups.RES_FIELD_ESC_RES_ID, escalationResource );
        data.put( HDUsersAndGroups.RES_FIELD_PARENT_ID, 0 );
        data.put( HDUsersAndGroups.RES_FIELD_HOURLY_RATE, 0d );
        data.put( HDUsersAndGroups.RES_FIELD_SETTINGS, 3 );
        data.put( HDUsersAndGroups.RES_FIELD_NOTIF_SETTINGS, 0 );
        try( UserAccountScope scope = UserAccountScope.createPrivileged() ) {
            // The nanoTime suffix gives each call a new group name, so repeated calls with one
            // name do not clash; returns the new group's GUID.
            return UserGroupManager.getInstance().createGroup( name + " " + System.nanoTime(), HDUsersAndGroups.RESOURCE, data );
        }
    }

    private static MimeMessage mail( String from, String subject ) throws Exception {
        // An empty Session is enough because the message is only built here and handed to
        // GreenMail directly, never sent through a Transport.
        MimeMessage mail = new MimeMessage( Session.getInstance( new Properties() ) );
        mail.setFrom( new InternetAddress( from ) );
        // Addressed to the mailbox of the IMAP account set up in start.
        mail.setRecipients( Message.RecipientType.TO, "helpdesk@localhost" );
        mail.setSubject( subject );
        return mail;
    }

    /** Delivers the mail and runs the reader as the core's timer does, until its job is done. */
    private static void read( MimeMessage mail ) throws Exception {
        // saveChanges fills the MIME headers that Transport.send would set; without it the
        // directly delivered message lacks them.
        mail.saveChanges();
        // Puts the mail straight into the helpdesk user's mailbox in GreenMail, bypassing SMTP.
        mailServer.getManagers().getUserManager().getUser( "helpdesk" ).deliver( mail );
        // Starts one read round over the configured accounts.
        new EmailReader_Main().readMails();
        // Gives the reader job time to start; checked at once, the stack test below could pass
        // before the job exists.
        Thread.sleep( 300 );
        // Done when no live thread has a stack frame of the reader job class, so the mail has been
        // fully processed.
        waitFor( () -> Thread.getAllStackTraces().values().stream().noneMatch( stack -> Arrays.stream( stack ).anyMatch( f -> f.getClassName().equals( EmailReader_Job.class.getName() ) ) ),
                 "the mail reader still runs" );
    }

    /** @return the subjects of the mails that the SMTP server received for the address */
    private static List<String> received( String address ) throws Exception {
        // Collects one subject per matching recipient entry over every message GreenMail received
        // so far, from all tests.
        List<String> subjects = new ArrayList<>();
        for( MimeMessage mail : mailServer.getReceivedMessages() ) {
            for( jakarta.mail.Address to : mail.getAllRecipients() ) {
                // Address match is exact and case-sensitive, and only the address part is
                // compared, not the personal name.
                if( address.equals( ((InternetAddress)to).getAddress() ) ) {
                    subjects.add( mail.getSubject() );
                }
            }
        }
        return subjects;
    }

    /** Waits until a mail to the address has the text in its subject */
    private static void waitForMail( String address, String text ) throws Exception {
        // BooleanSupplier cannot throw checked exceptions, so a failure in received is rethrown
        // unchecked and ends the wait with an error.
        waitFor( () -> {
            try {
                return received( address ).stream().anyMatch( s -> s.contains( text ) );
            } catch( Exception e ) {
                throw new IllegalStateException( e );
            }
        }, "no mail to " + address + " about " + text );
    }

    private static void waitFor( BooleanSupplier condition, String message ) throws Exception {
        // 30 second limit; e.g. a condition that turns true after 1 second is checked about six
        // times at 200 ms steps.
        long end = System.currentTimeMillis() + 30_000;
        // The condition is tested first, so one that already holds returns with no sleep.
        while( !condition.getAsBoolean() ) {
            // Fails the test with the message as soon as the deadline has passed while the
            // condition is still false.
            assertTrue( System.currentTimeMillis() < end, message );
            Thread.sleep( 200 );
        }
    }

    /** @return the actions of the steps of a ticket, in order */
    private static List<String> actions( int ticketID ) throws Exception {
        // AktID of each step of the ticket, ordered by ReaID, so the last element is the latest
        // step's action.
        return TestServer.list( "SELECT AktID FROM tblRealisierung WHERE BunID=" + ticketID + " ORDER BY ReaID" );
    }

    @Test
    public void theScriptOfNewTicketsRunsForEndUsersOverTheWebAndByMail() throws Exception {
        // The script prefixes the subject field with "Checked: ", which makes a run visible in the
        // stored subject.
        ServerUtilities.TRIGGERS.readTriggers( Map.of( "NEW_USER_TICKET", "function checkData( data ) { data.put( 'derbetreff', 'Checked: ' + data.get( 'derbetreff' ) ); }" ) );
        try {
            // a supporter's ticket over the web API runs it where the request asks for it
            int asked = Integer.parseInt( post( "/api/ticket/create", "{\"text\":\"Toner empty\",\"ticketFields\":{\"subject\":\"Toner\"},\"actionArguments\":{\"ticketextension.newuserticketjstrigger\":\"true\"}}" ) );
            // The same request without the trigger argument; the subject staying plain shows that
            // the script ran only on request.
            int supporters = Integer.parseInt( post( "/api/ticket/create", "{\"text\":\"Toner empty\",\"ticketFields\":{\"subject\":\"Toner\"}}" ) );
            // The web API answers with the new ticket ID as plain text, which parseInt relies on.
            assertEquals( "Checked: Toner", subjectOf( asked ) );
            assertEquals( "Toner", subjectOf( supporters ) );

            // the mail of an end user makes his ticket
            MutableUserData user = new MutableUserData();
            user.put( UsersAndGroups.FIELD_LASTNAME, "Brandt" );
            user.put( UsersAndGroups.FIELD_EMAIL, "erik.brandt@example.com" );
            // A temporary user with the sender's address, so the reader can map the incoming mail
            // to an end user.
            UserManager.getInstance().createUserAccount( UserAccountType.Temp, user );
            MimeMessage mail = mail( "erik.brandt@example.com", "Scanner" );
            mail.setText( "The scanner is offline." );
            read( mail );
            // LIKE '%Scanner' matches only subjects ending in Scanner; expecting exactly one row
            // also proves the script ran once.
            assertEquals( List.of( "Checked: Scanner" ), TestServer.list( "SELECT DerBetreff FROM tblAuftraege WHERE DerBetreff LIKE '%Scanner'" ) );
        } finally {
            // Cleared in finally so a failed assertion cannot leave the script active for other
            // tests.
            ServerUtilities.TRIGGERS.readTriggers( Map.of() );
        }
    }

    @Test
    public void anItilChangeRunsItsScript() throws Exception {
        // The script stores the ITIL name under a system property keyed by the ticket ID, so the
        // test can see a run that happened on another thread.
        ServerUtilities.TRIGGERS.readTriggers( Map.of( "ITIL_CHANGE", "function checkData( data ) { java.lang.System.setProperty( 'itil.change.' + data.get( 'aufid' ), data.get( 'itilbezeichnung' ) ); }" ) );
        try {
            // a type made over the web API
            String type = post( "/api/helpdesk/itil-types", "{\"name\":\"Change request\"}" );
            // Extracts the first number after the leading id key, e.g. {"id":42,"name":...} gives
            // 42; a body of another form stays unchanged and parseInt throws.
            int typeID = Integer.parseInt( type.replaceAll( "^\\{\"id\":(\\d+),.*", "$1" ) );
            // of an owner without e-mail address
            MutableTicketData upgrade = subject( "Upgrade" );
            upgrade.put( Tickets.FIELD_OWNER_GUID, admin.getID() );
            // Dispatched to resource 1 so the ticket has a resource before the action runs.
            int id = ticket( upgrade, HDUsersAndGroups.getResource( 1 ).getID() );
            // as the web API applies the action "change ITIL type" with the new type
            MutableTicketData fields = new MutableTicketData();
            fields.put( Tickets.FIELD_ITIL_ID, typeID );
            ExtensionArguments args = ExtensionArguments.create();
            // The new ITIL ID travels as ticket data in the extension arguments, the way the web
            // API passes changed fields.
            args.put( ExtensionArguments.EXTARG_TICKET_DATA, fields );
            try( UserAccountScope scope = UserAccountScope.createPrivileged() ) {
                // Applies action -15 privileged with the ticket data above.
                TicketManager.getManipulator().applyAction( id, new MutableReaStepData(), ReaStepTextVO.empty(), ActionManager.getInstance().get( -15 ), args );
            }
            // The wait allows the script to run after applyAction has returned.
            waitFor( () -> System.getProperty( "itil.change." + id ) != null, "no script for the ITIL change of " + id );
            assertEquals( "Change request", System.getProperty( "itil.change." + id ) );
        } finally {
            ServerUtilities.TRIGGERS.readTriggers( Map.of() );
        }
    }

    @Test
    public void theScriptOfAnAnswerByMailLeavesTheUserFieldsThatItDoesNotTouch() throws Exception {
        // An empty script, so any change to the user's fields can only come from the script
        // handling around it.
        ServerUtilities.TRIGGERS.readTriggers( Map.of( "MAIL_IN", "function checkData( data ) { }" ) );
        try {
            // a user field that has no name of the old scripts
            MutableUserData user = new MutableUserData();
            user.put( UsersAndGroups.FIELD_LASTNAME, "Hahn" );
            user.put( UsersAndGroups.FIELD_EMAIL, "greta.hahn@example.com" );
            // Client details of the user must survive the answer unchanged.
            user.put( HDUsersAndGroups.FIELD_CLIENT_DETAILS, "Windows 11" );
            GUID greta = UserManager.getInstance().createUserAccount( UserAccountType.Temp, user ).getID();
            int id = ticket( subject( "Monitor" ), null );
            // The ticket ID marker in the subject makes the reader file the mail as an answer to
            // that ticket, not as a new one.
            MimeMessage mail = mail( "greta.hahn@example.com", "Re: Monitor " + Tickets.getTicketIDForEmailSubject( id ) );
            mail.setText( "It flickers again." );
            read( mail );
            // Reads the user back and expects the untouched field value as it was set.
            assertEquals( "Windows 11", UserManager.getInstance().getUserAccount( greta ).getValue( HDUsersAndGroups.FIELD_CLIENT_DETAILS ) );
        } finally {
            ServerUtilities.TRIGGERS.readTriggers( Map.of() );
        }
    }

    @Test
    public void aBounceMarksItsTicketAndPutsTheAddressOnTheBlackList() throws Exception {
        int id = ticket( subject( "Password reset" ), null );
        // A bounce-like sender and subject that carry the ticket marker, so the reader ties the
        // bounce to that ticket.
        MimeMessage bounce = mail( "MAILER-DAEMON@example.com", "Undelivered Mail Returned to Sender: Password reset " + Tickets.getTicketIDForEmailSubject( id ) );
        MimeBodyPart text = new MimeBodyPart();
        text.setText( "Your message could not be delivered to carl@example.org." );
        MimeBodyPart status = new MimeBodyPart();
        // Delivery status body whose Final-Recipient line names the failed address.
        status.setContent( "Reporting-MTA: dns; mail.example.com\r\n\r\nFinal-Recipient: rfc822; carl@example.org\r\nAction: failed\r\nStatus: 5.1.1\r\n", "message/delivery-status" );
        // multipart/report with a human-readable part and the status part.
        bounce.setContent( new MimeMultipart( "report", text, status ) );
        read( bounce );
        // The latest step of the ticket must have action -11.
        assertEquals( "-11", actions( id ).get( actions( id ).size() - 1 ) );
        // A non-null entry shows the address from Final-Recipient was blocked for the ticket.
        assertNotNull( BlackListHandler.checkForBlackListEntry( "carl@example.org", id ) );
    }

    @Test
    public void aBounceWithoutRecipientPutsItsSenderWrittenWithCapitalsOnTheBlackList() throws Exception {
        int id = ticket( subject( "New laptop" ), null );
        // the report names no recipient: the sender of the bounce is blocked
        MimeMessage bounce = mail( "MAILER-DAEMON@Mail.Example.net", "Undelivered Mail Returned to Sender: New laptop " + Tickets.getTicketIDForEmailSubject( id ) );
        MimeBodyPart text = new MimeBodyPart();
        text.setText( "Your message could not be delivered." );
        MimeBodyPart status = new MimeBodyPart();
        // Status body without a Final-Recipient line, so only the bounce's sender address is left
        // to block.
        status.setContent( "Reporting-MTA: dns; mail.example.net\r\n\r\nAction: failed\r\nStatus: 5.1.1\r\n", "message/delivery-status" );
        bounce.setContent( new MimeMultipart( "report", text, status ) );
        read( bounce );
        // for the other tickets too, however the address is written
        int other = ticket( subject( "Docking station" ), null );
        // Lower-case and mixed-case forms of the sender must both match, so the entry lookup
        // ignores case.
        assertNotNull( BlackListHandler.checkForBlackListEntry( "mailer-daemon@mail.example.net", other ) );
        assertNotNull( BlackListHandler.checkForBlackListEntry( "MAILER-DAEMON@Mail.Example.net", other ) );
    }

    @Test
    public void escalationAndDeadlineMailsReachTheirResources() throws Exception {
        GUID secondLevel = resource( "Second", "second@example.com", null );
        // The first-level resource escalates to the numeric ID of the second-level one.
        GUID firstLevel = resource( "First", "first@example.com", HDUsersAndGroups.getResourceId( secondLevel ) );
        // the priority escalates after 3.6 seconds of working time
        PriorityManager.getInstance().add( new PriorityVO( 77, "Urgent", 0.001, 0, null ) );
        // Three switches for the escalation mail, the deadline mail and the mail when the red
        // warning threshold passes.
        put( HDConfigKeys.MAIL_AUTO_ESCA_NEWRES, "true" );
        put( HDConfigKeys.MAIL_DEADLINE_RES, "true" );
        put( HDConfigKeys.AUTOMAIL_WHEN_RED_DEADLINE_THRESHOLD_PASSED, "true" );
        // the red warning comes 10:56 minutes of working time before the deadline
        put( HDConfigKeys.TICKET_WARNING_RED_DEADLINE_THRESHOLD, String.valueOf( 656 / 3600d ) );
        try {
            MutableTicketData urgent = subject( "Server down" );
            urgent.put( Tickets.FIELD_PRIORITY_ID, 77 );
            // Urgent ticket dispatched to the first level; working time runs out after 3.6
            // seconds.
            int escalated = ticket( urgent, firstLevel );
            waitForMail( "second@example.com", "Server down" );
            // The first level must get no mail at all, so escalation mails go only to the new
            // resource.
            assertEquals( List.of(), received( "first@example.com" ) );
            // The escalation also moved the ticket to the second-level resource.
            assertEquals( secondLevel, TicketManager.getReaderForSystem().getTicket( escalated ).getResourceID() );

            MutableTicketData soon = subject( "Contract ends" );
            // Deadline 3 seconds ahead, so it expires during the test.
            soon.put( Tickets.FIELD_DEADLINE, System.currentTimeMillis() + 3_000 );
            int expired = ticket( soon, firstLevel );
            MutableTicketData later = subject( "Licence ends" );
            // Deadline 660 seconds ahead against a 656 second red threshold, so the warning is due
            // about 4 seconds after creation.
            later.put( Tickets.FIELD_DEADLINE, System.currentTimeMillis() + 660_000 );
            int warned = ticket( later, firstLevel );
            TimelineDataHandler timeline = ServerPluginManager.getInstance().getSingleInstance( TimelineDataHandler.class );
            // The timeline handler must know both deadlines before the checks below can act on
            // them.
            waitFor( () -> timeline.getDeadlineData( expired ) != null && timeline.getDeadlineData( warned ) != null, "deadlines not observed" );
            // the timer's round and its rescan of the open tickets
            try( Connection con = ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class ).getConnection() ) {
                // Runs the open ticket check and then the deadline check, as the timer does.
                ServerUtilities.getOpenOrderController().checkAllOrders( con );
                timeline.checkDeadlineDataForExecutions( con );
            }
            waitForMail( "first@example.com", "Contract ends" );
            waitForMail( "first@example.com", "Licence ends" );
            // a new calculation of the deadlines, as at a start, makes no job of the one that ran
            timeline.resetDeadlineData();
            Thread.sleep( 2_000 );
            // each runs once
            assertEquals( 1, Collections.frequency( actions( expired ), "-5" ), actions( expired ).toString() );
            // Exactly one warning mail for Licence ends, despite the manual round and the reset.
            assertEquals( 1, received( "first@example.com" ).stream().filter( s -> s.contains( "Licence ends" ) ).count(), received( "first@example.com" ).toString() );
            // The ticket only warned has no -5 step, since its deadline is still ahead.
            assertTrue( !actions( warned ).contains( "-5" ), actions( warned ).toString() );
            // a warning due before the timer's next timeline check (every 10 minutes) comes without it
            MutableTicketData lease = subject( "Lease ends" );
            // Same 660 second deadline as the warned ticket, but no manual round follows, so the
            // mail must come from scheduling alone.
            lease.put( Tickets.FIELD_DEADLINE, System.currentTimeMillis() + 660_000 );
            ticket( lease, firstLevel );
            waitForMail( "first@example.com", "Lease ends" );
        } finally {
            // Puts the threshold back to 0 even on failure; the three switches set above stay on.
            put( HDConfigKeys.TICKET_WARNING_RED_DEADLINE_THRESHOLD, "0" );
        }
    }

    @Test
    public void aResubmittedTicketComesBackAtItsTime() throws Exception {
        put( HDConfigKeys.MAIL_WIEDERVORLAGE_RES, "true" );
        // The ticket goes to a fresh resource so that only this test's mails reach its address.
        int id = ticket( subject( "Call back" ), resource( "Callers", "callers@example.com", null ) );
        ExtensionArguments args = ExtensionArguments.create();
        // Drops the milliseconds, then adds 3 seconds; e.g. 1_000_500 ms gives 1_003_000 ms, 2.5
        // seconds ahead, a whole second for the time comparison below.
        long at = (System.currentTimeMillis() / 1000 + 3) * 1000;
        args.put( ExtensionArguments.EXTARG_APPOINTMENT, at );
        try( UserAccountScope scope = UserAccountScope.createPrivileged() ) {
            // Applies action -3 privileged with the appointment time.
            TicketManager.getManipulator().applyAction( id, new MutableReaStepData(), ReaStepTextVO.empty(), ActionManager.getInstance().get( -3 ), args );
        }
        // Status 150 right after the action shows the ticket is parked until the appointment.
        assertEquals( 150, TicketManager.getReaderForSystem().getTicket( id ).getStatusID() );
        // the timer's round
        try( Connection con = ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class ).getConnection() ) {
            // Runs one round of the automatic process with ID 1 on its own connection.
            new AutoProcess( 1, con ).work();
        }
        // Status 100 again means the ticket came back once the appointment passed.
        waitFor( () -> TicketManager.getReaderForSystem().getTicket( id ).getStatusID() == 100, "the ticket is not back" );
        // the reminder to the resource names the resubmission time; its record (-14) may come after the step -24
        waitForMail( "callers@example.com", "Reminder " );
        List<String> steps = actions( id );
        // Dropping every -14 step makes the check independent of where that record lands.
        steps.removeIf( "-14"::equals );
        assertEquals( "-24", steps.get( steps.size() - 1 ) );
        String reminder = "";
        // Scans every received mail; if several match, the last one's content wins.
        for( MimeMessage mail : mailServer.getReceivedMessages() ) {
            if( mail.getSubject().startsWith( "Reminder " ) && mail.getSubject().endsWith( ": Call back" ) ) {
                reminder = String.valueOf( mail.getContent() );
            }
        }
        // Formats the appointment in the JVM's default time zone and expects that exact text in
        // the reminder body.
        assertTrue( reminder.contains( new SimpleDateFormat( "dd.MM.yyyy HH:mm:ss" ).format( new Date( at ) ) ), reminder );
        // Switched off again after the test, though only on success.
        put( HDConfigKeys.MAIL_WIEDERVORLAGE_RES, "false" );
    }

    @Test
    public void anEncryptedMailOfOneTextBecomesATicketWithTheText() throws Exception {
        // A fresh 2048 bit RSA key pair for each run.
        KeyPairGenerator rsa = KeyPairGenerator.getInstance( "RSA" );
        rsa.initialize( 2048 );
        PGPKeyPair pair = new JcaPGPKeyPair( PGPPublicKey.RSA_GENERAL, rsa.generateKeyPair(), new Date() );
        // Key ring with the helpdesk user ID, SHA-1 checksums, a SHA-256 self-signature and a null
        // key encryptor, so the secret key has no passphrase.
        PGPKeyRingGenerator rings = new PGPKeyRingGenerator( PGPSignature.POSITIVE_CERTIFICATION, pair, "Helpdesk <helpdesk@localhost>",
                                                             new JcaPGPDigestCalculatorProviderBuilder().build().get( HashAlgorithmTags.SHA1 ), null, null,
                                                             new JcaPGPContentSignerBuilder( pair.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA256 ), null );
        // Looks for the PGP service among the packet handlers and gives it the ASCII-armored
        // secret key ring.
        for( PacketHandler handler : ServerPluginManager.getInstance().get( PacketHandler.class ) ) {
            if( handler instanceof PGPRemoteService ) {
                ((PGPRemoteService)handler).addPrivateKey( armored( rings.generateSecretKeyRing().getEncoded() ) );
            }
        }
        // the reader keeps the keys for ten seconds
        Thread.sleep( 11_000 );

        // The plaintext is a full MIME entity with a header and a blank line, so after decryption
        // it parses as a text part.
        byte[] content = "Content-Type: text/plain; charset=us-ascii\r\n\r\nThe VPN password has expired.\r\n".getBytes( StandardCharsets.US_ASCII );
        // AES-256 with an integrity packet and a fresh SecureRandom.
        PGPEncryptedDataGenerator encrypter = new PGPEncryptedDataGenerator( new JcePGPDataEncryptorBuilder( SymmetricKeyAlgorithmTags.AES_256 )
                        .setWithIntegrityPacket( true ).setSecureRandom( new SecureRandom() ) );
        // The session key is encrypted to the public key just made, so only the installed private
        // key can decrypt it.
        encrypter.addMethod( new JcePublicKeyKeyEncryptionMethodGenerator( pair.getPublicKey() ) );
        ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
        // Armor, encryption and literal data are nested; try-with-resources closes them in reverse
        // order, finishing the literal packet before the encryption and armor trailers.
        try( ArmoredOutputStream armored = new ArmoredOutputStream( encrypted ); OutputStream out = encrypter.open( armored, new byte[4096] );
             OutputStream literal = new PGPLiteralDataGenerator().open( out, PGPLiteralData.BINARY, "", content.length, new Date() ) ) {
            literal.write( content );
        }
        MimeBodyPart version = new MimeBodyPart();
        version.setContent( "Version: 1", "application/pgp-encrypted" );
        MimeBodyPart data = new MimeBodyPart();
        // The armored text is the second part of the multipart.
        data.setContent( encrypted.toString( StandardCharsets.US_ASCII ), "application/octet-stream" );
        MimeMessage mail = mail( "dana@example.org", "VPN" );
        // PGP/MIME layout: multipart/encrypted with a version part first and the encrypted data
        // part second.
        mail.setContent( new MimeMultipart( "encrypted; protocol=\"application/pgp-encrypted\"", version, data ) );
        read( mail );
        // Texts of all steps of tickets whose subject is exactly VPN.
        List<String> texts = TestServer.list( "SELECT r.was FROM tblRealisierung r JOIN tblAuftraege a ON a.BunID=r.BunID WHERE a.DerBetreff='VPN'" );
        // Exactly one step, and it holds the decrypted plain text, not the armored data.
        assertTrue( texts.size() == 1 && texts.get( 0 ).contains( "The VPN password has expired." ), texts.toString() );
    }

    private static String armored( byte[] encoded ) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stream writes the armor trailer when closed, so the bytes are read only after the
        // try block.
        try( ArmoredOutputStream out = new ArmoredOutputStream( bytes ) ) {
            out.write( encoded );
        }
        // Armored output is plain ASCII, so decoding as US-ASCII keeps it unchanged.
        return bytes.toString( StandardCharsets.US_ASCII );
    }
}
