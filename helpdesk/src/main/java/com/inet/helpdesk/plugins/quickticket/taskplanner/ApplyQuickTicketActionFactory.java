/*
 * Describes the task-planner action that applies a quick-ticket and builds
 * `ApplyQuickTicketAction` instances from saved definitions. `getInformation` builds the
 * configuration form: a ticket-ID text field with placeholders and a select of the quick-tickets
 * from the shared generator. With configuration permission it also adds one edit link per
 * quick-ticket, each visible only while that quick-ticket is selected. When there are no
 * quick-tickets, a label is shown instead. `createInstanceFrom` reads back the same "TICKET_ID"
 * and "quickticketid" properties, and `getSummary` turns the stored GUID back into a display name.
 * `isAvailable` depends on the current user's permission to execute the apply-quick-ticket action.
 */
package com.inet.helpdesk.plugins.quickticket.taskplanner;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.plugins.quickticket.QuickTicketServerPlugin;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketManager;
import com.inet.helpdesk.plugins.taskplanner.server.HDPlaceholderUtils;
import com.inet.helpdesk.plugins.taskplanner.server.HDPlaceholders;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.action.ResultActionInfo;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.FieldCondition;
import com.inet.taskplanner.server.api.field.LabelField;
import com.inet.taskplanner.server.api.field.LinkField;
import com.inet.taskplanner.server.api.field.SelectField;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Result action factory for {@linkplain ApplyQuickTicketAction apply quick-ticket action}.
 */
public class ApplyQuickTicketActionFactory extends ResultActionFactory<ApplyQuickTicketAction> {

    /**
     * Shared by `getInformation` and `getSummary`, so the select keys and the summary lookup come
     * from the same list of entries.
     */
    private static final QuickTicketSelectFieldGenerator            QT_GEN = new QuickTicketSelectFieldGenerator();
    /**
     * The internal name of the {@link ResultActionFactory} extension point.
     */
    public static final String                              EXTENSION_NAME   = "result.applyquickticket";

