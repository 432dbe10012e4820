/*
 * Adds a resource selector, and for escalation a keep-status switch, to the apply-action dialog,
 * then turns the user's choices back into extension arguments. getUpdateRendererIds decides which
 * renderers show for an action. getInitialProperties pre-fills them as JSON select options from
 * the ticket's resource, the resource found through its category chain, or extension arguments
 * already present. prepareReastepActionData parses that same option JSON and stores resource
 * action data in the extension arguments. getSelectOptions supplies the choices for the resource
 * selector.
 */
package com.inet.helpdesk.plugins.ticketlist.server;

import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepText;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.SelectEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.plugins.ticketlist.api.TicketFieldRendererId;
import com.inet.helpdesk.plugins.ticketlist.api.editing.ApplyActionRendererExtension;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.helpdesk.shared.model.Status;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.groups.HelpDeskUserGroupManager;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Adds the ResourceIdRenderer to ApplyAction Dialog
 */
public class ResourceIdApplyActionRendererExtension implements ApplyActionRendererExtension
{

    /**
     * Changes the list it is given and returns it. Inserting at index 0 puts the new renderers
     * ahead of the existing ones; for escalation, keepstatus goes in first and resourceid is then
     * put before it, giving resourceid, keepstatus, then the rest.
     */
    @Override
    public List<String> getUpdateRendererIds( List<String> rendererIds, @Nonnull ActionVO action, TicketVO ticket )
    {
        switch( action.getId() )
        {
            case Actions.AKTION_AUTORISIEREN:
                rendererIds.add( 0, TicketFieldRendererId.resourceid.name() );
                break;
            case Actions.AKTION_MANUELL_ESKALIEREN:
                rendererIds.add( 0, TicketFieldRendererId.keepstatus.name() );
                rendererIds.add( 0, TicketFieldRendererId.resourceid.name() );
                break;
            default:
                // Any other action whose target status is manually escalated gets the same two
                // renderers as the escalate action itself.
                if( Status.MANUELL_ESKALIERT == action.getStatusID() )
                {
                    rendererIds.add( 0, TicketFieldRendererId.keepstatus.name() );
                    rendererIds.add( 0, TicketFieldRendererId.resourceid.name() );
                }
                break;
        }
        return rendererIds;
    }

    /**
     * Uses the same three action conditions as getUpdateRendererIds, so properties are only filled
     * when the matching renderers are shown. The resource value is chosen from the ticket's own
     * resource, else the resource from its category chain, and any resource action data in extArgs
     * is written last and so replaces either.
     */
    @Override
    public Map<String, String> getInitialProperties( ActionVO action, TicketVO ticket, Integer loadFrom,
                                                     String permission, ReaStepTextVO reaStep,
                                                     ExtensionArguments extArgs )
    {
        Map<String, String> properties = new HashMap<>();
        if( Actions.AKTION_AUTORISIEREN == action.getId() || Actions.AKTION_MANUELL_ESKALIEREN == action.getId()
            || action.getStatusID() == Status.MANUELL_ESKALIERT )
        {
            if( ticket != null )
            {
                GUID resourceGUID = ticket.getResourceID();
                if( resourceGUID != null )
                {
                    UserGroupInfo ugi = UserGroupManager.getInstance().getGroup( resourceGUID );
                    if( ugi != null )
                    {
                        // The value is a JSON select option made by createResourceOption, which
                        // prepareReastepActionData later parses back.
                        properties.put( TicketFieldRendererId.resourceid.name(),
                                        new Json().toJson( createResourceOption( ugi ) ) );
                    }
                }
                else
                {
                    // With no resource on the ticket, the resource is looked up through its
                    // category and that category's parents.
                    Integer categoryID = ticket.getCategoryID();
                    if( categoryID != null )
                    {
                        CategoryVO categoryVO = CategoryManager.getInstance().get( categoryID );
                        if( categoryVO != null )
                        {
                            resourceGUID = getResourceIDOfCategory( categoryVO );
                            if( resourceGUID != null )
                            {
                                UserGroupInfo ugi = UserGroupManager.getInstance().getGroup( resourceGUID );
                                if( ugi != null )
                                {
                                    properties.put( TicketFieldRendererId.resourceid.name(),
                                                    new Json().toJson( createResourceOption( ugi ) ) );
                                }
                            }
                        }
                    }
                }
            }
            // transfer the extension arguments
            if( extArgs != null )
            {
                // Existing resource action data is reflected in the dialog, overriding the
                // ticket-based resource and also setting keepstatus.
                ExtensionArguments.ResourceActionExtensionData targetResourceIdentification = extArgs.get( ExtensionArguments.EXTARG_RESOURCE_ACTION_EXTENSION_DATA );
                if( targetResourceIdentification != null )
                {
                    GUID targetID = targetResourceIdentification.getTargetResID();
                    UserGroupInfo ugi = UserGroupManager.getInstance().getGroup( targetID );
                    if( ugi != null )
                    {
                        properties.put( TicketFieldRendererId.resourceid.name(),
                                        new Json().toJson( createResourceOption( ugi ) ) );
                        // keepstatus is the inverse of the status-change flag: data that should
                        // change the ticket status gives "false", and data that should not gives
                        // "true".
                        properties.put( TicketFieldRendererId.keepstatus.name(),
                                        String.valueOf( !targetResourceIdentification.shouldChangeTicketStatus() ) );
                    }
                }
            }
        }
        return properties;
    }

