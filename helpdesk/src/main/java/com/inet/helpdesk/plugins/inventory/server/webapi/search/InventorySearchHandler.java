/*
 * Runs a text search over inventory assets, limited to what the caller is allowed to see, and
 * returns one page of matching asset ids. handle turns a missing payload or query into empty
 * values and builds a search command for the request's locale. It then adds one more condition:
 * owner equals the current user for callers without INVENTORY_ALL, or any asset type for callers
 * with it. The matching set is cut to the window given by chunkStart and chunkLimit. A flag tells
 * the client whether results remain after that window. The constructor also registers an
 * AvailableSearchTags sub-handler on the same search engine.
 */
package com.inet.helpdesk.plugins.inventory.server.webapi.search;

import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.plugin.InventoryServerPlugin;
import com.inet.helpdesk.plugins.inventory.server.webapi.data.InventorySearchQuery;
import com.inet.helpdesk.plugins.inventory.server.webapi.data.InventorySearchResponse;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.webapi.api.handler.AvailableSearchTags;
import com.inet.plugin.webapi.api.handler.RequestHandlerBase;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.user.UserManager;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Handler for searching inventory assets. Performs text search against asset fields and filters results based on the
 * user's permissions.
 */
@Tag(name = "Inventory", description = "Operations for managing inventory assets")
public class InventorySearchHandler extends RequestHandlerBase<InventorySearchQuery, InventorySearchResponse>
{

    public InventorySearchHandler()
    {
        super( "search" );

        // The supplier asks AssetManager for the search engine each time the tags are needed, not
        // once at construction.
        registerRequestHandler( new AvailableSearchTags( () -> AssetManager.getInstance().getSearchEngine() ) );

    }

    public String getHelpPageKey()
    {
        return "webapi.inventory.search";
    }

    @Override
    @Operation(summary = "Search inventory assets", description = "Searches for inventory assets based on query parameters with pagination support. Users with limited permissions will only see their own assets.", //
        responses = {
                      @ApiResponse(responseCode = "200", description = "Search results retrieved successfully", content = @Content(schema = @Schema(implementation = InventorySearchResponse.class))),
                      @ApiResponse(responseCode = "401", description = "User not authorized to search assets")
                    })
    public InventorySearchResponse handle( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                           @Nullable InventorySearchQuery inputObject, @Nonnull List<String> pathTokens,
                                           boolean previewModeEnabled ) throws IOException
    {
        // A request without a body behaves like an empty query with the default paging from
        // emptyQuery.
        var payload = Objects.requireNonNullElse( inputObject, InventorySearchQuery.emptyQuery() );
        // A null query becomes the empty string, so the command builder always gets text.
        var query = Objects.requireNonNullElse( payload.getQuery(), "" );

        var assetManager = AssetManager.getInstance();
        IndexSearchEngine<GUID> searchEngine = assetManager.getSearchEngine();
        // Read up front, but only used when the caller is limited to their own assets.
        GUID userAccountId = UserManager.getInstance().getCurrentUserAccountID();

        SearchCommand commandBuilder = new TextSearchCommandBuilder( searchEngine, query ).build( ClientLocale.getThreadLocale() );

        boolean canAccessAll = SystemPermissionChecker.checkAccess( InventoryServerPlugin.INVENTORY_ALL );
        // The extra condition is added to the search expression built from the text query, so the
        // text match still applies.
        if( !canAccessAll )
        {
            // restrict the result to assets owned by the current user
            commandBuilder.getSearchExpression().add( new SearchCondition( AssetFields.FIELD_OWNER.getKey(),
                                                                           SearchCondition.SearchTermOperator.Equals, userAccountId ) );
        }
        else
        {
            // match every asset that has a type
            commandBuilder.getSearchExpression().add( new SearchCondition( AssetFields.FIELD_TYPE.getKey(), SearchCondition.SearchTermOperator.StartsWith,
                                                                           "" ) );
        }

        // The search engine returns a Set of ids, so no asset appears twice in the result.
        Set<GUID> searchResult = searchEngine.simpleSearch( commandBuilder );

        // Copies the set into a list so it can be cut by index. The order is whatever order the
        // set yields when iterated.
        List<GUID> entries = new LinkedList<>( searchResult );
        // Both bounds are capped at the list size. With 25 hits, chunkStart 20 and chunkLimit 10
        // the window is 20 to 25. With chunkStart 30 it is 25 to 25, which is empty.
        entries = entries.subList( Math.min( entries.size(), payload.getChunkStart() ),
                                   Math.min( entries.size(), payload.getChunkStart() + payload.getChunkLimit() ) );

        // True only if hits remain after this window. With 25 hits, start 20 and limit 3 it is
        // true (25 > 23); with limit 10 it is false (25 > 30 fails).
        var partialResult = searchResult.size() > payload.getChunkStart() + payload.getChunkLimit();
        return InventorySearchResponse.from( entries, partialResult );
    }

}