    /**
     * Constructor of the {@link ResultActionFactory} extension point.
     */
    public ApplyQuickTicketActionFactory() {
        // The extension name also becomes the action's identifier in the `ResultActionInfo` built
        // in `getInformation`.
        super( EXTENSION_NAME );
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public List<ResultFlavor> getSupportedFlavors( ResultActionDefinition definition ) {
        // Only the NONE flavor is declared for every definition, regardless of its properties.
        return Arrays.asList( ResultFlavor.NONE );
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public ResultActionInfo getInformation(@Nullable GUID taskID) {
        String name = QuickTicketServerPlugin.MSG.getMsg( "ApplyQuickTicketCategory" );
        String description = QuickTicketServerPlugin.MSG.getMsg( "ApplyQuickTicketCategoryDesc" );
        URL iconURL = getClass().getResource( "/com/inet/helpdesk/plugins/quickticket/taskplanner/images/quickticket_32.png" );
        String helpKey = "taskplanner.action.apply-quickticket";
        List<Field> fields = new ArrayList<>();

        {
            // The field key `TICKET_ID` is the property later read by `getSummary` and
            // `createInstanceFrom`, so the two must stay equal.
            TextField textField = new TextField( ApplyQuickTicketAction.TICKET_ID, QuickTicketServerPlugin.MSG.getMsg( "TicketIDLabel" ) );
            // Which placeholders the text field offers depends on `taskID`, which may be null for
            // a task not yet saved.
            HDPlaceholders.setPlaceholderDynamicallyForTextFieldInAction( taskID, textField );
            fields.add( textField );
        }

        QuickTicketManager qtManager = getQuickTicketManagerInstance();

        // show 'quickticketid', when any available
        ArrayList<LocalizedKey> quickTicketsData = QT_GEN.generateQTIDs( qtManager );
        // With at least one entry, the select is created with the first quick-ticket preselected;
        // otherwise only the explanatory label is added.
        if( quickTicketsData.size() > 0 ) {
            //@formatter:off
            SelectField s = new SelectField( 
                "quickticketid", 
                QuickTicketServerPlugin.MSG.getMsg( "CreateFromQuickTicket.QuickTicket" ), 
                quickTicketsData );
            //@formatter:on

            s.setValue( quickTicketsData.get( 0 ).getKey() );
            fields.add( s );

            // add edit quick-ticket links when allowed
            if( SystemPermissionChecker.checkAccess( HdPermissions.TEMPLATE_DEFINITION, Permission.CONFIGURATION ) ) {
                // One link per quick-ticket is added only when the user holds configuration
                // permission on template definitions; without it the form has no edit links.
                for( LocalizedKey qt : quickTicketsData ) {
                    // Builds a path such as
                    // "configmanager/page/configuration.quicktickets/editquickticket/<key>" from
                    // the quick-ticket key.
                    String targetURL = "configmanager/page/configuration.quicktickets/editquickticket/" + qt.getKey();

                    // With a known root URL the link becomes absolute; otherwise "../" makes it
                    // relative to the task-planner page.
                    String rootURL = SessionStore.getRootURL();
                    if( rootURL != null ) {
                        targetURL = rootURL + targetURL;
                    } else {
                        targetURL = "../" + targetURL;
                    }
                    // Prefixing the field name with "link." keeps it unique per quick-ticket and
                    // distinct from the "quickticketid" select.
                    LinkField l = new LinkField( "link." + qt.getKey(), "", targetURL, QuickTicketServerPlugin.MSG.getMsg( "EditQuickticket", qt.getDisplayName() ) );
                    List<FieldCondition> conditions = new ArrayList<>();
                    // The link is visible only while the select's value equals this key, so at
                    // most one edit link shows at a time.
                    conditions.add( FieldCondition.visible( s, FieldCondition.OP.equals, qt.getKey() ) );
                    l.setConditions( conditions );
                    fields.add( l );
                }
            }

        } else {
            LabelField label = new LabelField( "CreateFromQuickTicket.NoQuickTickets", QuickTicketServerPlugin.MSG.getMsg( "CreateFromQuickTicketLabel" ), //
                QuickTicketServerPlugin.MSG.getMsg( "CreateFromQuickTicket.NoQuickTickets.text" ) );
            fields.add( label );
        }

        return new ResultActionInfo( getExtensionName(), name, description, iconURL, helpKey, fields );
    }


    /**
     * Gets instance of {@linkplain QuickTicketManager quick-ticket manager} (the query for {@link ServerPluginManager} is done only on demand).
     * 
     * @return
     */
    protected QuickTicketManager getQuickTicketManagerInstance() {
        return ServerPluginManager.getInstance().getSingleInstance( QuickTicketManager.class );
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void validate(@Nonnull ResultActionDefinition definition, @Nullable GUID taskID) throws ValidationException {
        // nothing to validate
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public SummaryInfo getSummary( @Nonnull ResultActionDefinition definition ) {
        List<SummaryEntry> summary = new ArrayList<>();
        // The stored text may still hold placeholders; it is shown as saved, without expansion.
        String ticketId = definition.getProperty( ApplyQuickTicketAction.TICKET_ID );
        // Shows "???" when no entry of the current user matches the stored quick-ticket ID, for
        // example after the quick ticket was removed.
        String qtName = QT_GEN.generateQTIDs( getQuickTicketManagerInstance() ).stream().filter( l -> l.getKey().equals( definition.getProperty( "quickticketid" ) ) ).map( l -> l.getDisplayName() ).findFirst().orElse( "???" );

        // The name falls back to "???" when the stored GUID matches no generated entry.
        summary.add( new SummaryEntry( QuickTicketServerPlugin.MSG.getMsg( "ApplyQuickTicketTo",  qtName), QuickTicketServerPlugin.MSG.getMsg( "ApplyQuickTicketTo.ticketWithID", ticketId ) ) );
        return new SummaryInfo( summary );
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected ApplyQuickTicketAction createInstanceFrom( ResultActionDefinition definition, GUID taskID ) {
        String ticketId = definition.getProperty( ApplyQuickTicketAction.TICKET_ID );
        // A ticket-ID property that contains the text "Ticket ID" is rejected with a localized
        // error before any action is built.
        if( ticketId != null && ticketId.contains( "Ticket ID" ) ) {
            throw new IllegalArgumentException( QuickTicketServerPlugin.MSG.getMsg( "ErrorNoTicketIDPlaceholder" ) );
        }
        GUID quickticketid = GUID.valueOf( definition.getProperty( "quickticketid" ) );

        // The ticket-ID text is expanded into a list of IDs by `HDPlaceholderUtils`; the resulting
        // action receives that list together with the quick-ticket GUID and the task ID.
        return new ApplyQuickTicketAction( HDPlaceholderUtils.getTicketIds( ticketId ), quickticketid, taskID );
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAvailable() {
        // -33: action for applying a quick-ticket
        return TicketManager.getTicketActionChecker().checkCurrentUserHasPermissionToExecuteAction( Actions.AKTION_QUICK_TICKET_ANWENDEN );
    }
}
