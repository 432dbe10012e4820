/*
 * Converts the history steps of an asset into a JSON list for the web API. The response is itself
 * an ArrayList, so it serializes as a plain array. Each entry copies the user, the change text and
 * the date of one step, in the same order as the input list.
 */
package com.inet.helpdesk.plugins.inventory.server.webapi.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.inventory.server.api.model.HistoryStep;
import com.inet.id.GUID;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;

@JsonData
@Schema( description = "List of history entries for an inventory asset" )
public class InventoryAssetHistoryResponse extends ArrayList<InventoryAssetHistoryResponse.HistoryEntry>
{

    /**
     * Creates a new InventoryAssetHistoryResponse based on a list of HistoryStep entries.
     *
     * @param entries The list of history steps
     * @return A new InventoryAssetHistoryResponse instance
     */
    public static InventoryAssetHistoryResponse from( List<HistoryStep> entries )
    {
        InventoryAssetHistoryResponse response = new InventoryAssetHistoryResponse();
        // An empty input list yields an empty response.
        for( HistoryStep historyStep : entries )
        {
            response.add( new HistoryEntry( historyStep ) );
        }
        return response;
    }

    @JsonData
    @Schema( description = "A single history entry representing a change to an asset" )
    protected static class HistoryEntry
    {
        /**
         * The user, change and timestamp are set only by the constructor, from a single history
         * step.
         */
        @Schema( required = true, description = "The GUID of the user who made the change" )
        private GUID   userId;
        @Schema( required = true, description = "Description of the change that was made" )
        private String change;
        @Schema( required = true, description = "Timestamp when the change was made" )
        private long   timestamp;

        protected HistoryEntry( HistoryStep historyStep )
        {
            userId = historyStep.getUser();
            change = historyStep.getChange();
            // The step's date is stored unchanged as the long timestamp.
            timestamp = historyStep.getDate();
        }
    }
}
