/*
 * Builds the detailed web API view of one asset. It starts from the basic entry data inherited
 * from InventoryAssetEntry and adds a flag telling whether attachments exist. It also adds a map
 * of further field values, taken from the field definitions available for the asset's type. Keys
 * already carried by the entry data, keys with no matching asset field, and fields without a value
 * are all left out of that map.
 */
package com.inet.helpdesk.plugins.inventory.server.webapi.data;

import com.inet.annotations.JsonData;
import com.inet.annotations.JsonExcludeNull;
import com.inet.helpdesk.plugins.inventory.client.InventoryAttachments;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetView;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetField;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldDefinition;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.type.AssetTypeManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.type.AssetTypeVO;
import com.inet.helpdesk.plugins.inventory.server.webapi.util.InventoryWebAPIHelper;
import com.inet.plugin.ServerPluginManager;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

@JsonData
@Schema( description = "Response data containing detailed information about an inventory asset" )
public class InventoryAssetResponse extends InventoryAssetEntry {

    /** Keys that are already handled by the entry data, so there is no reason to add them to the fields of the response.*/
    private static List<@Nonnull String> KEYS_TO_EXCLUDE = Arrays.asList(AssetFields.FIELD_TYPE.getKey(), AssetFields.FIELD_PARENT.getKey(), AssetFields.FIELD_IMAGE.getKey());

    /**
     * This flag stays false when the attachments plugin is not loaded.
     */
    @Schema( description = "Whether the asset has any attachments" )
    @JsonExcludeNull
    private boolean hasAttachments;

    @Schema( description = "Map of field keys to their values for the asset, excluding type, parent, and image fields" )
    private Map<String, Object> fields = new HashMap<>();

    /**
     * Creates a new InventoryAssetResponse from the provided asset.
     *
     * @param asset The asset to create a response from
     * @return An InventoryAssetResponse containing the asset's data
     */
    public static InventoryAssetResponse from(AssetView asset) {
        // fillWith looks up the asset type on its own, and the same type is looked up again below
        // to get the list of available fields.
        InventoryAssetResponse response = new InventoryAssetResponse();
        response.fillWith( asset );
        AssetTypeVO assetTypeVO = AssetTypeManager.getInstance().get( asset.getType() );
        List<AssetFieldDefinition> fields = InventoryWebAPIHelper.getAvailableAssetFields( assetTypeVO );

        // The attachment count is only queried when the attachments plugin is loaded, and any
        // count above zero sets the flag.
        if (ServerPluginManager.getInstance().isPluginLoaded( "attachments" ))
            response.hasAttachments = InventoryAttachments.getAttachments( asset.getId() ).size() > 0;
        for (AssetFieldDefinition definition : fields) {
            String key = definition.getFieldKey();
            if( KEYS_TO_EXCLUDE.contains( key ) ) continue;
            AssetField<Object> assetField = AssetFields.getFieldFor( key );
            // Definition keys that have no matching AssetField are skipped instead of failing.
            if( assetField == null ) continue;
            Object value = asset.getValue( assetField );
            // Unset values are skipped. For example, if a type offers type, parent and two other
            // fields and only one of those two has a value, the map holds exactly that one key.
            if (value == null) continue;
            response.fields.put( key, value );
        }
        return response;
    }
}
