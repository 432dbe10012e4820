/*
 * Holds the parameters of an inventory asset search: the query text and a result window given by a
 * start index and a maximum count. The constructor is private, so code outside the class gets an
 * instance only through emptyQuery or JSON binding.
 */
package com.inet.helpdesk.plugins.inventory.server.webapi.data;

import com.inet.annotations.JsonData;

import io.swagger.v3.oas.annotations.media.Schema;

@JsonData
@Schema( description = "Query parameters for searching inventory assets" )
public class InventorySearchQuery
{

    @Schema( description = "The search query string to find matching assets" )
    private String query;

    @Schema( defaultValue = "50", description = "Maximum number of results to return" )
    private int chunkLimit = 50;

    @Schema( defaultValue = "0", description = "Starting index for pagination" )
    private int chunkStart = 0;

    private InventorySearchQuery()
    {
    }

    /**
     * Creates a new empty InventorySearchQuery.
     *
     * @return A new empty InventorySearchQuery instance
     */
    public static InventorySearchQuery emptyQuery()
    {
        return new InventorySearchQuery();
    }

    public String getQuery()
    {
        return query;
    }

    public int getChunkLimit()
    {
        return chunkLimit;
    }

    public int getChunkStart()
    {
        return chunkStart;
    }

}
