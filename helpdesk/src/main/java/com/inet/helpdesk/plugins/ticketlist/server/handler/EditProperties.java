/*
 * Builds the description of the editable fields for either existing tickets or a new ticket. For
 * given ticket ids, it loads each ticket and checks supporter write permission, then takes a write
 * lock for the requesting client on each ticket. It then walks every registered field definition
 * to collect edit hints, current values and field descriptions; with several tickets, a value is
 * preset only when all tickets share the same display value. With no ticket ids, it also adds the
 * HTML editor, the default font, autotexts with their attachments, an attachments field and, for
 * supporters, additional close actions.
 */
package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.helpdesk.config.autotext.handler.AutoTextAttachmentHelper;
import com.inet.helpdesk.core.TicketTextFunctions;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.TicketAccessInfo;
import com.inet.helpdesk.core.data.TicketAccessInformationsProvider;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketReader;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextManager;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.api.TicketFieldRendererId;
import com.inet.helpdesk.plugins.ticketlist.api.TicketFunctions;
import com.inet.helpdesk.plugins.ticketlist.api.data.AutoTextDescription;
import com.inet.helpdesk.plugins.ticketlist.api.data.SavedAttachmentData;
import com.inet.helpdesk.plugins.ticketlist.api.editing.AdditionalCloseActions;
import com.inet.helpdesk.plugins.ticketlist.api.editing.ApplyActionRendererProvider;
import com.inet.helpdesk.plugins.ticketlist.api.editing.FieldEditDescription;
import com.inet.helpdesk.plugins.ticketlist.server.data.EditPropertiesRequest;
import com.inet.helpdesk.plugins.ticketlist.server.data.EditPropertiesResponse;
import com.inet.helpdesk.plugins.ticketlist.server.event.TicketPageUpdateStart;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.helpdesk.shared.model.Status;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.awt.Font;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Handler for loading the possible changeable fields. If ticketIds are given it starts a write access lock for the
 * tickets with {@link TicketAccessInformationsProvider}.
 *
 */
public class EditProperties extends AbstractTicketListHandler<EditPropertiesRequest, EditPropertiesResponse>
{

    /**
     * Method name under which the client calls this handler.
     */
    @Override
    public String getMethodName()
    {
        return "ticketlist.editproperties";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected EditPropertiesResponse handleRequest( HttpServletRequest request, HttpServletResponse response,
                                                    EditPropertiesRequest input, UserAccount currentUser )
                    throws ClientMessageException, ServerDataException
    {
        GUID ownerId = input.getOwnerId();
        TicketAccessInformationsProvider ticketAccessInformationsProvider = ServerPluginManager.getInstance()
                        .getSingleInstance( TicketAccessInformationsProvider.class );

        List<Integer> ticketIds = input.getTicketIds();

        boolean isInTicketDetailsPage = false;
        // The ticket details flag is only determined for exactly one ticket id. It is true when
        // the requesting client id is among the ticket's read sessions or holds its write session.
        if( ticketIds != null && ticketIds.size() == 1 )
        {
            TicketAccessInfo ticketAccessInfo = ticketAccessInformationsProvider
                            .getTicketAccessInfo( input.getTicketIds().get( 0 ) );
            if( ticketAccessInfo != null )
            {
                boolean present = ticketAccessInfo.getReadSessions().stream()
                        .filter( s -> input.getClientID().equals( s.getClientID() ) ).findAny().isPresent();
                if( !present )
                {
                    TicketAccessInfo.TicketAccessor writeSession = ticketAccessInfo.getWriteSession();
                    present = writeSession != null && input.getClientID().equals( writeSession.getClientID() );
                }
                isInTicketDetailsPage = present;
            }
        }

        List<TicketVO> tickets = null;
        // Ids without a ticket are skipped silently, so tickets stays null when no ids are given
        // or none of them resolve.
        if( ticketIds != null )
        {
            // load tickets
            TicketReader reader = TicketManager.getReader();
            for( Integer ticketId : ticketIds )
            {
                TicketVO ticket = reader.getTicket( ticketId );
                if( ticket != null )
                {
                    // check write permission
                    if( tickets == null )
                    {
                        tickets = new ArrayList<>();
                    }
                    tickets.add( ticket );
                    TicketPermissionContext ticketPermissionInfo = TicketManager.getTicketPermissionChecker()
                                    .getTicketPermissionInfo( ticketId );
                    boolean canManageTicket = ticketPermissionInfo.hasSupporterWriteAccessToTicket();
                    // For a closed status, supporter write access alone is not enough: the ticket
                    // counts as manageable only when the CONTENT_CHANGEABLE setting equals 2.
                    if( canManageTicket && Status.isClosedStatus( ticket.getStatusID() ) )
                    {
                        canManageTicket = TicketPageUpdateStart.CONTENT_CHANGEABLE.get() == 2;
                    }
                    // The first ticket that fails aborts the whole request. Because this loop
                    // finishes before the locking loop, no lock has been taken yet at this point.
                    if( !canManageTicket )
                    {
                        throw new ClientMessageException( TicketListServerPlugin.SERVER_MSG
                                        .getMsg( "ticketlist.writepermission.failed", ticketId ) );
                    }
                }
            }
            // lock tickets
            boolean writeLock = true;
            // Locking runs as a second pass, so locks are only requested once every ticket has
            // passed the permission check. A ticket that no longer exists is not locked and keeps
            // the previous true result.
            for( Integer ticketId : ticketIds )
            {
                TicketVO ticket = reader.getTicket( ticketId );
                if( ticket != null )
                {
                    writeLock = ticketAccessInformationsProvider.accessTicketWrite( input.getClientID(), ticketId );
                }
                if( !writeLock )
                {
                    // Releases every ticket held by this client id, so locks taken earlier in this
                    // loop are not left behind when a later ticket cannot be locked.
                    ticketAccessInformationsProvider.leaveAllTickets( input.getClientID() );
                    throw new ClientMessageException(
                                    TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.lock.failed", String.valueOf(
                                                    ticketId ) ) );
                }
            }
        }

