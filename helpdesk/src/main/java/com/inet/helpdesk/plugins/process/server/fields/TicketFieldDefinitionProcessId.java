/*
 * Builds the user interface for the ticket's process field: an editor with a select box, sort
 * groups and an icon column. Process options come from ProcessManager, sorted by id and filtered
 * by the search term. Each option is labelled with the start task read through the DBAccessor, and
 * the result is paged by chunk. A chosen option is parsed back from JSON into the process id, and
 * 0 or a negative id is stored as null, which the update extension treats as removal. Whether the
 * editor is offered is decided by the action with id -19, the same id TicketFieldProcessId returns
 * as its field-change action.
 */
package com.inet.helpdesk.plugins.process.server.fields;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.AbstractTicketFieldDefinitionWithField;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.ByIDSortGroupInformation;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.SelectEditDefinition;
import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.helpdesk.core.ticketmanager.ui.model.SortGroup;
import com.inet.helpdesk.core.ticketmanager.ui.model.SortGroupInformation;
import com.inet.helpdesk.plugins.process.DBAccessor;
import com.inet.helpdesk.plugins.process.model.ProcessDataVO;
import com.inet.helpdesk.plugins.process.model.TaskVO;
import com.inet.helpdesk.plugins.process.server.ProcessServerPlugin;
import com.inet.helpdesk.plugins.process.server.manager.ProcessManager;
import com.inet.helpdesk.plugins.process.server.model.ProcessVO;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Definition of the user interface for the ProcessId Field in Ticket
 */
public class TicketFieldDefinitionProcessId extends AbstractTicketFieldDefinitionWithField<Integer>
{
    /**
     * Used only to read each process's task data when building the select options.
     */
    private final DBAccessor db;

    /**
     * Constructor which defines all needed fields
     *
     * @param db         the DBAccessor to find Process in Database
     * @param prio       the priority of the field
     */
    public TicketFieldDefinitionProcessId( DBAccessor db, int prio )
    {
        // The two true flags and prio are passed straight to the field-definition base class for
        // the process id field.
        super( ProcessServerPlugin.FIELD_PROCESS_ID, true, true, prio );
        this.db = db;
    }

    @Override
    public FieldEditDefinition getEditDefinition()
    {
        return new SelectEditDefinition( this )
        {
            @Override
            public boolean isAvailable( List<TicketVO> tickets )
            {
                // The action is looked up once and used for both the permission check without
                // tickets and the per-ticket checks.
                ActionVO action = ActionManager.getInstance().get( -19 );
                // With no tickets the editor is offered only to supporters who may run the action.
                // With tickets it is hidden as soon as checkAction returns a non-null result for
                // any one of them. An empty list makes it available.
                if( tickets == null )
                {
                    if( HDUsersAndGroups.isSupporter( UserManager.getInstance().getCurrentUserAccount() ) )
                    {
                        return TicketManager.getTicketActionChecker().
                            checkCurrentUserHasPermissionToExecuteAction( action.getId() );
                    }
                    return false;
                }
                else
                {
                    for( TicketVO ticket : tickets )
                    {
                        if( TicketManager.getTicketActionChecker().checkAction( action, ticket, TicketManager.getTicketPermissionChecker().getTicketPermissionInfo( ticket ) ) != null )
                        {
                            return false;
                        }
                    }
                }
                return true;
            }

            @Override
            public void updateTicketData( MutableTicketData ticketData, Map<String, String> values )
            {
                // The submitted value is a JSON SelectOption; an empty string or empty option
                // value leaves ticketData untouched, so the field is not written at all.
                String value = values.get( getFieldKey() );
                if( !StringFunctions.isEmpty( value ) )
                {
                    Json json = new Json();
                    SelectOption selectOption = json.fromJson( value, SelectOption.class );

                    String valueString = selectOption.getValue();
                    if( !StringFunctions.isEmpty( valueString ) )
                    {
                        Integer processId = Integer.valueOf( selectOption.getValue() );
                        if( processId != null )
                        {
                            // The empty "0" option and any negative id are written as a null
                            // process id rather than skipped. That marks the process as removed,
                            // so the update extension resets the task and start date.
                            if( processId.intValue() <= 0 )
                            {
                                processId = null;
                            }
                            ticketData.put( ProcessServerPlugin.FIELD_PROCESS_ID, processId );
                        }
                    }
                }
            }

            @Override
            public void updateCurrentValue( TicketVO ticket, GUID ownerId, Map<String, String> values )
            {
                Integer processId = null;
                if( ticket != null )
                {
                    processId = (Integer) ticket.getValue( ProcessServerPlugin.FIELD_PROCESS_ID );
                }
                // An unassigned ticket, or no ticket at all, is shown as id 0, matching the empty
                // first option of the select list.
                if( processId == null )
                {
                    processId = 0;
                }
                // This empty option is the fallback when ProcessManager returns nothing for the
                // id. If a process is found, its display value is used, with "true" as the third
                // argument only for ids above 0.
                SelectOption option = new SelectOption( "0", "", Boolean.FALSE.toString() );
                ProcessVO processVO = ProcessManager.getInstance().get( processId );
                if( processVO != null )
                {
                    option = new SelectOption( processId.toString(), processVO.getDisplayValue(),
                                               processId > 0 ? Boolean.TRUE.toString() : Boolean.FALSE.toString() );

                }

                values.put( getFieldKey(), new Json().toJson( option ) );
            }

            @Override
            public String getFieldKey()
            {
                return TicketFieldDefinitionProcessId.this.getKey();
            }

            @Override
            public String getDisplayName()
            {
                return TicketFieldDefinitionProcessId.this.getDisplayName();
            }

            @Override
            public SelectOptionResult getSelectOptions( List<TicketVO> tickets, String searchTerm, int chunkSize, int currentSize )
            {
                // The list always starts with the empty "0" option, whatever the search term, so
                // it counts towards the total and the paging offsets.
                List<SelectOption> list = new ArrayList<SelectOption>();
                Comparator<ProcessVO> comparator = new Comparator<ProcessVO>()
                {
                    @Override
                    public int compare( ProcessVO o1, ProcessVO o2 )
                    {
                        return o1.getId() - o2.getId();
                    }
                };
                list.add( new SelectOption( "0", "", Boolean.FALSE.toString() ) );
                searchTerm = searchTerm != null ? searchTerm : "";
                ProcessManager manager = ProcessManager.getInstance();
                List<ProcessVO> processes = null;
                // Processes are fetched with true passed to getAll and sorted by ascending id, so
                // page boundaries stay stable between calls.
                processes = manager.getAll( true );
                processes.sort( comparator );
                for( ProcessVO processVO : processes )
                {
                    String processDisplayValue = TicketFieldProcessId.getProcessDisplayName( processVO );

                    //Add description information about start task to Display name
                    try
                    {
                        // A failed read of the task data is only logged, and that process is still
                        // listed without the start-task suffix.
                        ProcessDataVO dataVo = TicketFieldDefinitionProcessId.this.db.findById( processVO.getId() );
                        TaskVO taskVO = dataVo.getTasks().stream().filter( TaskVO::isStart ).findFirst().orElse( null );
                        if( taskVO != null )
                        {
                            processDisplayValue += " - (" + ProcessServerPlugin.MSG.getMsg( "field.process.startswithtask", taskVO.getName() ) + ")";
                        }
                    }
                    catch( IOException e )
                    {
                        HDLogger.error( e );
                    }

                    // The match is case-insensitive and runs on the full label, including the
                    // start-task suffix, so searching for a task name also finds its process.
                    if( processDisplayValue.toLowerCase().contains( searchTerm.toLowerCase() ) )
                    {
                        list.add( new SelectOption( String.valueOf( processVO.getId() ), processDisplayValue,
                                                    Boolean.TRUE.toString() ) );
                    }
                }
                // A page start past the end gives an empty page with total 0. Otherwise the page
                // is clamped to the end: with 5 entries, currentSize 0 and chunkSize 20,
                // subList(0, 5) is returned with total 5.
                if( list.size() < currentSize )
                {
                    return new SelectOptionResult( 0, new ArrayList<>() );
                }
                List<SelectOption> subList = list.subList( currentSize, Math.min( list.size(), currentSize + chunkSize ) );
                return new SelectOptionResult( list.size(), subList );
            }
        };
    }

