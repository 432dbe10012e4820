/*
 * Registers the attachment action, declares that it accepts FILE results, and shows a single asset
 * ID field supplied by AssetTaskPlannerSupport. validate, createInstanceFrom and getSummary all
 * read the same "assetId" property. Validation is delegated to
 * AssetTaskPlannerSupport.validateAssetId, and the factory passes the raw value to
 * AddAttachmentToAssetAction. The action is offered only while
 * AssetTaskPlannerSupport.isAvailable() returns true.
 */
package com.inet.helpdesk.plugins.inventory.server.taskplanner.action.addattachment;

import com.inet.helpdesk.plugins.inventory.server.taskplanner.AssetTaskPlannerSupport;
import com.inet.helpdesk.plugins.inventory.server.taskplanner.i18n.InventoryTaskPlannerMsg;
import com.inet.id.GUID;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.action.ResultActionInfo;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Factory for add Attachment task planner action
 *
 */
public class AddAttachmentToAssetActionFactory extends ResultActionFactory<AddAttachmentToAssetAction>
{
    /**
     * Extension ID for {@link com.inet.taskplanner.server.api.action.ResultActionDefinition}
     */
    public static final String EXTENSION_NAME = "result.helpdesk.inventory.addattachment";

    /**
     * Create new Instance
     */
    public AddAttachmentToAssetActionFactory()
    {
        super( EXTENSION_NAME );
    }

    @Override
    public List<ResultFlavor> getSupportedFlavors( ResultActionDefinition definition )
    {
        // FILE is the only result flavor that AddAttachmentToAssetAction reads, and it casts those
        // results to FileResult.
        return List.of( ResultFlavor.FILE );
    }

    @Override
    public ResultActionInfo getInformation( @Nullable GUID taskID )
    {
        // The icon and the single asset ID field come from the shared AssetTaskPlannerSupport
        // helpers rather than being built here.
        return new ResultActionInfo( getExtensionName(),
                                     InventoryTaskPlannerMsg.MSG.getMsg( "AssetAttachment.actionName" ),
                                     InventoryTaskPlannerMsg.MSG.getMsg( "AssetAttachment.actionDescription" ),
                                     AssetTaskPlannerSupport.icon(),
                                     "taskplanner.action.inventory.add-result-as-attachment",
                                     List.of( AssetTaskPlannerSupport.assetIdField() ) );
    }

    /**
     * The task ID is not consulted, so unlike AddAffectedAssetActionFactory no placeholder case is
     * accepted in place of an asset ID.
     */
    @Override
    protected void validate( @Nonnull ResultActionDefinition definition, @Nullable GUID taskID )
                                                                                             throws ValidationException
    {
        // validate asset id
        AssetTaskPlannerSupport.validateAssetId( definition.getProperty( "assetId" ) );
    }

    @Override
    protected AddAttachmentToAssetAction createInstanceFrom( @Nonnull ResultActionDefinition definition,
                                                             @Nullable GUID taskID )
    {
        // The property is passed unchanged, and the asset is looked up only when the action runs.
        return new AddAttachmentToAssetAction( definition.getProperty( "assetId" ) );
    }

    @Override
    public SummaryInfo getSummary( @Nonnull ResultActionDefinition definition )
    {
        // The summary is one entry that pairs the asset ID label with the raw configured value.
        return new SummaryInfo( List.of( new SummaryEntry( InventoryTaskPlannerMsg.MSG.getMsg( "AssetTask.assetId" ),
                                                           definition.getProperty( "assetId" ) ) ) );
    }

    @Override
    public boolean isAvailable()
    {
        // Hides this action from the task planner whenever AssetTaskPlannerSupport reports that it
        // is unavailable.
        return AssetTaskPlannerSupport.isAvailable();
    }
}
