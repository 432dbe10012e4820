/*
 * Builds and hands out the inventory search index over assets. init must be called once with the
 * asset cache. It creates the index and registers tags: the tags of every AssetField extension,
 * the asset ID as primary tag, children, archived and import flag, and suggested user tags joined
 * through the owner field. It then loads the cache data while reporting start, finish or failure
 * to the veto. Its finally block marks initialization done and wakes the threads waiting in
 * getSearchEngine. Afterwards the asset tags are joined into the ticket index under
 * "affectedassets".
 */
package com.inet.helpdesk.plugins.inventory.server.internal.search;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetField;
import com.inet.helpdesk.plugins.inventory.server.api.search.SearchTagArchived;
import com.inet.helpdesk.plugins.inventory.server.api.search.SearchTagImportFlag;
import com.inet.helpdesk.plugins.inventory.server.internal.AssetDataCache;
import com.inet.helpdesk.plugins.inventory.server.plugin.InventoryServerPlugin;
import com.inet.helpdesk.usersandgroups.HelpDeskReindexKeyGenerator;
import com.inet.id.GUID;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.search.SearchTag;
import com.inet.search.command.JoinTokenMatcher;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.tokenizers.CollectionSearchTokenizer;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * A search engine for Assets
 *
 */
@InternalApi
public class AssetSearchEngine
{
    /**
     * Created in init before loading starts, so it is already set when getSearchEngine returns
     * after a failed load.
     */
    private IndexSearchEngine<GUID> searchEngine;

    /**
     * key of the search tag used to retrieve children
     */
    public static final String KEY_CHILDREN = "children";

    private AssetDataCache searchDataCache;

    /**
     * Set only inside init's finally block while holding this object's monitor; getSearchEngine
     * waits on that monitor until it is true.
     */
    private boolean initializationDone = false;

    /**
     * Create a new instance
     */
    public AssetSearchEngine()
    {
    }

    private IndexSearchEngine<GUID> createSearchEngine()
    {
        return new IndexSearchEngine<>( "inventorysearch", createReindexKey(), false, GUID.class, false );
    }

    /**
     * Protected so that a subclass can supply a different reindex key.
     */
    protected String createReindexKey()
    {
        return HelpDeskReindexKeyGenerator.createReindexKey( false );
    }

    /**
     * Init the search engine of this Manager
     */
    public void init( AssetDataCache cache, AssetVetoPower veto )
    {
        if( cache == null )
        {
            throw new IllegalArgumentException( "search data cache must not be null" );
        }
        // A second init call is rejected, because the cache field is already set by then.
        if( searchDataCache != null )
        {
            throw new IllegalStateException( "search data cache is already set" );
        }
        this.searchDataCache = cache;
        this.searchEngine = createSearchEngine();
        // Any failure while adding tags or loading data is reported to the veto as failed and
        // logged, but it is not rethrown to the caller.
        try
        {
            // Checked IOExceptions cannot leave the lambda, so they are wrapped as
            // UncheckedIOException.
            DynamicExtensionManager.getInstance().get( AssetField.class ).stream().map( f -> f.getSearchTag() ).filter( Objects::nonNull ).forEach( tag -> {
                try
                {
                    searchEngine.addTag( tag );
                }
                catch( IOException e )
                {
                    throw new UncheckedIOException( e );
                }
            } );

            // Fields that have an entry search tag contribute it as an additional tag.
            DynamicExtensionManager.getInstance().get( AssetField.class ).stream().filter( AssetField::hasEntrySearchTag ).map( AssetField::getEntrySearchTag ).forEach( tag -> {
                try
                {
                    searchEngine.addTag( tag );
                }
                catch( IOException e )
                {
                    throw new UncheckedIOException( e );
                }
            } );

            // The asset ID tag is added and then made the primary tag of the index.
            SearchTag idTag = new SearchTagAssetId();
            searchEngine.addTag( idTag );
            searchEngine.setPrimaryTag( idTag );

            searchEngine.addTag( new SearchTag( KEY_CHILDREN, new CollectionSearchTokenizer(), 0 ) );
            searchEngine.addTag( new SearchTagArchived() );
            searchEngine.addTag( new SearchTagImportFlag() );

            // The suggested tags of the user index, except "allowedactions", are joined into this
            // index via the owner field key.
            Set<String> userFields = UserManager.getInstance().getSearchEngine().getTags().stream().filter( tag -> tag.isSuggestedTag() ).map( tag -> tag.getTag() ).collect( Collectors.toSet() );
            userFields.remove( "allowedactions" );
            JoinTokenMatcher.addToIndex( searchEngine, AssetFields.FIELD_OWNER.getKey(), UserManager.getInstance().getSearchEngine(), userFields, true );
            // The veto status brackets the data load, so the veto reports initialization as
            // finished only after setData returns.
            veto.getIndexVeto().setStatusToStartingInitOfIndex( searchEngine );
            searchEngine.setData( cache, 4 );
            veto.getIndexVeto().setStatusToFinishedInitOfIndex();
        }
        catch( Throwable ex )
        {
            veto.getIndexVeto().setStatusToFailedInitOfIndex();
            InventoryServerPlugin.LOGGER.fatal( ex );
        }
        finally
        {
            // Runs after a failure too, so waiting callers are released either way.
            synchronized( this )
            {
                initializationDone = true;
                notifyAll();
            }
        }

        // Runs outside the try block, after initialization is marked done; exceptions from here
        // reach the caller of init.
        IndexSearchEngine<Integer> parentSearchEngine = TicketManager.getReaderForSystem().getSearchEngine();
        Set<String> childTags = searchEngine.getTags().stream().filter( tag -> tag.isSuggestedTag() ).map( tag -> tag.getTag() ).collect( Collectors.toSet() );
        JoinTokenMatcher.addToIndex( parentSearchEngine, "affectedassets", searchEngine, childTags, true );
    }

    /**
     * Gets the search engine from this manager
     *
     * @return the search engine, not <code>null</code>
     */
    public @Nonnull IndexSearchEngine<GUID> getSearchEngine()
    {
        // Fast path that skips the monitor once initialization is done.
        if( !initializationDone )
        {
            synchronized( this )
            {
                // The loop re-checks the flag after each wake-up, so a wake-up without
                // initialization keeps waiting.
                while( !initializationDone )
                {
                    try
                    {
                        wait();
                    }
                    catch( InterruptedException e )
                    {
                        // An interrupt while waiting ends the call with an IllegalStateException
                        // wrapping the interruption.
                        throw new IllegalStateException( e );
                    }
                }
            }
        }
        return searchEngine;
    }
}