    @Override
    public SortGroupInformation getSortGroupInformation()
    {
        return new ByIDSortGroupInformation( ProcessServerPlugin.FIELD_PROCESS_ID.getKey(), sortGroupKey -> {
            // An empty key or "0" falls into the unset group; any other key is parsed as a process
            // id and grouped under that process's display name.
            if( StringFunctions.isEmpty( sortGroupKey ) || "0".equals( sortGroupKey ) )
            {
                return new SortGroup( Tickets.MSG.getMsg( "value.unset" ), false, null );
            }
            else
            {
                ProcessVO processVO = ProcessManager.getInstance().get( Integer.parseInt( sortGroupKey ) );
                String displayName = TicketFieldProcessId.getProcessDisplayName( processVO );
                return new SortGroup( displayName, true, Boolean.TRUE.toString() );
            }
        } );
    }

    @Override
    public String getValueAsStringForIcon( TicketVO ticket )
    {
        // check if an process is assigned to the ticket. Then return true that indicated that the icon should be displayed.
        Integer proID = (Integer) ticket.getValue( ProcessServerPlugin.FIELD_PROCESS_ID );
        // "true" is returned only when the stored id resolves to a process in ProcessManager;
        // otherwise null means no icon.
        if( proID != null )
        {
            ProcessVO process = ProcessManager.getInstance().get( proID );
            if( process != null )
            {
                return Boolean.TRUE.toString();
            }
        }
        return null;
    }

    @Override
    public URL getIconForValue( String valueAsString, int size )
    {
        // returns the process icon if a process is assigned to the ticket
        if( StringFunctions.isEmpty( valueAsString ) )
        {
            return null;
        }
        // Only the string "true" from getValueAsStringForIcon yields the 16-pixel process image.
        if( Boolean.parseBoolean( valueAsString ) )
        {
            return getClass().getResource( "/com/inet/helpdesk/plugins/process/server/images/process_16.png" );
        }
        return null;
    }

    @Override
    public URL getColumnIcon( Integer iconSize )
    {
        // return icon defined by plugin as column icon
        if( iconSize.intValue() <= 16 )
        {
            return getClass().getResource( "/com/inet/helpdesk/plugins/process/server/images/process_16.png" );
        }
        if( iconSize.intValue() <= 32 )
        {
            return getClass().getResource( "/com/inet/helpdesk/plugins/process/server/images/process_16@2x.png" );
        }
        return getClass().getResource( "/com/inet/helpdesk/plugins/process/server/images/process_16@3x.png" );
    }

}
