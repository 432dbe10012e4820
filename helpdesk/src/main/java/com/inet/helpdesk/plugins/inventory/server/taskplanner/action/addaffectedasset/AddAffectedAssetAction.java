/*
 * Adds one asset to the affected-asset list of each ticket that the ticket expression names, as a
 * task planner action. The asset ID comes from the job results' meta properties when the action
 * runs inside a task. Otherwise the expression is used as given. For each ticket, the action reads
 * the ticket's current list, appends the asset if it is missing, and applies a ticket action that
 * carries the complete list as an extension argument. A failure on one ticket is recorded and does
 * not stop the remaining tickets. After the loop the first recorded failure is rethrown, and
 * progress runs from 0 to 100 either way.
 */
package com.inet.helpdesk.plugins.inventory.server.taskplanner.action.addaffectedasset;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.WithAdditionalReaStepData;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.ticket.AffectedAssets;
import com.inet.helpdesk.plugins.inventory.server.ticket.ChangeAffectedAssetsExtension;
import com.inet.helpdesk.plugins.taskplanner.server.HDPlaceholderUtils;
import com.inet.id.GUID;
import com.inet.taskplanner.server.api.action.PlaceholderResolver;
import com.inet.taskplanner.server.api.action.ResultAction;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.job.JobResultContainer;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@link ResultAction} that adds an asset, resolved from the results of the task,
 * to the affected assets of one or more tickets.
 */
public class AddAffectedAssetAction extends ResultAction
{
    /**
     * Raw ticket ID expression, turned into ticket numbers by HDPlaceholderUtils.getTicketIds only
     * when handle runs.
     */
    @Nonnull
    private final String ticketIdsExpr;
    /**
     * Asset ID expression, run through placeholder resolution only when taskID is set, otherwise
     * parsed as a GUID exactly as written.
     */
    @Nonnull
    private final String assetIdExpr;
    /**
     * Null means there is no task context, so assetIdExpr is not placeholder-resolved.
     */
    @Nullable
    private final GUID taskID;

    /**
     * Creates a new instance of {@link AddAffectedAssetAction}.
     * 
     * @param ticketIdsExpr the expression to extract ticket IDs from
     * @param assetIdExpr the expression to extract the asset ID from
     * @param taskID the ID of the task, or null
     */
    public AddAffectedAssetAction( @Nonnull String ticketIdsExpr, @Nonnull String assetIdExpr,
                                   @Nullable GUID taskID )
    {
        this.ticketIdsExpr = ticketIdsExpr;
        this.assetIdExpr = assetIdExpr;
        this.taskID = taskID;
    }

    @Override
    protected void handle( List<JobResultContainer> list ) throws TaskExecutionException
    {
        setProgress( 0 );
        try
        {
            String assetIdToAdd;
            // The meta properties of all containers go into one resolver, which then resolves
            // once, so a placeholder such as {asset.id} can be filled from any result of the job.
            if( taskID != null )
            {
                PlaceholderResolver placeholderResolver = new PlaceholderResolver( assetIdExpr );
                for ( int i = 0; i < list.size(); i++ )
                {
                    // Containers that are null or have no meta properties add nothing and are
                    // skipped.
                    if( list.get( i ) == null || list.get( i ).getMetaProperties() == null )
                    {
                        continue;
                    }
                    placeholderResolver.addMetaData( list.get( i ).getMetaProperties() );
                }
                assetIdToAdd = placeholderResolver.resolve();
            }
            else
            {
                // With no task, the literal expression must already be a GUID string.
                assetIdToAdd = assetIdExpr;
            }

            List<Integer> ticketIDs = HDPlaceholderUtils.getTicketIds( ticketIdsExpr );
            List<Exception> errors = new ArrayList<>();
            for( Integer ticketID : ticketIDs )
            {
                // The asset string is parsed again for every ticket, before the per-ticket try
                // block, so a parse failure leaves handle at once instead of landing in errors.
                GUID assetIdGuid = GUID.valueOf( assetIdToAdd );
                // The asset ID is registered as additional rea step data for the duration of this
                // block only, which spans the apply call for this one ticket.
                try( WithAdditionalReaStepData ignored = WithAdditionalReaStepData
                        .create( AssetFields.FIELD_INVENTORY_ASSETID, assetIdGuid ) )
                {
                    TicketVO ticket = TicketManager.getReader().getTicket( ticketID );
                    AffectedAssets affectedAssets = new AffectedAssets();
                    // If the ticket cannot be read or has no affected-asset value, the new list
                    // starts empty and ends up holding only the new asset.
                    if( ticket != null )
                    {
                        List<GUID> currentAffectedAssets = (List<GUID>) ticket
                                .getValue( AssetFields.TICKET_FIELD_AFFECTED_ASSETS );
                        if( currentAffectedAssets != null )
                        {
                            affectedAssets.addAll( currentAffectedAssets );
                        }
                    }

                    // An asset that is already affected is not added twice, but the action is
                    // still applied with the unchanged list.
                    if( !affectedAssets.contains( assetIdGuid ) )
                    {
                        affectedAssets.add( assetIdGuid );
                    }

                    // The rea step itself stays empty, and the change travels only in the
                    // extension argument built next.
                    MutableReaStepData reastep = new MutableReaStepData();
                    ExtensionArguments ext = ExtensionArguments
                            .ofSingleArg( ChangeAffectedAssetsExtension.EXTARG_AFFECTED_ASSETS, affectedAssets );

                    // Applies the action that ActionManager returns for ID -39, passing the full
                    // new list rather than just the added asset.
                    TicketManager.getManipulator().applyAction( ticketID, reastep, ReaStepTextVO.empty(),
                                                                ActionManager.getInstance()
                                                                        .get( -39 ),
                                                                ext );
                }
                catch( Exception e )
                {
                    // The error is recorded and the loop moves on to the next ticket.
                    errors.add( e );
                }
            }

            if( !errors.isEmpty() )
            {
                // Only the first collected error is rethrown; any later errors are not passed on.
                throw new TaskExecutionException( errors.get( 0 ) );
            }
        }
        finally
        {
            // Runs in finally, so progress reaches 100 on success and on failure alike.
            setProgress( 100 );
        }
    }
}
