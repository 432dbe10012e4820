/*
 * Exercises quick tickets end to end against the test server. A quick ticket is written through
 * the QuickTicketAccess packet handler found among the server plugins, then read back through
 * named result-set commands and the generic select command, applied to create a ticket, run by the
 * task planner job, filed into folders and summarized. start must run first: it creates the
 * administrator and a fresh resource group, and insert assigns every quick ticket to that group's
 * ID. Each test acts inside a user scope for that administrator and appends System.nanoTime to
 * names, so rows shared in one database do not collide. steps reads back a created ticket's steps
 * for comparison.
 */
package com.inet.helpdesk.plugins.quickticket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.helpdesk.core.servlets.rpc.PacketHandler;
import com.inet.helpdesk.plugins.quickticket.api.LoadQuickTicketUtil;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketManager;
import com.inet.helpdesk.plugins.quickticket.client.shared.data.QuickTicketSelectEntry;
import com.inet.helpdesk.plugins.quickticket.swing.server.QuickTicketAccessImpl;
import com.inet.helpdesk.plugins.quickticket.taskplanner.CreateTicketFromQuickTicketJob;
import com.inet.helpdesk.plugins.quickticket.taskplanner.CreateTicketFromQuickTicketJobFactory;
import com.inet.helpdesk.TestServer;
import com.inet.helpdesk.shared.communication.QuickTicketAccess;
import com.inet.helpdesk.shared.model.QuickTicketDataSet;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.groups.HelpDeskUserGroupManager;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldWorkingHours;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserAccountType;

import srv.DatabaseCommand;
import srv.DatabaseCommandFactory;
import srv.ResultSetCommand;

/**
 * Tickets made from quick tickets: the desktop client's quick tickets (written over QuickTicketAccess, listed by the
 * command "QuickTicket", read by its definition dialog) and the task planner's job.
 */
public class QuickTicketTest {

    /**
     * Administrator that each test acts as through UserAccountScope.create; its user ID also
     * becomes the creator when a quick ticket is applied.
     */
    private static UserAccount admin;

    /**
     * Numeric ID of the resource group made in start; insert gives it to every quick ticket, and
     * the queries compare the ResID column against it.
     */
    private static int         resourceID;

    @BeforeAll
    public static void start() throws Exception {
        // The server must be running before accounts, groups, plugins or database commands can be
        // reached.
        TestServer.start();
        admin = TestServer.account( "quickticketadmin", UserAccountType.Administrator );
        // Resource field values that the new group is created with; createGroup receives them
        // together with the RESOURCE type.
        MutableUserGroupData data = new MutableUserGroupData();
        data.put( HDUsersAndGroups.RES_FIELD_WORKING_HOURS, ResourceFieldWorkingHours.DEFAULT_WORKING_HOURS );
        data.put( HDUsersAndGroups.RES_FIELD_PARENT_ID, 0 );
        data.put( HDUsersAndGroups.RES_FIELD_HOURLY_RATE, 0d );
        data.put( HDUsersAndGroups.RES_FIELD_SETTINGS, 3 );
        data.put( HDUsersAndGroups.RES_FIELD_NOTIF_SETTINGS, 0 );
        // The group is created in a privileged scope because no test account is acting yet.
        try( UserAccountScope scope = UserAccountScope.createPrivileged() ) {
            // The nanoTime suffix gives the group a name no earlier run used; getResourceId maps
            // the created group to the numeric resource ID that quick tickets store.
            resourceID = HDUsersAndGroups.getResourceId( HelpDeskUserGroupManager.getInstance().createGroup( "Printing " + System.nanoTime(), HDUsersAndGroups.RESOURCE, data ) );
        }
    }

    /** Writes a quick ticket as the desktop client does and returns it with its new ID. */
    private static QuickTicketDataSet insert( QuickTicketAccess access, String name ) throws Exception {
        // Every quick ticket from insert has the same subject, texts and actions, so tests can
        // expect fixed step texts whatever the name.
        QuickTicketDataSet data = new QuickTicketDataSet();
        data.setName( name );
        data.setResID( resourceID );
        data.setPriID( 1 );
        data.setSubject( "Printer out of paper" );
        data.setTicketText( "The printer on floor 2 is out of paper" );
        data.setProcessingText( "Paper refilled" );
        // Action 2 with the processing text "Paper refilled" becomes the ticket's last step, "2
        // Paper refilled" in the expected step lists.
        data.setAktID( 2 );
        // The processing time 5 is what the definition dialog test reads back from the column
        // Aufwand.
        data.setProcessingTime( 5 );
        data.setAutomailSetting( 1 );
        return access.insertQuickTicketData( data );
    }

    /**
     * Searches the registered PacketHandlers for the QuickTicketAccessImpl instance and fails the
     * test with an AssertionError if none is registered, so callers never get null.
     */
    private static QuickTicketAccess access() {
        for( PacketHandler handler : ServerPluginManager.getInstance().get( PacketHandler.class ) ) {
            if( handler instanceof QuickTicketAccessImpl ) {
                return (QuickTicketAccess)handler;
            }
        }
        throw new AssertionError( "QuickTicketAccess is not served" );
    }