        ArrayList<FieldEditDescription> fields = new ArrayList<>();
        List<TicketFieldDefinition> fieldDefs = DynamicExtensionManager.getInstance().get( TicketFieldDefinition.class );
        HashMap<String, String> values = new HashMap<>();
        HashMap<String, String> editHints = new HashMap<>();
        for( TicketFieldDefinition definition : fieldDefs )
        {
            FieldEditDefinition editDefinition = definition.getEditDefinition();
            if( editDefinition == null )
            {
                continue;
            }
            // The edit hint is recorded before the availability check, so a field that is then
            // skipped can still contribute a hint.
            String editHint = editDefinition.getEditHint( tickets );
            if( !StringFunctions.isEmpty( editHint ) )
            {
                editHints.put( editDefinition.getFieldKey(), editHint );
            }
            // An unavailable field gets neither a value nor a description.
            if( !editDefinition.isAvailable( tickets ) )
            {
                continue;
            }
            if( ticketIds == null )
            {
                // No ticket ids means a new ticket, so the value is filled without a ticket.
                editDefinition.updateCurrentValue( null, ownerId, values );
            }
            else if( ticketIds.size() == 1 )
            {
                // A single id whose ticket was not found also yields null here.
                editDefinition.updateCurrentValue( tickets == null ? null : tickets.get( 0 ), ownerId, values );
            }
            else if( ticketIds.size() > 1 )
            {
                // Compares display values in order and stops at the first difference. For example,
                // values "A","A","B" set multiValues at i=2, so no ticket is passed and no shared
                // value is preset. Values "A","A","A" use the first ticket as the representative.
                // An empty id list matches none of these branches and adds no value.
                boolean multiValues = false;
                String oldDisplayValue = null;
                for( int i = 0; tickets != null && i < tickets.size(); i++ )
                {
                    String displayValue = definition.getDisplayValue( tickets.get( i ) );
                    if( i > 0 && !Objects.equals( oldDisplayValue, displayValue ) )
                    {
                        multiValues = true;
                        break;
                    }
                    oldDisplayValue = displayValue;
                }
                if( multiValues )
                {
                    editDefinition.updateCurrentValue( null, ownerId, values );
                }
                else
                {
                    editDefinition.updateCurrentValue( tickets == null ? null : tickets.get( 0 ), ownerId, values );
                }
            }
            // A description is added for every available field, whichever branch filled its value.
            FieldEditDescription description = new FieldEditDescription( editDefinition.getFieldKey(),
                                                                         editDefinition.getDisplayType(),
                                                                         editDefinition.getDisplayName(),
                                                                         definition.getDescription(),
                                                                         definition.getProperties() );
            fields.add( description );
        }

        List<AutoTextDescription> autoTexts = null;
        List<AdditionalCloseActions> additionalCloseActions = null;
        List<SavedAttachmentData> initialAttachments = null;
        HashMap<Integer, List<SavedAttachmentData>> autoTextAttachments = new HashMap<>();

