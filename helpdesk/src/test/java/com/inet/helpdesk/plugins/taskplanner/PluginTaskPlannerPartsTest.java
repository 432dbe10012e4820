/*
 * Runs task planner extensions from the attachment, inventory and knowledge base parts, plus the
 * workflow-started series, as real tasks. Each test builds a TaskDefinition from triggers, series,
 * jobs and result actions named by their extension keys. It hands Tasks.await the task, the
 * owner's ID, a callback that makes the event happen, and a SQL query with the rows expected back,
 * then checks further rows or API state. The owner account is made once in start and given
 * inventory read-write permission before any test runs; asset() creates assets in that account's
 * scope. Names carry System.nanoTime(), so name-based queries match only the rows made in this
 * run.
 */
package com.inet.helpdesk.plugins.taskplanner;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.helpdesk.Tasks;
import com.inet.helpdesk.TestServer;
import com.inet.helpdesk.core.data.WorkflowListener;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.api.model.MutableAssetData;
import com.inet.helpdesk.plugins.inventory.server.plugin.InventoryServerPlugin;
import com.inet.id.GUID;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.series.SeriesDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The task planner parts of the attachments, inventory and knowledge base plugins and the series of started workflows,
 * run by tasks as the task planner runs them.
 */
public class PluginTaskPlannerPartsTest {

    /**
     * Administrator account shared by the tests; it owns every task here and is the scope under
     * which asset() creates assets.
     */
    private static UserAccount owner;

    @BeforeAll
    public static void start() throws Exception {
        TestServer.start();
        owner = TestServer.account( "parts", UserAccountType.Administrator );
        // The permission is granted once, before any test, because asset() works in this account's
        // scope; the second, empty set is passed as the other argument.
        UserManager.getInstance().updateUserPermissions( owner.getID(), Set.of( InventoryServerPlugin.INVENTORY_READ_WRITE ), Set.of() );
    }

    /**
     * Creates an asset of type 1 named name and returns its GUID; the warranty field is written
     * only when warranty is non-null, so null gives an asset with no warranty date.
     */
    private static GUID asset( String name, Long warranty ) {
        // try-with-resources closes the user scope even if createAsset throws.
        try( UserAccountScope scope = UserAccountScope.create( owner.getID() ) ) {
            MutableAssetData data = new MutableAssetData();
            data.put( AssetFields.FIELD_NAME, name );
            data.put( AssetFields.FIELD_TYPE, 1 );
            if( warranty != null ) {
                data.put( AssetFields.FIELD_WARRANTY, warranty );
            }
            return AssetManager.getInstance().createAsset( data ).getId();
        }
    }

    /**
     * Trigger on the subject field: FilterType names the field key, and the property "fflg." plus
     * that key holds the subject text the ticket must have for the task to fire.
     */
    private static TriggerDefinition newTicket( String subject ) {
        TriggerDefinition trigger = new TriggerDefinition( "taskplanner.helpdesk" );
        trigger.setProperty( "FilterType", Tickets.FIELD_SUBJECT.getKey() );
        trigger.setProperty( "fflg." + Tickets.FIELD_SUBJECT.getKey(), subject );
        return trigger;
    }

    /**
     * Result action that sets the status text of the resource named Parts team to text, which may
     * hold placeholders.
     */
    private static ResultActionDefinition setStatusText( String text ) {
        return Tasks.setStatusText( Tasks.resource( "Parts team" ), text );
    }

    /** @return the query of the status text that the action sets */
    private static String statusText( ResultActionDefinition action ) {
        // Reads resourcestatustext from the JSON Details of the group joined to the resource whose
        // ResID is the action's Resource.noCustomEntry property; the nested TRIMs strip
        // surrounding double quotes and spaces so the value compares equal to plain text.
        return "SELECT TRIM(TRIM(BOTH '\"' FROM JSON_VALUE(g.Details, '$.fields.resourcestatustext'))) AS t FROM tblGroup g JOIN tblRessourcen r ON r.GroupUUID=g.GroupUUID WHERE r.ResID="
                        + action.getProperty( "Resource.noCustomEntry" );
    }

