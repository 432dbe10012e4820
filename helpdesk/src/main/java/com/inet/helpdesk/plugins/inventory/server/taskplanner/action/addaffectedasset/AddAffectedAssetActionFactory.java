/*
 * Registers the affected-asset action under EXTENSION_NAME and builds its configuration UI. The UI
 * has a help label, an asset ID field that defaults to {asset.id}, and a ticket ID field that
 * defaults to {Ticket ID}. The factory checks both settings and turns a saved definition into an
 * AddAffectedAssetAction. The property keys PROPERTY_ASSET_ID and "Ticket ID" link the UI fields,
 * validate, createInstanceFrom and getSummary, so renaming a key means changing it in every one of
 * these places. NONE is declared as the flavor because the action reads only result meta
 * properties, not result payloads.
 */
package com.inet.helpdesk.plugins.inventory.server.taskplanner.action.addaffectedasset;

import com.inet.helpdesk.plugins.inventory.server.taskplanner.i18n.InventoryTaskPlannerMsg;
import com.inet.helpdesk.plugins.taskplanner.HelpDeskTaskPlannerServerPlugin;
import com.inet.helpdesk.plugins.taskplanner.server.HDPlaceholders;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.action.ResultActionInfo;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.LabelField;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Factory responsible for the task planner action that adds an affected asset to tickets.
 */
public class AddAffectedAssetActionFactory extends ResultActionFactory<AddAffectedAssetAction>
{
    /**
     * The ID of this extension
     */
    public static final String EXTENSION_NAME = "result.helpdesk.inventory.addaffectedasset";

    /**
     * The property key for the ID of the asset to be added.
     */
    public static final String PROPERTY_ASSET_ID = "assetIdToAdd";

    /**
     * Creates a new instance of {@link AddAffectedAssetActionFactory}.
     */
    public AddAffectedAssetActionFactory()
    {
        super( EXTENSION_NAME );
    }

    @Override
    public List<ResultFlavor> getSupportedFlavors( ResultActionDefinition definition )
    {
        // NONE matches AddAffectedAssetAction, which uses only getMetaProperties of the job
        // results.
        return Arrays.asList( ResultFlavor.NONE );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ResultActionInfo getInformation( @Nullable GUID taskID )
    {
        String name = InventoryTaskPlannerMsg.MSG.getMsg( "AddAffectedAssetAction.name" );
        String description = InventoryTaskPlannerMsg.MSG.getMsg( "AddAffectedAssetAction.description" );
        URL iconURL = getClass().getResource( "/com/inet/helpdesk/plugins/inventory/server/images/inventory_32.svg" );
        String helpKey = "taskplanner.action.inventory.add-affected-asset";
        List<Field> fields = new ArrayList<>();
        String assetExplanation = InventoryTaskPlannerMsg.MSG.getMsg( "AddAffectedAssetAction.assetId.help" );
        // The label key is derived from the property key, giving "assetIdToAdd.help", and the
        // label carries only explanatory text.
        LabelField label = new LabelField( PROPERTY_ASSET_ID + ".help", "", assetExplanation );
        fields.add( label );

        String assetIdLabel = InventoryTaskPlannerMsg.MSG.getMsg( "AddAffectedAssetAction.assetId.label" );
        TextField assetId = new TextField( PROPERTY_ASSET_ID, assetIdLabel );
        // This default placeholder is replaced from job meta properties when the action runs with
        // a task ID.
        assetId.setValue( "{asset.id}" );
        fields.add( assetId );

        // The field key "Ticket ID" is the same string read back in validate, createInstanceFrom
        // and getSummary.
        TextField ticketId = new TextField( "Ticket ID", HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "TicketIDLabel" ) );
        ticketId.setValue( "{Ticket ID}" );

        // HDPlaceholders receives the possibly null task ID so it can adjust the ticket field's
        // placeholder for that task before the field is added.
        HDPlaceholders.setPlaceholderDynamicallyForTextFieldInAction( taskID, ticketId );
        fields.add( ticketId );

        return new ResultActionInfo( getExtensionName(), name, description, iconURL, helpKey, fields );
    }

    @Override
    protected void validate( @Nonnull ResultActionDefinition definition, @Nullable GUID taskID )
                                                                                             throws ValidationException
    {
        String assetId = definition.getProperty( PROPERTY_ASSET_ID );
        // Validation fails only when the asset ID is empty and hasPlaceholderSet also returns
        // false for it under this task.
        if( StringFunctions.isEmpty( assetId ) && !hasPlaceholderSet( assetId, taskID ) )
        {
            throw new ValidationException( InventoryTaskPlannerMsg.MSG.getMsg( "AddAffectedAssetAction.error.assetIdMissing" ) );
        }

        String ticketIds = definition.getProperty( "Ticket ID" );
        // Only emptiness is checked here, and the ticket expression is turned into ticket numbers
        // only at run time.
        if( StringFunctions.isEmpty( ticketIds ) )
        {
            throw new ValidationException( InventoryTaskPlannerMsg.MSG.getMsg( "AddAffectedAssetAction.error.ticketIdMissing" ) );
        }
    }

    @Override
    protected AddAffectedAssetAction createInstanceFrom( ResultActionDefinition definition, GUID taskID )
    {
        String assetId = definition.getProperty( PROPERTY_ASSET_ID );
        String ticketIds = definition.getProperty( "Ticket ID" );
        // The constructor takes the ticket expression first and the asset expression second.
        return new AddAffectedAssetAction( ticketIds, assetId, taskID );
    }

    @Override
    public SummaryInfo getSummary( @Nonnull ResultActionDefinition definition )
    {
        List<SummaryEntry> entries = new ArrayList<>();
        String assetId = definition.getProperty( PROPERTY_ASSET_ID );
        String ticketId = definition.getProperty( "Ticket ID" );
        // A null asset ID is shown as empty text, and the ticket column shows the raw expression,
        // for example "Ticket #{Ticket ID}".
        entries.add( new SummaryEntry( InventoryTaskPlannerMsg.MSG.getMsg( "AddAffectedAssetAction.summary", assetId == null ? "" : assetId ), "Ticket #" + ticketId ) );
        return new SummaryInfo( entries );
    }
}
