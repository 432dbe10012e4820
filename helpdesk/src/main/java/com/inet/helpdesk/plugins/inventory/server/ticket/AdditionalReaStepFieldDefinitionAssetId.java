package com.inet.helpdesk.plugins.inventory.server.ticket;

import com.inet.helpdesk.core.ticketmanager.fielddefinitions.AdditionalReaStepFieldDefinition;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.AdditionalReaStepFieldDescription;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetView;
import com.inet.helpdesk.plugins.inventory.server.plugin.InventoryServerPlugin;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.taskplanner.server.api.TaskPlanner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class provides additional ReaStepField descriptors for rea step fields containing an asset id
 */
public class AdditionalReaStepFieldDefinitionAssetId extends AdditionalReaStepFieldDefinition<GUID> {

	/**
	 * Create instance of {@link AdditionalReaStepFieldDefinition}.
	 */
	public AdditionalReaStepFieldDefinitionAssetId() {
		super(AssetFields.FIELD_INVENTORY_ASSETID);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<AdditionalReaStepFieldDescription> convertToDescriptions(ReaStepVO step, Set<Integer> availableStepsIds)
	{
		// Without a step or an asset id, null is returned and no extra entry is shown.
		if (step == null)
			return null;
		GUID assetId = (GUID)step.getValue(AssetFields.FIELD_INVENTORY_ASSETID);
		if (assetId == null)
			return null;

		ArrayList<AdditionalReaStepFieldDescription> list = new ArrayList<>();

		try
		{
			// Both a null asset and AccessDeniedException lead to a null result, so no link is
			// shown for unreadable or unknown assets.
			AssetView asset = AssetManager.getInstance().getAsset(assetId);
            if(asset != null)
            {
				// we have an asset and we have read permissions for it
				Map<String, String> linkValues = new HashMap<>();
				// Relative client path built from the asset id.
				linkValues.put("url", "inventory/asset/" + assetId.toString());
				linkValues.put("iconclass", "icon-additionalreastepfield-inventory");
				linkValues.put("title", InventoryServerPlugin.CLIENT_MSG.getMsg("inventory.integration.ticketlist.additionalreastepfield.assetlink.title", asset.getName()));
				list.add(new AdditionalReaStepFieldDescription("externallink", linkValues));
			}
		}
		catch(AccessDeniedException ade)
		{
			// we are not allowed to read the asset
			return null;
		}

		// An empty list is turned into null, so callers only ever see null for "nothing to show".
		if(list.isEmpty())
		{
			list = null;
		}

		return list;
	}

	/**
	 * Get the task planner service instance.
	 * @return TaskPlanner the service instance
	 */
	protected TaskPlanner getTaskPlannerInstance()
	{
		return TaskPlanner.getInstance();
	}

}