    @Test
    public void attachmentJobsAddTheFileToTheNewTicketAndToTheAssets() throws Exception {
        String name = "Copier" + System.nanoTime();
        GUID copier = asset( name, null );
        Path file = Files.createTempFile( "manual", ".txt" );
        Files.writeString( file, "How to refill the paper" );
        // A new ticket with subject Manual wanted fires the task; the series yields the asset
        // named name, and two jobs attach the same temp file, one to the ticket via {Ticket ID}
        // and one to each series asset via {asset.id}.
        TaskDefinition task = new TaskDefinition( "attach" );
        task.addTrigger( newTicket( "Manual wanted" ) );
        task.setSeries( new SeriesDefinition( "series.helpdesk.assets", new HashMap<>( Map.of( "query", "Name:" + name ) ) ) );
        task.addJob( new JobDefinition( "taskplanner.helpdesk.addattachmenttoticket", new HashMap<>( Map.of( "Ticket ID", "{Ticket ID}", "AttachmentFilePath", file.toString() ) ) ) );
        task.addJob( new JobDefinition( "taskplanner.helpdesk.inventory.addattachment", new HashMap<>( Map.of( "assetId", "{asset.id}", "attachmentSource", file.toString() ) ) ) );

        // One-element array, because the lambda may only capture effectively final locals but must
        // hand back the ticket ID.
        int[] ticket = new int[1];
        // The expected count of 2 needs both jobs to have run: one attachment row for the ticket
        // and one for the asset.
        Tasks.await( task, owner.getID(), () -> ticket[0] = Tasks.ticket( "Manual wanted", new MutableTicketData() ),
                     "SELECT COUNT(*) FROM tblAttachments WHERE fileName='" + file.getFileName() + "'", List.of( "2" ) );
        try( UserAccountScope scope = UserAccountScope.create( owner.getID() ) ) {
            // Ordered by type, the rows are type 1 owned by the ticket ID, then type 2 owned by
            // the asset's integer ID, which is read inside the owner's scope.
            assertEquals( List.of( "1 " + ticket[0], "2 " + AssetManager.getInstance().getAsset( copier ).getIntID() ),
                          TestServer.list( "SELECT CONCAT(type, ' ', ownerId) FROM tblAttachments WHERE fileName='" + file.getFileName() + "' ORDER BY type" ) );
        }
    }

    @Test
    public void assetCheckTemplateAddsEachNamedAssetToTheTicket() throws Exception {
        String name = "Scanner" + System.nanoTime();
        // Three assets share the name prefix; the template gets that prefix through custom1 of a
        // ticket with subject Asset-Check.
        List<GUID> scanners = List.of( asset( name + " A", null ), asset( name + " B", null ), asset( name + " C", null ) );
        int[] ticket = new int[1];
        // The awaited query expects the three bracketed GUIDs as Descriptions of AktID -39 steps
        // in ReaID order, the same order as the scanners list.
        Tasks.await( Tasks.fromTemplate( "KEY_ASSET_CHECK_TEMPLATE" ), owner.getID(), () -> {
            MutableTicketData data = new MutableTicketData();
            TicketField<Object> custom1 = Tickets.getFieldByKey( "custom1" );
            data.put( custom1, name );
            ticket[0] = Tasks.ticket( "Asset-Check", data );
        }, "SELECT Description FROM tblRealisierung WHERE AktID=-39 AND Description IN ('[" + scanners.get( 0 ) + "]','[" + scanners.get( 1 ) + "]','["
                        + scanners.get( 2 ) + "]') ORDER BY ReaID", scanners.stream().map( id -> "[" + id + "]" ).toList() );
        try( UserAccountScope scope = UserAccountScope.createPrivileged() ) {
            // Afterwards the ticket's affected-assets field must equal the same GUIDs in the same
            // order; it is read in a privileged scope.
            assertEquals( scanners, TicketManager.getReader().getTicket( ticket[0] ).getValue( AssetFields.TICKET_FIELD_AFFECTED_ASSETS ) );
        }
    }

    @Test
    public void inventoryTriggerRunsTheAssetSeriesWithTheFieldAction() throws Exception {
        String name = "Plotter" + System.nanoTime();
        TaskDefinition task = new TaskDefinition( "plotters" );
        // The trigger compares the number of assets matching Name:name with 0 ("greater"), so it
        // is the asset created in the await callback that fires the task.
        task.addTrigger( new TriggerDefinition( "taskplanner.inventory.trigger", new HashMap<>( Map.of( "query", "Name:" + name, "greaterOrSmaller", "greater", "howMany", "0" ) ) ) );
        task.setSeries( new SeriesDefinition( "series.helpdesk.assets", new HashMap<>( Map.of( "query", "Name:" + name ) ) ) );
        // For each series asset, the result action sets field serialnumber to "SN-" plus name; the
        // awaited query looks for that value on the asset's row.
        task.addResultAction( new ResultActionDefinition( "result.helpdesk.inventory.setassetfield",
                                                          new HashMap<>( Map.of( "assetId", "{asset.id}", "fieldToChange", "serialnumber", "inventoryFieldValue.serialnumber", "SN-" + name ) ) ) );

        Tasks.await( task, owner.getID(), () -> asset( name, null ),
                     "SELECT COUNT(*) FROM tblGeraeteBestand WHERE GerBezeichnung='" + name + "' AND Seriennummer='SN-" + name + "'", List.of( "1" ) );
    }

