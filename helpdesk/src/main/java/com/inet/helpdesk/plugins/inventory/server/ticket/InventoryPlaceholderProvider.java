/*
 * Supplies task planner placeholders that describe the asset referenced by an action's rea step.
 * The keys are the fixed id and name placeholders plus one per registered asset field definition,
 * all under the "action.asset." prefix. getAdditionalPlaceholderKeys and getPlaceholderValuesFor
 * both take the field definitions from getDeviceFieldDefinitions, so the advertised keys match the
 * filled ones. Ticket scope contributes no values.
 */
package com.inet.helpdesk.plugins.inventory.server.ticket;

import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetView;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldDefinition;
import com.inet.helpdesk.plugins.taskplanner.server.placeholder.PlaceholderProvider;
import com.inet.id.GUID;
import com.inet.plugin.DynamicExtensionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * PlaceholderProvider for use with inventory properties provide values that changed by actions.
 */
public class InventoryPlaceholderProvider implements PlaceholderProvider
{

    /**
     * Every key shares this prefix, so a field definition with key k yields the placeholder
     * action.asset.k.
     */
    String PROPERTY_PLACEHOLDER_ACTION_PREFIX = "action.asset.";
    String PROPERTY_PLACEHOLDER_ACTION_ASSET_ID = PROPERTY_PLACEHOLDER_ACTION_PREFIX + "id";
    String PROPERTY_PLACEHOLDER_ACTION_ASSET_NAME = PROPERTY_PLACEHOLDER_ACTION_PREFIX + "name";

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull List<String> getAdditionalPlaceholderKeys()
    {
        // Double-brace initialization creates an anonymous ArrayList subclass whose first two
        // entries are the id and name keys; the field keys follow in sorted order.
        ArrayList<String> keys = new ArrayList<String>() {
            {
                add(PROPERTY_PLACEHOLDER_ACTION_ASSET_ID);
                add(PROPERTY_PLACEHOLDER_ACTION_ASSET_NAME);
            }
        };
        getDeviceFieldDefinitions().stream().map(d -> PROPERTY_PLACEHOLDER_ACTION_PREFIX + d.getFieldKey()).forEach(keys::add);
        return keys;
    }

    /**
     * Returns the asset field definitions, sorted by priority and label.
     */
    List<@Nonnull AssetFieldDefinition> getDeviceFieldDefinitions()
    {
        List<@Nonnull AssetFieldDefinition> deviceFields = DynamicExtensionManager.getInstance().get(AssetFieldDefinition.class);
        // Lower priority comes first, and ties are ordered by label ignoring case, so the key
        // order is stable for equal priorities.
        deviceFields.sort((left, right) -> {
            int compare = Integer.compare(left.getPriority(), right.getPriority());
            if(compare == 0)
                compare = String.CASE_INSENSITIVE_ORDER.compare(left.getLabel(), right.getLabel());
            return compare;
        });
        return deviceFields;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull Map<String, String> getPlaceholderValuesFor( ActionVO action, ReaStepVO reastepdata, ReaStepTextVO reasteptext )
    {
        Map<String,String> props = new HashMap<>();
        // Both keys start out empty, so they are present even when there is no step, no asset id
        // or no asset.
        props.put(PROPERTY_PLACEHOLDER_ACTION_ASSET_ID, "");
        props.put(PROPERTY_PLACEHOLDER_ACTION_ASSET_NAME, "");
        if(reastepdata != null)
        {
            GUID value = (GUID)reastepdata.getValue(AssetFields.FIELD_INVENTORY_ASSETID);
            if (value != null)
            {
                // The id is filled as soon as the step names an asset, even if the lookup below
                // finds none.
                props.put(PROPERTY_PLACEHOLDER_ACTION_ASSET_ID, value.toString());

                AssetView asset = getAssetManager().getAsset(value);
                // Name and per-field values are added only for an asset that was found; otherwise
                // the field keys are absent from the map.
                if (asset != null) {
                    props.put(PROPERTY_PLACEHOLDER_ACTION_ASSET_NAME, asset.getName());
                    getDeviceFieldDefinitions().stream().forEach(d -> props.put(PROPERTY_PLACEHOLDER_ACTION_PREFIX + d.getFieldKey(), d.getDisplayValue(asset)));
                }
            }
        }

        return props;
    }

    /**
     * Protected so a subclass can supply the asset manager used for the lookup.
     */
    protected AssetManager getAssetManager(){
        return AssetManager.getInstance();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull Map<String, String> getPlaceholderValuesFor( TicketVO ticket )
    {
        // nothing changes for ticket scope
        return new HashMap<>();
    }

}
