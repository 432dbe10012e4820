/*
 * Drives the forms feature through the test server's web API as an administrator, and partly
 * through the forms classes directly. design() creates a public folder and saves a form with a
 * subject field and a mandatory article field. Tests build on it for export and import, imported
 * copies, applying the form to create tickets, changing it through the REST API, and a migration
 * step. Others use the create-ticket form labelled Ticketerstellung and run task planner tasks
 * through the Tasks helper. Those wait until the task's result action writes a status text on a
 * resource. Ticket results are checked with SQL on the server's tables.
 */
package com.inet.helpdesk.plugins.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.helpdesk.Tasks;
import com.inet.helpdesk.TestServer;
import com.inet.helpdesk.WebClient;
import com.inet.helpdesk.core.ticketfieldsettings.TicketFieldSettingsManager;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.plugins.forms.server.api.FormsManager;
import com.inet.helpdesk.plugins.forms.server.setup.MigrateFormsTicketFieldsToNotBeIncludedInInquiryTextStep;
import com.inet.helpdesk.plugins.forms.server.webapi.FormArchiveService;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserAccountType;

/**
 * Forms as an administrator designs them on the forms page (a public folder, a form with a mandatory field, export
 * and import), as a user fills them in (a ticket with the form's values, also on the create-ticket page of the ticket
 * list), through the REST API, and with the task planner, whose trigger hears a submitted form and whose job gives
 * the address of a form.
 */
public class FormsTest {

    /**
     * Administrator account named former; the web client logs in as it, and direct manager calls
     * run in its scope.
     */
    private static UserAccount owner;

    /**
     * Client logged in as owner; every API call of the tests goes through it.
     */
    private static WebClient   web;

    @BeforeAll
    public static void start() throws Exception {
        TestServer.start();
        owner = TestServer.account( "former", UserAccountType.Administrator );
        web = new WebClient( owner );
    }

    /** @return the first group of the pattern in the text */
    private static String find( String regex, String text ) {
        // Fails the test, showing the whole text, when the pattern is absent, so callers can rely
        // on getting group 1.
        Matcher matcher = Pattern.compile( regex ).matcher( text );
        assertTrue( matcher.find(), text );
        return matcher.group( 1 );
    }

    /** Saves a form with a subject and a mandatory field "article" into a new public folder; returns the folder and the form. */
    private static String[] design( String name ) throws Exception {
        // The folder is named after the form plus s, e.g. Orders for Order; the first id in the
        // answer is taken as the folder's id.
        String folder = find( "\"id\":\"(\\w+)\"", web.call( "/api", "ticketforms.createfolder", "{\"folder\":{\"name\":\"" + name + "s\",\"sharings\":{\"preselection\":\"public\"}}}" ) );
        // Template with four placeholders: key, label, field type and mandatory; %<s reuses the
        // mandatory flag for includeInInquiry and includeLabelInInquiry, so the mandatory field
        // also goes into the inquiry text and the optional one does not.
        String field = "{\"key\":\"%s\",\"label\":\"%s\",\"fieldType\":\"%s\",\"fieldDataType\":\"textinput\",\"mandatory\":%s,\"visibility\":\"Normal\",\"labelVisibility\":\"SHOW\","
                        + "\"includeInInquiry\":%<s,\"includeLabelInInquiry\":%<s,\"properties\":{},\"values\":{}}";
        // Subject is a ticket field and optional; article is a standard field and mandatory, which
        // is why an empty article is refused in the apply test.
        String form = web.call( "/api", "ticketforms.saveform", "{\"folderId\":\"" + folder + "\",\"form\":{\"name\":\"" + name + "\",\"submitType\":1,\"activated\":true,"
                        + "\"sections\":[{\"label\":\"Order\",\"submitAction\":1,\"condition_alwaysVisible\":true,\"conditions\":[],\"fields\":["
                        + String.format( field, "subject", "Subject", "Ticket", false ) + "," + String.format( field, "article", "Article", "Standard", true ) + "]}]}}" );
        // Index 0 is the folder id and index 1 the form id.
        return new String[] { folder, find( "\"formId\":\"(\\w+)\"", form ) };
    }

