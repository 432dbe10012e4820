/*
 * Attaches every file produced by a task run to each target ticket and records one work step per
 * ticket that lists the added names. handle walks the ticket ids in order and skips tickets that
 * cannot be read. For each remaining ticket it uploads the file results through the attachment
 * provider, then applies the manual-attachment action with a description built from the sorted
 * names. A failure on one ticket is collected and does not stop the others; after the loop all
 * failures are thrown together as one combined exception. The three protected getters supply the
 * collaborators, so a subclass can replace them.
 */
package com.inet.helpdesk.plugins.taskplanner.server.action;

import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketManipulator;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.WithAdditionalReaStepData;
import com.inet.helpdesk.core.utils.StringConcatenator;
import com.inet.helpdesk.plugins.attachments.server.api.TicketAttachmentProvider;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;
import com.inet.helpdesk.plugins.taskplanner.HelpDeskTaskPlannerServerPlugin;
import com.inet.helpdesk.plugins.taskplanner.server.HDTaskPlannerUtils;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.http.upload.AttachmentType;
import com.inet.taskplanner.server.api.action.ResultAction;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.error.TaskPlannerCodes;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.taskplanner.server.api.result.FileResult;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Used for grouping the results of a Task execution and then put the results on a saved process
 * 
 *
 */
public class AddAttachmentToTicketAction extends ResultAction
{

    /**
     * Ids resolved from the action's ticket property, handled in list order; a repeated id is
     * processed again and gets the files a second time.
     */
    private final List<Integer> ticketIds;

    /**
     * Task id attached to each work step through WithAdditionalReaStepData; may be null.
     */
    private GUID taskID;

    /**
     * @param ticketIds the ticket ids that should get the attachment
     * @param taskID the ID of the task
     */
    public AddAttachmentToTicketAction( List<Integer> ticketIds, @Nullable GUID taskID )
    {
        this.ticketIds = ticketIds;
        this.taskID = taskID;
    }

    @Override
    protected void handle( List<JobResultContainer> results ) throws TaskExecutionException
    {
        // Progress starts at 0 and reaches 100 only when no ticket failed, because the combined
        // exception is thrown before the final setProgress.
        setProgress( 0 );
        List<Exception> toThrow = new ArrayList<>();
        for( Integer ticketId : ticketIds )
        {
            try
            {
                TicketVO ticket = TicketManager.getReader().getTicket( ticketId );
                // Missing tickets and bundle slaves are skipped without an error, so nothing is
                // attached to them.
                if( ticket == null || ticket.isSlaveInBundle() )
                {
                    continue;
                }
            }
            catch( AccessDeniedException e )
            {
                // A ticket the current user may not read is skipped silently and is not counted as
                // a failure.
                continue;
            }
            try
            {
                TicketAttachmentProvider attachmentsProvider = getTicketAttachmentProvider();

                // Keyed by the file name the provider returns; it feeds the step description and
                // drives name uniqueness within this ticket. A fresh map per ticket means each
                // ticket gets its own upload of every file.
                Map<String, AttachmentDescription> fileNameToContentStream = new HashMap<>();
                addFileToFileNameContentMap( results, ticketId, attachmentsProvider, fileNameToContentStream );

                // write entities, collect file names
                try( final WithAdditionalReaStepData addReaStepData =
                    WithAdditionalReaStepData.create( ReaStepVO.FIELD_TASKPLANNER_TASKID, taskID ) )
                {
                    MutableReaStepData stepData = new MutableReaStepData();
                    String prefix = HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "AddedByTaskPlanner" ) + " ";
                    // Sorted so the description lists names alphabetically, independent of HashMap
                    // iteration order.
                    final List<String> names = fileNameToContentStream.keySet().stream().sorted().collect( Collectors.toList() );
                    // The names get whatever remains of 255 characters after the prefix; for
                    // example, a 20-character prefix leaves 235 for the joined names.
                    int maxAttFileNamesLength = 255 - prefix.length();
                    final String allAttFileNames = StringConcatenator.concatAndShortenIfNeeded( names, maxAttFileNamesLength );
                    final String stepDesc = prefix + allAttFileNames;
                    stepData.put( ReaStepVO.FIELD_DESC, stepDesc );
                    ActionVO action = getActionManager().get( Actions.AKTION_ANLAGE_MANUELL_HINZUGEFUEGT );
                    ReaStepTextVO stepText = ReaStepTextVO.empty();
                    // Runs inside the scope opened above, so the task id is attached to this step.
                    getTicketManipulator().applyAction( ticketId, stepData, stepText, action, null );
                }
            }
            catch( Exception e )
            {
                // An existing TaskExecutionException is kept as it is; anything else is wrapped,
                // so the combined exception holds only that type.
                if( e instanceof TaskExecutionException )
                {
                    toThrow.add( (TaskExecutionException)e );
                }
                else
                {
                    toThrow.add( new TaskExecutionException( e, TaskPlannerCodes.CannotSendEmail ) );
                }
                continue;
            }
        }

