/*
 * Hooks the ticket process plugin into the dialog that applies an action to tickets.
 * getUpdateRendererIds adds the process start or process change field for those actions, and drops
 * resource fields for process transitions that set a resource themselves. getSelectOptions fills
 * the process combo box with a paged, search-filtered tree of folders and processes.
 * getInitialProperties preselects the ticket's current or pending process.
 * prepareReastepActionData decodes the chosen option and stores the process to start, with a
 * modified flag, in the extension arguments; it reads the same nested JSON that
 * createProcessSelectOption writes.
 */
package com.inet.helpdesk.plugins.ticketprocess.client;

import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepText;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.plugins.ticketlist.api.TicketFieldRendererId;
import com.inet.helpdesk.plugins.ticketlist.api.editing.ApplyActionRendererExtension;
import com.inet.helpdesk.plugins.ticketprocess.client.data.ProcessDetailsDescription;
import com.inet.helpdesk.plugins.ticketprocess.client.data.ProcessSelect;
import com.inet.helpdesk.plugins.ticketprocess.server.api.ActivityTransitionAction;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ActiveProcess;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcess;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcessFolder;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Extension for the process renderers to start and change the process of a ticket by modifying the
 * extension arguments and adding the {@link #KEY_PROCESS_RENDERER} and {@link #KEY_CHANGE_PROCESS_RENDERER}
 */
public class ApplyProcessRendererExtension implements ApplyActionRendererExtension
{
    /**
     * Field key of the process start renderer
     */
    public static final String KEY_PROCESS_RENDERER = TicketProcessManager.ATTRIBUTE_PROCESS.getKey();

    /**
     * Field key of the change process renderer
     */
    public static final String KEY_CHANGE_PROCESS_RENDERER = "change" + TicketProcessManager.ATTRIBUTE_PROCESS.getKey();

    /**
     * Changes the passed list in place and returns that same list. The process field IDs are
     * appended, and for process transitions some standard field IDs are removed, so the dialog
     * shows only fields that the action really uses.
     */
    @Override
    public List<String> getUpdateRendererIds( List<String> rendererIds, @Nonnull ActionVO action, TicketVO ticket )
    {
        // start process action
        if( action.getId() == TicketProcessManager.ACTION_APPLY_PROCESS )
        {
            rendererIds.add( KEY_PROCESS_RENDERER );
        }
        // change process action
        if( action.getId() == TicketProcessManager.ACTION_CHANGE_ACTIVE_PROCESS )
        {
            rendererIds.add( KEY_CHANGE_PROCESS_RENDERER );
        }
        // The cast is reached only after the instanceof check passes. The condition holds when the
        // activity the transition leads to brings its own resource GUID in its incoming ticket
        // data.
        if( action instanceof ActivityTransitionAction
            && ((ActivityTransitionAction)action).getTransition().getNextActivity().getIncomingTicketData().containsKey( Tickets.FIELD_RESOURCE_GUID ) )
        {
            /* remove new resource guid and keep status because both are set internally by the process call at ticket transition*/
            if( action.getId() == Actions.AKTION_MANUELL_ESKALIEREN )
            {
                rendererIds.remove( TicketFieldRendererId.resourceid.name() );
                rendererIds.remove( TicketFieldRendererId.keepstatus.name() );
            }
            else if( action.getId() == Actions.AKTION_AUTORISIEREN )
            {
                // For authorization only the resource field is removed; the keep-status field
                // stays visible.
                rendererIds.remove( TicketFieldRendererId.resourceid.name() );
            }
        }

        return rendererIds;
    }

    /**
     * Looks for a submitted value of the start field first, then of the change field. If neither
     * is present, the extension arguments are left untouched.
     */
    @Override
    public void prepareReastepActionData( MutableReaStepData stepData,
                                          MutableReaStepText stepText,
                                          ExtensionArguments extensionArgs,
                                          ActionVO action,
                                          Map<String, String> values )
    {
        String processSelect = values.get( KEY_PROCESS_RENDERER );
        if( processSelect == null )
        {
            processSelect = values.get( KEY_CHANGE_PROCESS_RENDERER );
        }
        if( processSelect != null )
        {
            // The field value is a JSON SelectOption whose own value is a JSON ProcessSelect, as
            // built by createProcessSelectOption, so it takes two decoding passes.
            SelectOption option = new Json().fromJson( processSelect, SelectOption.class );
            ProcessSelect select = new Json().fromJson( option.getValue(), ProcessSelect.class );

            GUID processId = select.getId();
            ProcessDetailsDescription processDescription = select.getProcess();
            // The flag is reset to false before any check, so it is present whenever a selection
            // was submitted, and only the branches below set it to true.
            extensionArgs.put( TicketProcessManager.EXT_ARG_PROCESS_TO_START_MODIFIED, Boolean.FALSE );
            TicketProcessManager processManager = ServerPluginManager.getInstance().getSingleInstance( TicketProcessManager.class );
            // This can be null when the stored definition no longer exists for the transmitted ID.
            TicketProcess process = processManager.getProcess( processId );
            ActiveProcess activeProcess = null;
            if( process != null )
            {
                activeProcess = process.toActiveProcessWithoutModifications();
            }
            // Transmitted details carry a process that the user may have edited, and they take
            // precedence over the stored definition. The flag turns true when the edited
            // definition differs from the stored one or the stored one is gone.
            if( processDescription != null )
            {
                ActiveProcess modifiedActiveProcess = ProcessDetailsDescription.to( processDescription );
                if( process != null && !modifiedActiveProcess.getProcessDefinition().equals( process ) )
                {
                    /* transmit information about modification of process */
                    extensionArgs.put( TicketProcessManager.EXT_ARG_PROCESS_TO_START_MODIFIED, Boolean.TRUE );
                }
                else if( process == null )
                {
                    /* the original process no longer exists, so the transmitted process counts as modified */
                    extensionArgs.put( TicketProcessManager.EXT_ARG_PROCESS_TO_START_MODIFIED, Boolean.TRUE );
                }
                activeProcess = modifiedActiveProcess;
            }
            else if( activeProcess == null )
            {
                // With neither transmitted details nor a stored definition there is nothing to
                // start, so the whole step is rejected with a localized message.
                throw new ClientMessageException( TicketProcessManager.MSG.getMsg( "validation.update.originalDeleted" ) );
            }
            if( activeProcess != null )
            {
                extensionArgs.put( TicketProcessManager.EXT_ARG_PROCESS_TO_START, activeProcess );
            }
        }
    }

    /**
     * Answers only for the process start field; any other key gets null. The full option list is
     * built on every call and only the requested chunk is returned, together with the total count.
     */
    @Override
    public SelectOptionResult getSelectOptions( String fieldKey,
                                                String searchTerm,
                                                int chunkSize,
                                                int currentSize,
                                                List<Integer> ticketIds )
    {
        if( fieldKey.equals( KEY_PROCESS_RENDERER ) )
        {
            List<SelectOption> options = new ArrayList<>();
            TicketProcessManager processManager = ServerPluginManager.getInstance().getSingleInstance( TicketProcessManager.class );
            TicketProcessFolder rootFolder = processManager.getRootFolder();
            options.addAll( listProcesses( searchTerm, rootFolder, 0 ) );

            int totalCount = options.size();
            if( currentSize >= totalCount )
            {
                options.clear();
            }
            else
            {
                // Example: 25 options, currentSize 20 and chunkSize 10 give subList(20, 25) with
                // total 25. With currentSize 25 the branch above returns an empty list, still with
                // total 25.
                options = options.subList( currentSize, Math.min(options.size(), currentSize + chunkSize ) );
            }

            return new SelectOptionResult( totalCount, options );
        }
        return null;
    }


    /**
     * Builds the options depth-first. First come this folder's matching processes, sorted by name
     * without regard to case. Then, for each subfolder, a folder header followed by its matches. A
     * subfolder with no matching descendant adds nothing at all. level is the indentation depth: 0
     * for processes of the root folder, one more per nesting step.
     */
    private List<SelectOption> listProcesses( String searchTerm, TicketProcessFolder rootFolder, int level)
    {
        List<TicketProcess> processes = new ArrayList<>( rootFolder.getProcesses() );
        List<SelectOption> options = new ArrayList<>();
        // keep only the processes whose name contains the search term
        if( !StringFunctions.isEmpty( searchTerm ) )
        {
            final String lowerSearchTerm = searchTerm.toLowerCase();
            // Case-insensitive substring match on the process name. An empty term keeps every
            // process.
            processes.removeIf( p -> !p.getName().toLowerCase().contains( lowerSearchTerm ) );
        }

        if( !processes.isEmpty() )
        {
            options.addAll( processes
                .stream()
                .sorted( ( a, b ) -> String.CASE_INSENSITIVE_ORDER.compare( a.getName(), b.getName() ) )
                .map( p -> createProcessSelectOption( p.toActiveProcessWithoutModifications(), false, level ) )
                .collect( Collectors.toList()));
        }
        for(TicketProcessFolder ticketProcessFolder : rootFolder.getSubFolders())
        {
            // if the subfolder itself matches the search text, the children should all be shown, so set it to ""
            String subSearchTerm = searchTerm;
            if( !StringFunctions.isEmpty( searchTerm ) )
            {
                final String lowerSearchTerm = searchTerm.toLowerCase();
                // Example: the term "hr" matches a folder named "HR Processes". Everything below
                // that folder is then listed unfiltered, even processes whose names lack "hr".
                if( ticketProcessFolder.getName().toLowerCase().contains( lowerSearchTerm ) )
                    subSearchTerm = "";
            }
            List<SelectOption> listSubProcesses = listProcesses( subSearchTerm, ticketProcessFolder, level + 1 );
            if( !listSubProcesses.isEmpty() )
            {
                // The header is added only after the recursion returned options, so it always
                // directly precedes its children. Its value is the folder ID and its label is the
                // HTML-encoded folder name, at the parent's level.
                options.add( new SelectOption( ticketProcessFolder.getId().toString(), StringFunctions.encodeHTML( ticketProcessFolder.getName() ), null, level, true, true ) );
                options.addAll( listSubProcesses );
            }
        }
        return options;
    }

    /**
     * Creates a select option from the given parameters
     * @param process the active process
     * @param serializeProcess defines if the details of the process are included in the select option
     * @param level token to define the arrangement of the child items
     * @return the select option
     */
    private SelectOption createProcessSelectOption( ActiveProcess process, boolean serializeProcess, int level )
    {
        // When serializeProcess is true, the full process is embedded in the value.
        // prepareReastepActionData later turns it back into an ActiveProcess with
        // ProcessDetailsDescription.to.
        ProcessDetailsDescription detailsDescription = null;
        if( serializeProcess )
        {
            detailsDescription = ProcessDetailsDescription.from( process );
        }
        TicketProcess processDefinition = process.getProcessDefinition();
        // The label is HTML: a parallel icon when the definition has any parallel tickets,
        // otherwise a sequential icon. After it come the encoded name and description, and a null
        // description shows as empty.
        return new SelectOption( new Json()
                                     .toJson( new ProcessSelect( processDefinition.getId(),
                                                                 detailsDescription,
                                                                 processDefinition.canBeChangedWhenActive() ) ),
                                     "<div class=\"processentry\">" +
                                     ( processDefinition.getParallelTickets()
                                                        .size() > 0 ?
                                         "<i class=\"icon-ticketprocess-parallel\"></i>" :
                                         "<i class=\"icon-ticketprocess-sequentiell\"></i>" ) +
                                     "<div class=\"processdetails\"><div class=\"processname\">" +
                                     StringFunctions.encodeHTML( processDefinition.getName() ) +
                                     "</div><div class=\"processdescription\">" +
                                     StringFunctions.encodeHTML( processDefinition.getDescription() == null ? "" :
                                                                     processDefinition.getDescription() ) +
                                     "</div></div></div>",
                                 null,
                                 level );
    }

    /**
     * For the start and change actions, a process held in the extension arguments overrides the
     * ticket's active process. That way a pending choice survives a reload of the dialog.
     */
    @Override
    public Map<String, String> getInitialProperties( ActionVO action,
                                                     TicketVO ticket,
                                                     Integer stepId,
                                                     String repliesComboId,
                                                     ReaStepTextVO stepText,
                                                     ExtensionArguments extensionArguments )
    {
        // start process or change process action
        if( action.getId() == TicketProcessManager.ACTION_APPLY_PROCESS || action.getId() == TicketProcessManager.ACTION_CHANGE_ACTIVE_PROCESS )
        {
            ActiveProcess process = null;

            if( ticket != null )
            {
                process = TicketProcessManager.getActiveProcessOfTicket( ticket );
            }

            if( extensionArguments != null )
            {
                ActiveProcess extArgProcess = extensionArguments.get( TicketProcessManager.EXT_ARG_PROCESS_TO_START );
                if( extArgProcess != null )
                {
                    process = extArgProcess;
                }
            }

            if( process != null )
            {
                TicketProcessManager processManager = ServerPluginManager.getInstance().getSingleInstance( TicketProcessManager.class );
                TicketProcess original = processManager.getProcess( process.getProcessDefinition().getId() );

                // The flag is true when the process differs from the stored definition with the
                // same ID. By the equals contract, a missing stored definition also counts as
                // different, so the details are then embedded in the option.
                boolean modified = !process.getProcessDefinition().equals( original );
                // Both actions fill the start field key, and only that key.
                return Collections.singletonMap( KEY_PROCESS_RENDERER, new Json().toJson( createProcessSelectOption( process, modified, 0 ) ) );
            }

        }
        // Other actions, or no process found, fall back to the interface's default properties.
        return ApplyActionRendererExtension.super.getInitialProperties( action,
                                                                        ticket,
                                                                        stepId,
                                                                        repliesComboId,
                                                                        stepText,
                                                                        extensionArguments );
    }

}