    @Test
    public void warrantySeriesGivesTheAssetsWhoseWarrantyEndsSoon() throws Exception {
        String name = "Beamer" + System.nanoTime();
        // One warranty ends in 7 days (604800000 ms), the other in 60 days (5184000000 ms); that
        // exceeds the int range, which the L on 3600_000L prevents by making the product long.
        asset( name, System.currentTimeMillis() + 7 * 24 * 3600_000L );
        asset( "Later" + name, System.currentTimeMillis() + 60 * 24 * 3600_000L );
        TaskDefinition task = new TaskDefinition( "warranty" );
        task.addTrigger( newTicket( "Warranty check" ) );
        // The series selects assets whose warranty ends before 2 weeks after execution: the 7-day
        // asset falls inside, the 60-day one outside.
        task.setSeries( new SeriesDefinition( "series.helpdesk.devicewarrantyendapproaching", new HashMap<>( Map.of( "whichField", "warranty", "beforeOrAfter", "before",
                                                                                                                    "warrantytime", "2", "warrantytimeUnit", "week",
                                                                                                                    "warrantytimeDirection", "afterExecution" ) ) ) );
        // For each series asset, action -12 is applied to the triggering ticket with a message
        // whose {Device-Name} becomes the asset's name.
        task.addResultAction( new ResultActionDefinition( "result.applyactiontoticket",
                                                          Map.of( "Ticket ID", "{Ticket ID}", "PROPERTY_ACTION_TO_APPLY", "-12", "prop_message", "Warranty ends: {Device-Name}" ) ) );

        MutableTicketData data = new MutableTicketData();
        data.put( Tickets.FIELD_OWNER_GUID, owner.getID() );
        Tasks.await( task, owner.getID(), () -> Tasks.ticket( "Warranty check", data ),
                     "SELECT COUNT(*) FROM tblRealisierung WHERE AktID=-12 AND was LIKE '%Warranty ends: " + name + "%'", List.of( "1" ) );
        // The count of 1 above cannot include the later asset, because its message would read
        // "Warranty ends: Later..."; this query checks that no step names it at all.
        assertEquals( List.of( "0" ), TestServer.list( "SELECT COUNT(*) FROM tblRealisierung WHERE was LIKE '%Later" + name + "%'" ) );
    }

    @Test
    public void knowledgeBaseActionMakesAnArticleOfTheTicket() throws Exception {
        // A fresh category is added, and its returned ID goes into the action and into the query
        // that finds the article.
        int category = CategoryManager.getInstance().add( new CategoryVO( -1, "Printing", 0, 0, false, false, null ) );
        TaskDefinition task = new TaskDefinition( "article" );
        task.addTrigger( newTicket( "Paper jam solved" ) );
        Map<String, String> action = new HashMap<>();
        action.put( "ticketReference", "{Ticket ID}" );
        // {ticket.subject} and {ticket.inquirytext} fill title and problem from the triggering
        // ticket, so the awaited title is the subject Paper jam solved.
        action.put( "title", "{ticket.subject}" );
        action.put( "Category", String.valueOf( category ) );
        action.put( "language", "en" );
        action.put( "publishState", "INREVIEW" );
        action.put( "problem", "{ticket.inquirytext}" );
        action.put( "solution", "Open the back cover" );
        task.addResultAction( new ResultActionDefinition( "result.createkbentry", action ) );

        int[] ticket = new int[1];
        Tasks.await( task, owner.getID(), () -> ticket[0] = Tasks.ticket( "Paper jam solved", new MutableTicketData() ),
                     "SELECT COUNT(*) FROM tblKnowledgeBase WHERE title='Paper jam solved' AND categoryId=" + category + " AND solution='Open the back cover'", List.of( "1" ) );
        // The article's refTicketId must be the ticket that fired the task.
        assertEquals( List.of( String.valueOf( ticket[0] ) ), TestServer.list( "SELECT refTicketId FROM tblKnowledgeBase WHERE title='Paper jam solved'" ) );
    }

    @Test
    public void workflowStartedSeriesGivesTheTicketOfTheStartedWorkflow() throws Exception {
        // The ticket is created before the task so its ID can be put into the expected status
        // text.
        int ticket = Tasks.ticket( "Workflow ticket", new MutableTicketData() );
        TaskDefinition task = new TaskDefinition( "workflows" );
        task.addTrigger( new TriggerDefinition( "trigger.helpdesk.workflowstarted", new HashMap<>( Map.of( "workflowFilter", "" ) ) ) );
        // The series' workflowFilter 7 equals the workflow number passed to sendWorkflowStarted
        // below; the trigger's filter is left empty.
        task.setSeries( new SeriesDefinition( "series.helpdesk.workflow-started", new HashMap<>( Map.of( "workflowFilter", "7" ) ) ) );
        ResultActionDefinition action = setStatusText( "Workflow on {Ticket ID}" );
        task.addResultAction( action );

        // The expected row is read through statusText(action), which looks up the resource this
        // action was built for; {Ticket ID} must resolve to the workflow's ticket.
        Tasks.await( task, owner.getID(), () -> WorkflowListener.sendWorkflowStarted( ticket, 7 ), statusText( action ), List.of( "Workflow on " + ticket ) );
    }
}