    /**
     * The option value is the group's GUID as a string, which prepareReastepActionData reads back
     * with GUID.valueOf; the status text of the resource becomes its description.
     */
    private SelectOption createResourceOption( UserGroupInfo info )
    {
        SelectOption selectOption = new SelectOption( info.getID().toString(), info.getDisplayName(),
                                                      HDUsersAndGroups.getResourceIconKeyWithAvatar( info ),
                                                      0 );
        selectOption.setDescription( info.getValue( HDUsersAndGroups.RES_FIELD_STATUS_TEXT ) );
        return selectOption;
    }

    /**
     * Walks up the category tree until a category names a resource that can be found. For example,
     * category 7 with resource ID 0 whose parent 3 has resource 12 returns the GUID of resource
     * 12. A positive ID with no matching resource also moves on to the parent; it returns null at
     * a root with no resource.
     */
    private GUID getResourceIDOfCategory( CategoryVO categoryVO )
    {
        if( categoryVO != null )
        {
            int resourceID = categoryVO.getResourceID();
            if( resourceID > 0 )
            {
                UserGroupInfo resource = HDUsersAndGroups.getResource( resourceID );
                if( resource != null )
                {
                    return resource.getID();
                }
            }
            Integer parentCategoryID = categoryVO.getParentCategoryID();
            if( parentCategoryID != null )
            {
                CategoryVO parent = CategoryManager.getInstance().get( parentCategoryID );
                if( parent != null )
                {
                    return getResourceIDOfCategory( parent );
                }
            }
        }
        return null;
    }

    /**
     * Both keys lead to the same handling, which reads both values from the map at once, so the
     * order of entries doesn't matter. Once extension data is present, whether set earlier by the
     * caller or by the first matching entry here, later entries change nothing.
     */
    @Override
    public void prepareReastepActionData( MutableReaStepData reastepData, MutableReaStepText reastepText,
                                          ExtensionArguments extArgs, ActionVO action, Map<String, String> data )
    {
        for( Map.Entry<String, String> e : data.entrySet() )
        {
            switch( e.getKey() )
            {
                case "resourceid":
                case "keepstatus":
                {
                    if( !extArgs.containsExtArg( ExtensionArguments.EXTARG_RESOURCE_ACTION_EXTENSION_DATA ) )
                    {
                        String resourceId = data.get( TicketFieldRendererId.resourceid.name() );
                        String keepstatus = data.get( TicketFieldRendererId.keepstatus.name() );
                        // No resource selected means no extension data is added; continue moves on
                        // to the next map entry.
                        if( StringFunctions.isEmpty( resourceId ) )
                        {
                            // case that no resource is selected
                            continue;
                        }
                        SelectOption resource = new Json().fromJson( resourceId, SelectOption.class );
                        GUID targetID = GUID.valueOf( resource.getValue() );
                        UserGroupInfo ugi = null;
                        if( targetID != null )
                        {
                            ugi = HelpDeskUserGroupManager.getInstance().getGroup( targetID );
                        }

                        if( ugi != null )
                        {
                            int actionID = action.getId();
                            if( actionID == Actions.AKTION_MANUELL_ESKALIEREN
                                || Status.MANUELL_ESKALIERT == action.getStatusID() )
                            {
                                // A missing or non-"true" keepstatus parses as false, so by
                                // default the escalation asks for a ticket status change.
                                boolean keepStatus = Boolean.parseBoolean( keepstatus );
                                extArgs.put( ExtensionArguments.EXTARG_RESOURCE_ACTION_EXTENSION_DATA,
                                             ExtensionArguments.ResourceActionExtensionData.forEscalationOfActiveTicket( ugi.getID(),
                                                                                                                         !keepStatus ) );
                            }
                            // Action ID 5 stores authorization data for the chosen resource
                            // instead of escalation data.
                            if( actionID == 5 )
                            {
                                extArgs.put( ExtensionArguments.EXTARG_RESOURCE_ACTION_EXTENSION_DATA,
                                             ExtensionArguments.ResourceActionExtensionData.forAuthorizationOfTicket( ugi.getID() ) );
                            }
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Only answers for the resourceid key and returns null for any other. It finds the registered
     * ticket field definition with that key and, if it edits through a select, delegates to it.
     * Ticket IDs are loaded into tickets, skipping null IDs. A null or empty ID list passes null
     * tickets.
     */
    @Override
    public SelectOptionResult getSelectOptions( String key, String filter, int chunkSize, int currentSize,
                                                List<Integer> ticketIds )
    {
        if( TicketFieldRendererId.resourceid.name().equals( key ) )
        {
            TicketFieldDefinition tfd = DynamicExtensionManager.getInstance().get( TicketFieldDefinition.class )
                                                               .stream().filter( e -> e.getKey().equals( key ) )
                                                               .findFirst().orElse( null );
            if( tfd != null )
            {
                FieldEditDefinition editDefinitionField = tfd.getEditDefinition();
                if( editDefinitionField instanceof SelectEditDefinition )
                {
                    SelectEditDefinition editDefinition = (SelectEditDefinition)editDefinitionField;
                    List<TicketVO> tickets = null;
                    if( ticketIds != null && !ticketIds.isEmpty() )
                    {
                        tickets = ticketIds.stream().filter( tId -> tId != null )
                                           .map( tId -> TicketManager.getReader().getTicket( tId ) )
                                           .collect( Collectors.toList() );
                    }
                    return editDefinition.getSelectOptions( tickets, filter, chunkSize, currentSize );
                }
            }
        }
        return null;
    }

}