        // Everything below applies only to a new ticket; for existing tickets these parts of the
        // response stay null or empty.
        boolean isNew = ticketIds == null;
        if( isNew )
        {
            // Add renderer for the htmleditor field
            fields.add( new FieldEditDescription( TicketFieldRendererId.htmleditor.name(), "htmltext", null, null,
                                                  Collections.emptyMap() ) );

            // The HTML flag is the negation of the plain-text default setting.
            values.put( TicketFieldRendererId.htmlcontent.name(),
                        String.valueOf( !ApplyActionRendererProvider.DEFAULT_TICKET_PLAINTEXT_REASTEP.get() ) );
            values.put( TicketFieldRendererId.htmleditor.name(), "" );
            Font defaultFont = TicketTextFunctions.getDefaultFont();
            if( defaultFont != null )
            {
                values.put( TicketFieldRendererId.fontname.name(), defaultFont.getFamily() );
                // The size gets a unit suffix, for example 12 becomes "12pt".
                values.put( TicketFieldRendererId.fontsize.name(), ( defaultFont.getSize() + "pt" ) );
            }

            final boolean supporter = HDUsersAndGroups.isSupporter( currentUser );
            AutoTextManager autoTextManager = ServerPluginManager.getInstance().getSingleInstance(
                            AutoTextManager.class );
            List<AutoTextVO> autoTextVOs = autoTextManager.getAutoTexts( null, null, 4 );
            if( autoTextVOs != null )
            {
                // Check if the attachments plugin exist
                if( ServerPluginManager.getInstance().isPluginLoaded( "attachments" ) )
                {
                    // If so load the attachments of the autotext with this handler
                    autoTextVOs.forEach( at -> {
                        List<SavedAttachmentData> attachments = AutoTextAttachmentHelper.getAutoTextAttachments( at.getId() );

                        autoTextAttachments.put( at.getId(), attachments );
                    } );
                }

                // Non-supporters only consider autotexts flagged for ticket creation. The user's
                // own ones are preferred, and all creation autotexts are used when the user has
                // none.
                if( !supporter )
                {
                    List<AutoTextVO> autoTextsForTicketCreation = new ArrayList<>();
                    autoTextVOs.forEach( at -> {
                        if( at.isTicketCreation() )
                        {
                            autoTextsForTicketCreation.add( at );
                        }
                    } );

                    int userID = HDUsersAndGroups.getUserID( UserManager.getInstance().getCurrentUserAccountID() );
                    List<AutoTextVO> ownAutoTextForTicketCreation = autoTextsForTicketCreation.stream()
                            .filter( at -> at.getUserId() != null && at.getUserId() == userID ).collect( Collectors.toList() );
                    if( ownAutoTextForTicketCreation.isEmpty() )
                    {
                        ownAutoTextForTicketCreation = autoTextsForTicketCreation;
                    }

                    // Exactly one candidate is put straight into the editor, and autoTexts stays
                    // null. With zero or several candidates, the complete autotext list is offered
                    // instead.
                    if( ownAutoTextForTicketCreation.size() == 1 )
                    {
                        AutoTextVO initialTextForTicketCreation = ownAutoTextForTicketCreation.get( 0 );
                        values.put( TicketFieldRendererId.htmleditor.name(), // InitalText muss vom Server gesetzt werden
                                TicketFunctions.getAutoTextHtml( initialTextForTicketCreation.getContentText() ) );
                        values.put( TicketFieldRendererId.htmlcontent.name(),
                                String.valueOf( true ) ); // Das HTML muss vom Client geparst werden
                        if( ServerPluginManager.getInstance().isPluginLoaded( "attachments" ) )
                        {
                            // This stays null when no attachments were stored for that autotext
                            // id.
                            initialAttachments = autoTextAttachments.get( initialTextForTicketCreation.getId() );
                        }
                    }
                    else
                    {
                        autoTexts = TicketFunctions.convertAutoTexts( autoTextVOs );
                    }
                }
                else
                {
                    autoTexts = TicketFunctions.convertAutoTexts( autoTextVOs );
                }
            }

            if( ServerPluginManager.getInstance().isPluginLoaded( TicketFieldRendererId.attachments.name() ) )
            {
                fields.add( new FieldEditDescription( TicketFieldRendererId.attachments.name(), "attachmentsadd",
                                                      TicketListServerPlugin.CLIENT_MSG
                                                                      .getMsg( "ticketlist.applyaction.attachmentsadd" ),
                                                      null, Collections.emptyMap() ) );
                // The attachments field starts with a count of 0.
                values.put( TicketFieldRendererId.attachments.name(), String.valueOf( 0 ) );
            }

            // load additional actions
            if( supporter )
            {
                // Additional close actions are only offered to supporters, and only when that
                // action exists.
                ActionVO autorisierenAction = ActionManager.getInstance().get( Actions.AKTION_AUTORISIEREN );
                if( autorisierenAction != null )
                {
                    additionalCloseActions = ApplyActionRendererProvider.getInstance().getAdditionalCloseActions(
                                    autorisierenAction, null, isInTicketDetailsPage );
                }
            }
        }

        // autoTexts, additionalCloseActions and initialAttachments may be null.
        // autoTextAttachments is never null but may be empty.
        return new EditPropertiesResponse( fields, values, editHints, autoTexts, autoTextAttachments, additionalCloseActions,
                                           initialAttachments );
    }

}