    @Test
    public void aFormIsExportedAndImportedIntoItsFolderAgain() throws Exception {
        String[] designed = design( "Order" );
        // The export is downloaded as bytes and uploaded again under the file name Order.form into
        // the same folder.
        byte[] exported = web.download( "/api?method=ticketforms.exportform&formid=" + designed[1] );

        HttpResponse<String> imported = web.upload( "/api?method=ticketforms.importform", "{\"folderId\":\"" + designed[0]
                        + "\",\"attachments\":[{\"name\":\"Order.form\"}],\"forceOverwrite\":false,\"validateFirst\":false}", Map.of( "Order.form", exported ) );
        // The import must report an empty error list and exactly one imported form.
        assertTrue( imported.body().contains( "\"errorMessages\":[]" ) && imported.body().contains( "\"importedCount\":1" ), imported.body() );

        String list = web.call( "/api", "ticketforms.getformslist", "{\"formFolderId\":\"" + designed[0] + "\"}" );
        // The negative lookahead skips the original form's id, so the match is the imported form
        // named Order in the same folder.
        String copy = find( "\"id\":\"((?!" + designed[1] + ")\\w+)\",\"name\":\"Order", list );
        // the label of a custom ticket field, changed in its field settings as the configuration saves them
        TicketFieldSettingsManager fields = TicketFieldSettingsManager.getInstance();
        // Reads custom7's current settings as a map, changes only the label entry and writes the
        // whole map back.
        Map<String, String> custom7 = fields.getSetting( "custom7" ).toMap( fields );
        custom7.put( "fieldsettingsLabel", "{\"default\":\"Contract\"}" );
        fields.updateSetting( "custom7", custom7 );
        // The details are loaded after the label change, so custom7 must show the new label while
        // custom1 keeps its default one.
        String details = web.call( "/api", "ticketforms.loadformdetails", "{\"formId\":\"" + copy + "\"}" );
        assertTrue( details.contains( "\"key\":\"article\",\"label\":\"Article\",\"fieldType\":\"Standard\",\"fieldDataType\":\"textinput\"" ), details );
        assertTrue( details.contains( "\"key\":\"custom1\",\"fieldDataType\":\"textinput\",\"label\":\"Custom Field 1\"" )
                        && details.contains( "\"key\":\"custom7\",\"fieldDataType\":\"textinput\",\"label\":\"Contract\"" ), details );
    }

    @Test
    public void aFormImportedTwiceAsCopyIntoAnotherFolderGivesTwoCopies() throws Exception {
        // The form comes from one design and the target folder from another, so the import goes
        // into a folder the form is not in.
        GUID form = GUID.valueOf( design( "Invoice" )[1] );
        GUID folder = GUID.valueOf( design( "Bill" )[0] );
        try( UserAccountScope scope = UserAccountScope.create( owner.getID() ) ) {
            FormsManager forms = FormsManager.getInstance();
            FormArchiveService archives = new FormArchiveService( forms );
            ByteArrayOutputStream archive = new ByteArrayOutputStream();
            // The archive is written once, and both imports below read the same bytes.
            archives.writeForm( archive, forms.getForm( form ) );
            // the second import finds the form by its ID in its own folder and its first copy by the name
            for( int i = 0; i < 2; i++ ) {
                archives.importArchives( List.of( archive.toByteArray() ), folder, FormArchiveService.ConflictPolicy.COPY, false );
            }
            // Three forms: the one design put into the Bill folder plus the two imported copies.
            assertEquals( 3, forms.listFormsInFolder( folder ).size() );
        }
    }

    @Test
    public void aFilledInFormMakesATicketUntilTheRestApiDeactivatesIt() throws Exception {
        String form = design( "Supplies" )[1];
        // applyform answers the new ticket's ID, which the SQL below uses.
        String ticket = web.call( "/forms", "ticketforms.applyform", "{\"formId\":\"" + form + "\",\"formData\":{\"subject\":\"Toner\",\"article\":\"Toner black\"}}" );
        // CONCAT_WS joins the subject with the 1 or 0 of the LIKE test, so Toner 1 means the
        // subject is Toner and the inquiry text holds the article's label and value.
        assertEquals( List.of( "Toner 1" ), TestServer.list( "SELECT CONCAT_WS(' ', DerBetreff, Auftrag LIKE '%Article:%Toner black%') FROM tblAuftraege WHERE AufID=" + ticket ) );
        HttpResponse<String> empty = web.send( "POST", "/forms?method=ticketforms.applyform", "{\"formId\":\"" + form + "\",\"formData\":{\"subject\":\"Ink\",\"article\":\"\"}}" );
        // An empty mandatory article is refused with 400.
        assertEquals( 400, empty.statusCode(), empty.body() );

        String listed = web.send( "GET", "/api/helpdesk/forms?query=supplies", null ).body();
        // The query supplies must find exactly this one form, named Supplies.
        assertTrue( listed.contains( "\"id\":\"" + form + "\",\"name\":\"Supplies\"" ) && listed.contains( "\"totalCount\":1" ), listed );
        // Renames and deactivates the form in one PATCH.
        HttpResponse<String> patched = web.send( "PATCH", "/api/helpdesk/forms/" + form, "{\"title\":\"Order supplies\",\"activated\":false}" );
        assertEquals( 200, patched.statusCode(), patched.body() );
        assertTrue( web.send( "GET", "/api/helpdesk/forms/" + form, null ).body().contains( "\"title\":\"Order supplies\"" ) );
        // The deactivated form is refused, even with the article filled in.
        assertEquals( 400, web.send( "POST", "/forms?method=ticketforms.applyform", "{\"formId\":\"" + form + "\",\"formData\":{\"article\":\"Paper\"}}" ).statusCode() );
        // Neither refused submission, Ink nor Paper, made a ticket.
        assertEquals( List.of( "0" ), TestServer.list( "SELECT COUNT(*) FROM tblAuftraege WHERE DerBetreff='Ink' OR Auftrag LIKE '%Paper%'" ) );
    }