    /** The quick ticket's ID in the quick ticket manager. */
    private static GUID id( QuickTicketManager manager, String name ) {
        // Scans all quick ticket IDs, comparing each one's name; orElseThrow fails the test when
        // none matches, and the nanoTime suffixes keep names unique.
        return manager.getAllQuickTicketIDs().stream().filter( q -> manager.getQuickTicket( q ).getQuickTicketName().equals( name ) ).findFirst().orElseThrow();
    }

    /**
     * Joins each step in tblRealisierung to its ticket's row in tblAuftraege by BunID and joins
     * subject, "|", AktID and step text with spaces; ordering by ReaID keeps steps in the order
     * they were written. A step that adds no text ends after its AktID, as in "Printer out of
     * paper | -33".
     */
    private static List<String> steps( int ticketID ) throws Exception {
        return TestServer.list( "SELECT CONCAT_WS(' ', a.DerBetreff, '|', r.AktID, r.was) FROM tblRealisierung r JOIN tblAuftraege a ON a.BunID=r.BunID WHERE a.AufID="
                        + ticketID + " ORDER BY r.ReaID" );
    }

    @Test
    public void theDesktopClientListsItsQuickTicketAndCreatesATicketWithIt() throws Exception {
        try( UserAccountScope scope = UserAccountScope.create( admin.getID() ) ) {
            QuickTicketAccess access = access();
            QuickTicketDataSet data = insert( access, "Paper " + System.nanoTime() );

            // QuickSelect takes the quick ticket's ID as its only parameter and yields the stored
            // resource, default action and name.
            ResultSetCommand command = new ResultSetCommand( "QuickSelect", null );
            command.setInt( 1, data.getQuiID() );
            ResultSet row = command.executeQuery();
            assertTrue( row.next() );
            // DefAktID must equal the action 2 that insert set.
            assertEquals( List.of( resourceID, 2, data.getName() ), List.of( row.getInt( "ResID" ), row.getInt( "DefAktID" ), row.getString( "Bezeichnung" ) ) );
            List<String> names = new ArrayList<>();
            // The QuickTicket command lists all quick tickets, so the check is containment: other
            // tests add their own rows.
            ResultSet list = new ResultSetCommand( "QuickTicket", null ).executeQuery();
            while( list.next() ) {
                names.add( list.getString( "Bezeichnung" ) );
            }
            assertTrue( names.contains( data.getName() ), names.toString() );

            // The ticket is created in the name of the admin's help desk user ID.
            QuickTicketAccess.ApplyQTResult created = access.applyConstrainedQuickTicket( null, data, HDUsersAndGroups.getUserID( admin ) );
            // Expected steps: the ticket text under action 4, a step with action -33 and no text,
            // then the quick ticket's processing text under action 2, all under the quick ticket's
            // subject.
            assertEquals( List.of( "Printer out of paper | 4 The printer on floor 2 is out of paper", "Printer out of paper | -33", "Printer out of paper | 2 Paper refilled" ),
                          steps( created.getTicketId() ) );
        }
    }

    /** QuickTicketUse.applyQT with an action that takes no time (the default, Authorize): the client sends no time. */
    @Test
    public void theDesktopClientAppliesAQuickTicketWhoseActionTakesNoTime() throws Exception {
        try( UserAccountScope scope = UserAccountScope.create( admin.getID() ) ) {
            // Unlike insert, no processing time or mail setting is set and the processing text is
            // empty, matching what the client sends for this action.
            QuickTicketDataSet data = new QuickTicketDataSet();
            data.setName( "Authorize " + System.nanoTime() );
            data.setResID( resourceID );
            data.setPriID( 1 );
            data.setSubject( "Printer out of paper" );
            data.setTicketText( "The printer on floor 2 is out of paper" );
            data.setProcessingText( "" );
            data.setAktID( 5 );
            data = access().insertQuickTicketData( data );
            int ticketID = access().applyConstrainedQuickTicket( null, data, HDUsersAndGroups.getUserID( admin ) ).getTicketId();
            // The returned ticket ID is used as BunID in tblBuendel, where the new ticket must
            // carry status 100.
            assertEquals( List.of( "100" ), TestServer.list( "SELECT Status FROM tblBuendel WHERE BunID = " + ticketID ) );
        }
    }