        if( toThrow.size() > 0 )
        {
            throw HDTaskPlannerUtils.combinedException( toThrow );
        }

        setProgress( 100 );
    }

    /**
     * @return the ticketAttachmentProvider
     */
    protected TicketAttachmentProvider getTicketAttachmentProvider()
    {
        // Looked up anew on each call, which happens once per ticket from handle.
        return ServerPluginManager.getInstance().getSingleInstance( TicketAttachmentProvider.class );
    }

    /**
     * @return the ticketManipulator
     */
    protected TicketManipulator getTicketManipulator()
    {
        return TicketManager.getManipulator();
    }

    /**
     * @return the actionManager
     */
    protected ActionManager getActionManager()
    {
        return ActionManager.getInstance();
    }

    private void addFileToFileNameContentMap( List<JobResultContainer> results, Integer ticketId,
                                              TicketAttachmentProvider attachmentsProvider,
                                              Map<String, AttachmentDescription> fileNameToContentStream )
        throws IOException, TaskExecutionException
    {
        for( JobResultContainer c : results )
        {
            // Only FILE results are attached; other flavors in a container are ignored.
            List<FileResult> fileResults = c.getResults( ResultFlavor.FILE );
            for( FileResult result : fileResults )
            {
                final String uniqueName = getUniqueName( fileNameToContentStream, result );
                AttachmentDescription desc = new AttachmentDescription();
                desc.setFileName( uniqueName );
                // Last-modified is set to the upload time, not to the file's own time.
                desc.setLastModified( System.currentTimeMillis() );
                desc.setOwnerId( ticketId );
                // The stream is closed after each upload, also when addFile throws; such an
                // exception ends the remaining files for this ticket.
                try( InputStream in = result.getFileContent() )
                {
                    AttachmentDescription addedFile = attachmentsProvider.addFile( desc, in, AttachmentType.Attachment );
                    fileNameToContentStream.put( addedFile.getFileName(), addedFile );
                }
            }
        }

    }

    /**
     * Splits at the last dot and inserts _1, _2, ... before the extension until the name is free
     * in the map. Example: with report.pdf and report_1.pdf taken, report.pdf becomes
     * report_2.pdf; readme, which has no dot, becomes readme_1.
     */
    private String getUniqueName( Map<String, AttachmentDescription> fileNameToContentStream, FileResult result )
    {
        String fileName = result.getFileName();
        int lastDot = fileName.lastIndexOf( '.' );
        if( lastDot == -1 )
        {
            // No dot, so the whole name is the prefix and the suffix is empty.
            lastDot = fileName.length();
        }
        String prefixFilePart = fileName.substring( 0, lastDot );
        String suffixFilePart = fileName.substring( lastDot );
        String tmpName = prefixFilePart;
        int counter = 1;
        while( fileNameToContentStream.containsKey( tmpName + suffixFilePart ) )
        {
            tmpName = prefixFilePart + "_" + counter++;
        }
        return tmpName + suffixFilePart;
    }

}