    @Test
    public void theMigrationKeepsTheValuesOfATicketFieldThatItTakesOutOfTheInquiryText() throws Exception {
        String folder = design( "Request" )[0];
        // Saves a second form whose subject field goes into the inquiry text and has a German
        // label value, the state the migration changes.
        String form = find( "\"formId\":\"(\\w+)\"", web.call( "/api", "ticketforms.saveform", "{\"folderId\":\"" + folder + "\",\"form\":{\"name\":\"Enquiry\",\"submitType\":1,"
                        + "\"activated\":true,\"sections\":[{\"label\":\"Request\",\"submitAction\":1,\"condition_alwaysVisible\":true,\"conditions\":[],\"fields\":[{\"key\":\"subject\","
                        + "\"label\":\"Subject\",\"fieldType\":\"Ticket\",\"fieldDataType\":\"textinput\",\"mandatory\":false,\"visibility\":\"Normal\",\"labelVisibility\":\"SHOW\","
                        + "\"includeInInquiry\":true,\"includeLabelInInquiry\":true,\"properties\":{},\"values\":{\"label_de\":\"Betreff\"}}]}]}}" ) );
        // Runs the migration step directly, with an empty step config and an empty map.
        new MigrateFormsTicketFieldsToNotBeIncludedInInquiryTextStep().execute( new EmptyStepConfig(), new HashMap<>() );
        String details = web.call( "/api", "ticketforms.loadformdetails", "{\"formId\":\"" + form + "\"}" );
        // includeInInquiry is turned off, while the values map with the label stays as it was.
        assertTrue( details.contains( "\"includeInInquiry\":false" ) && details.contains( "\"values\":{\"label_de\":\"Betreff\"}" ), details );
    }

    /** @return the id of the form with the label, as the create-ticket page lists it */
    private static String creationForm( String label ) throws Exception {
        // Lists the forms the create-ticket page offers; requiring folder false means the pattern
        // only matches a form entry, not a folder.
        String forms = web.call( "/api", "ticketforms.loadavailableticketcreationforms", "{}" );
        Matcher id = Pattern.compile( "\"id\":\"([^\"]+)\",\"folder\":false,\"label\":\"" + label + "\"" ).matcher( forms );
        assertTrue( id.find(), forms );
        return id.group( 1 );
    }

    /** @return the status text of a new resource once the task ran, at most after twenty seconds */
    private static String statusTextAfter( TaskDefinition task, GUID resource, Runnable cause ) throws Exception {
        // Runs the task as owner through Tasks.with; inside, the cause runs first, then the
        // resource's status text is polled until it is non-null and non-empty.
        return Tasks.with( task, owner.getID(), id -> {
            cause.run();
            return Tasks.poll( () -> UserGroupManager.getInstance().getGroup( resource ).getValue( HDUsersAndGroups.RES_FIELD_STATUS_TEXT ), text -> text != null && !text.isEmpty() );
        } );
    }

    @Test
    public void aFormFilledInOnTheCreateTicketPageCreatesTheTicket() throws Exception {
        // The form labelled Ticketerstellung is taken from the create-ticket page's list.
        String form = creationForm( "Ticketerstellung" );
        String loaded = web.call( "/ticketlist/", "ticketforms.loadformexecutiondata", "{\"formId\":\"" + form + "\",\"isInTicketList\":true,\"clientId\":\"c1\"}" );
        // The execution data must hold the field beschreibung, which the submission below fills
        // in.
        assertTrue( loaded.contains( "\"key\":\"beschreibung\"" ), loaded );

        String ticket = web.call( "/ticketlist/", "ticketforms.applyform", "{\"formId\":\"" + form
                        + "\",\"submittingSectionIndex\":0,\"formData\":{\"beschreibung\":\"The beamer stays dark\"},\"fromTicketList\":true}" );
        // The text entered in beschreibung must end up in the ticket's inquiry text.
        assertEquals( List.of( "1" ), TestServer.list( "SELECT COUNT(*) FROM tblAuftraege WHERE AufID=" + ticket + " AND Auftrag LIKE '%The beamer stays dark%'" ) );
    }

