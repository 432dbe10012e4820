/*
 * Builds the web API answer for an asset search from the list of matching asset IDs. It loads all
 * assets in one call and turns each into an InventoryAssetEntry that also carries its type and
 * owner. It also records whether more results exist beyond the current chunk.
 */
package com.inet.helpdesk.plugins.inventory.server.webapi.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetView;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.type.AssetTypeManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.type.AssetTypeVO;
import com.inet.id.GUID;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JsonData
@Schema( description = "Response data for an inventory asset search query" )
public class InventorySearchResponse
{

    @Schema( description = "Whether there are more results available beyond the current chunk" )
    private boolean isPartialResult;

    @Schema( description = "List of matching asset entries" )
    private List<InventoryAssetEntry> entries = new ArrayList<>();

    /**
     * Creates a new InventorySearchResponse from a list of asset IDs and a partial result flag.
     *
     * @param entries The list of asset GUIDs that matched the search
     * @param partialResult Whether there are more results available
     * @return A new InventorySearchResponse instance
     */
    public static InventorySearchResponse from(List<GUID> entries, boolean partialResult) {
        InventorySearchResponse response = new InventorySearchResponse();
        response.isPartialResult = partialResult;
        AssetManager assetManager = AssetManager.getInstance();
        AssetTypeManager assetTypeManager = AssetTypeManager.getInstance();
        // Type lookups are cached by type id for the duration of one call. For example, ten assets
        // of two types cause only two lookups, but a lookup that returns null is not cached and is
        // repeated.
        Map<Integer, AssetTypeVO> knowAssetTypes = new HashMap<>();
        List<AssetView> assets = assetManager.getAssets( entries, true );
        for (AssetView asset: assets) {
            // Null entries in the loaded list are skipped, so the response can hold fewer entries
            // than the IDs passed in.
            if( asset == null )
                continue;
            AssetTypeVO type = knowAssetTypes.computeIfAbsent( asset.getType(), e -> assetTypeManager.get( e ));
            // Unlike the plain entry, every search entry also includes the owner.
            InventoryAssetEntry entry = InventoryAssetEntry.from( asset, type ).addOwner( asset );
            response.entries.add( entry );
        }
        return response;
    }
}