    @Test
    public void theDesktopClientsDefinitionDialogReadsAQuickTicket() throws Exception {
        // The raw connection is needed because DatabaseCommandFactory prepares its command on it;
        // connection and scope both close at the end.
        try( UserAccountScope scope = UserAccountScope.create( admin.getID() ); Connection con = TestServer.connect() ) {
            QuickTicketDataSet data = insert( access(), "Toner " + System.nanoTime() );
            // DefinitionQuickticket's DataEditHandler: the command "MetaSelectCommand" with the select of the legacy table
            DatabaseCommand select = (DatabaseCommand)new DatabaseCommandFactory( DatabaseCommand.SELECT_COMMAND ).prepareCommand( con );
            // Parameter 1 holds the rest of the select after SELECT, with a placeholder that
            // parameter 2 fills with the quick ticket's ID.
            select.setString( 1, "* FROM tblQuickTicket WHERE QuiID = ?" );
            select.setInt( 2, data.getQuiID() );
            ResultSet row = select.executeQuery();
            assertTrue( row.next() );
            // Aufwand holds the processing time 5 and Betreff the subject, both set by insert.
            assertEquals( List.of( resourceID, "Printer out of paper", 5, data.getName() ),
                          List.of( row.getInt( "ResID" ), row.getString( "Betreff" ), row.getInt( "Aufwand" ), row.getString( "Bezeichnung" ) ) );
        }
    }

    @Test
    public void theTaskPlannerCreatesATicketFromAQuickTicket() throws Exception {
        try( UserAccountScope scope = UserAccountScope.create( admin.getID() ) ) {
            insert( access(), "Planned paper " + System.nanoTime() );
            QuickTicketManager manager = ServerPluginManager.getInstance().getSingleInstance( QuickTicketManager.class );
            // Takes the first ID the manager lists as constrained, not the one just inserted by
            // name; the assertion below expects the steps that insert's fields give.
            String id = manager.getConstrainedQuickTicketIDs().get( 0 ).toString();
            // quickticketsubject replaces the quick ticket's subject, which is why every expected
            // step starts with "Weekly paper check".
            JobDefinition job = new JobDefinition( "quickticket.taskplanner.createfromquickticketjob", Map.of( "quickticketid", id, "quickticketsubject", "Weekly paper check" ) );
            // The job runs synchronously; its result's meta property "Ticket ID" is trimmed so
            // parseInt does not fail on surrounding whitespace.
            String ticketID = new CreateTicketFromQuickTicketJob( job, null ).run().getMetaProperties().get( "Ticket ID" ).trim();
            assertEquals( List.of( "Weekly paper check | 4 The printer on floor 2 is out of paper", "Weekly paper check | -33", "Weekly paper check | 2 Paper refilled" ),
                          steps( Integer.parseInt( ticketID ) ) );
        }
    }

    /** A filter that matches a subfolder's name lists that subfolder's quick tickets. */
    @Test
    public void aFilterMatchingASubfolderListsItsQuickTickets() throws Exception {
        try( UserAccountScope scope = UserAccountScope.create( admin.getID() ) ) {
            QuickTicketManager manager = ServerPluginManager.getInstance().getSingleInstance( QuickTicketManager.class );
            String n = String.valueOf( System.nanoTime() );
            // createFolder with a null parent makes the top-level folder "Printers n", whose
            // returned GUID becomes the parent of "Toner n".
            GUID toner = manager.createFolder( manager.createFolder( null, "Printers " + n, null ), "Toner " + n, null );
            // The quick ticket is found by name because insert returns only its numeric ID, while
            // setFolder needs the manager's GUID.
            manager.setFolder( id( manager, insert( access(), "Cartridge " + n ).getName() ), toner );
            // The filter names only the subfolder, yet the result still holds the parent "Printers
            // n" as a top-level entry, which is picked out by display name.
            QuickTicketSelectEntry printers = LoadQuickTicketUtil.getQuickTicketEntries( "Toner " + n, false ).stream().filter( e -> e.getDisplayName().equals( "Printers " + n ) ).findFirst().orElseThrow();
            // The parent's first child is the Toner subfolder, whose children must be exactly the
            // one quick ticket moved there.
            assertEquals( List.of( "Cartridge " + n ), printers.getChildren().get( 0 ).getChildren().stream().map( QuickTicketSelectEntry::getDisplayName ).toList() );
        }
    }

    /** The task planner's summary of a quick ticket job, before any job settings were opened, names the quick ticket. */
    @Test
    public void theTaskPlannerSummarizesAQuickTicketJob() throws Exception {
        try( UserAccountScope scope = UserAccountScope.create( admin.getID() ) ) {
            String name = "Summary paper " + System.nanoTime();
            insert( access(), name );
            // The manager's GUID is looked up by name, since insert yields only the numeric ID.
            String id = id( ServerPluginManager.getInstance().getSingleInstance( QuickTicketManager.class ), name ).toString();
            // Only quickticketid is set, no subject, as in a job whose settings were never opened.
            JobDefinition job = new JobDefinition( CreateTicketFromQuickTicketJobFactory.EXTENSION_NAME, Map.of( "quickticketid", id ) );
            // The first entry of the summary must carry the quick ticket's name.
            String summary = new CreateTicketFromQuickTicketJobFactory().getSummary( job ).getEntries().get( 0 ).getValue();
            assertTrue( summary.contains( name ), summary );
        }
    }
}