    @Test
    public void aSubmittedFormFiresTheFormTriggerWithItsValues() throws Exception {
        String loaded = web.call( "/ticketlist/", "ticketforms.loadformexecutiondata", "{\"formId\":\"" + creationForm( "Ticketerstellung" ) + "\"}" );
        // Copies the loaded form's JSON from after the form key up to formExecutionId; the id is
        // set to null so saving creates a new form, the name becomes Feedback, and submitType and
        // submitAction change from 1 to 3.
        String copy = loaded.substring( "{\"form\":".length(), loaded.indexOf( ",\"formExecutionId\"" ) ).replaceFirst( "\"formId\":\"[^\"]+\"", "\"formId\":null" )
                        .replace( "\"name\":\"Ticketerstellung\"", "\"name\":\"Feedback\"" ).replace( "\"submitType\":1", "\"submitType\":3" ).replace( "\"submitAction\":1", "\"submitAction\":3" );
        // Pulls rootFolderId out of the forms list answer; (?s) lets .* run across line breaks.
        String folder = web.call( "/api", "ticketforms.getformslist", "{}" ).replaceFirst( "(?s).*\"rootFolderId\":\"([^\"]+)\".*", "$1" );
        String saved = web.call( "/api", "ticketforms.saveform", "{\"form\":" + copy + ",\"folderId\":\"" + folder + "\"}" );
        // The new form's id, taken from the save answer in the same way.
        String feedback = saved.replaceFirst( "(?s).*\"formId\":\"([^\"]+)\".*", "$1" );

        // Resource whose status text the task's result action sets.
        GUID resource = Tasks.resource( "Forms team" );
        TaskDefinition task = new TaskDefinition( "feedback" );
        TriggerDefinition trigger = new TriggerDefinition( "trigger.helpdesk.formsubmitted" );
        // With when.specific the trigger fires only for the form named in formId.
        trigger.setProperty( "whenToTrigger", "when.specific" );
        trigger.setProperty( "formId", feedback );
        task.addTrigger( trigger );
        // The placeholder is filled with the submitted value of beschreibung.
        task.addResultAction( Tasks.setStatusText( resource, "Feedback: {form.field.beschreibung}" ) );

        assertEquals( "Feedback: Very helpful", statusTextAfter( task, resource, () -> {
            try {
                // Applying this form answers -1 rather than a ticket ID.
                assertEquals( "-1", web.call( "/ticketlist/", "ticketforms.applyform", "{\"formId\":\"" + feedback
                                + "\",\"submittingSectionIndex\":0,\"formData\":{\"beschreibung\":\"Very helpful\"},\"fromTicketList\":true}" ) );
            } catch( Exception e ) {
                // A Runnable cannot throw checked exceptions, so they are wrapped.
                throw new IllegalStateException( e );
            }
        } ) );
    }

    @Test
    public void theFormUrlJobGivesTheAddressOfTheForm() throws Exception {
        String form = creationForm( "Ticketerstellung" );
        GUID resource = Tasks.resource( "Forms team" );
        TaskDefinition task = new TaskDefinition( "form url" );
        // The task runs for each new ticket; the job gets the ticket ID placeholder and the form
        // id.
        task.addTrigger( Tasks.onNewTicket() );
        Map<String, String> job = new HashMap<>();
        job.put( "Ticket ID", "{Ticket ID}" );
        job.put( "formId", form );
        task.addJob( new JobDefinition( "taskplanner.helpdesk.generateformurl", job ) );
        // [form.url] is filled from the job's result.
        task.addResultAction( Tasks.setStatusText( resource, "Please fill in [form.url]" ) );

        String text = statusTextAfter( task, resource, () -> {
            // The ticket is created in a privileged scope, outside any user's permissions.
            try( UserAccountScope scope = UserAccountScope.createPrivileged() ) {
                MutableTicketData data = new MutableTicketData();
                data.put( Tickets.FIELD_SUBJECT, "Form wanted" );
                TicketManager.getManipulator().createTicket( ReaStepTextVO.of( "Send me the form", false ), data, null, null );
            }
        } );
        // The status text must keep its prefix and end with /forms/ and the form's id.
        assertTrue( text != null && text.startsWith( "Please fill in " ) && text.endsWith( "/forms/" + form ), text );
    }
}
