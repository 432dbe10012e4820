/*
 * Keeps asset field values that come from an owner in step with changes to that owner's user
 * account. When a user's room, cost centre or location changes, a task on the common ForkJoinPool
 * searches for the assets whose owner field holds the user's ID. For each asset it refreshes the
 * cached asset and its ancestors. Under a per-asset lock it then rebuilds the values the affected
 * fields had before the change and sends a change event with an index update through the shared
 * AssetDataCache. Assets that received an event pass the check on to their child assets not owned
 * by the user, recursively.
 */
package com.inet.helpdesk.plugins.inventory.server.internal;

import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetView;
import com.inet.helpdesk.plugins.inventory.server.api.model.MutableAssetData;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetField;
import com.inet.helpdesk.plugins.inventory.server.plugin.InventoryServerPlugin;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.thread.ServerLock;
import com.inet.thread.ThreadUtils;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserEventAdapter;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;

public class InheritedOwnerFieldChangedListener extends UserEventAdapter
{

    /**
     * Maps inheritable asset fields to user fields from which they can be inherited.
     */
    private static final Map<AssetField, UserField> FIELDS = Map.of( //
                                                                     AssetFields.FIELD_ROOM, HDUsersAndGroups.FIELD_ROOM, //
                                                                     AssetFields.FIELD_COSTCENTER, HDUsersAndGroups.FIELD_COST_CENTRE, //
                                                                     AssetFields.FIELD_LOCATION, HDUsersAndGroups.FIELD_LOCATION_ID //
    );

    /**
     * Supplies asset views, is cleared per asset before each check, and sends the change events
     * built here.
     */
    private AssetDataCache cache;

    /**
     * Create a new instance
     *
     * @param cache the cache which should be updated by this listener
     */
    public InheritedOwnerFieldChangedListener( AssetDataCache cache )
    {
        this.cache = cache;
    }

    @Override
    public void userAccountUpdated( @Nonnull UserAccount userAccountBefore, @Nonnull UserAccount userAccountAfter )
    {
        // execute returns at once, so the event caller does not wait for the comparison, searches
        // and cache reloads, which all run inside the task.
        ForkJoinPool.commonPool().execute( () -> {
            if( wasInheritedFieldChanged( userAccountBefore, userAccountAfter ) )
            {
                InventoryServerPlugin.LOGGER.info( "Update inheritable fields in assets of user " + userAccountAfter.getID() );

                // Finds the assets whose owner field equals the user's ID, taken from the account
                // after the change.
                Set<GUID> assetsOfUser = AssetManager.getInstance().getSearchEngine()
                        .simpleSearch( new SearchCommand( new SearchExpression[] { new SearchCondition( AssetFields.FIELD_OWNER.getKey(), SearchCondition.SearchTermOperator.Equals, userAccountAfter.getID() ) } ) );

                // The whole owned set is passed along so that the recursion into child assets can
                // skip assets this loop already handles.
                assetsOfUser.forEach( assetId -> {
                    checkInheritedField( assetsOfUser, assetId, userAccountBefore, userAccountAfter );
                } );

                InventoryServerPlugin.LOGGER.debug( "Update inheritable fields of user " + userAccountAfter.getID() + " completed" );
            }
        } );
    }

    /**
     * For each mapped user field that differs, decides by the asset's value source and owner
     * whether the asset's shown value moved, and records its previous value in oldData. If any
     * field qualified, it sends an event from the old view to the current one, then checks the
     * child assets the same way.
     */
    private void checkInheritedField( Set<GUID> assetsOfUser, GUID assetId, @Nonnull UserAccount userAccountBefore, @Nonnull UserAccount userAccountAfter )
    {
        // Runs before this asset's lock is taken, so that cache.get below loads current data for
        // the asset and for every ancestor it may inherit from.
        clearCacheDeep( assetId );
        boolean sendUpdate = false;
        // The lock key is "device" plus the asset ID, the same key clearCacheDeep uses, so reading
        // the asset and sending its event are serialized per asset.
        try (ThreadUtils.Semaphore s = ThreadUtils.getSemaphore( "device" + assetId ); ServerLock lock = ThreadUtils.getLock( s ))
        {
            AssetView asset = cache.get( assetId );
            if( asset == null )
            {
                // An asset missing from the cache gets no event, and because sendUpdate stays
                // false its children are not visited.
                return;
            }
            // Holds only the fields whose shown value moved with the user change; every other
            // field of the old view comes from the current asset.
            MutableAssetData oldData = new MutableAssetData();
            for( Map.Entry<AssetField, UserField> fieldEntry : FIELDS.entrySet() )
            {
                Object oldValue = userAccountBefore.getValue( fieldEntry.getValue() );
                Object newValue = userAccountAfter.getValue( fieldEntry.getValue() );

                if( Objects.equals( newValue, oldValue ) )
                {
                    continue;
                }
                // Case one: the asset takes the field from its owner and belongs to this user, so
                // its value followed the user's change.
                if( asset.isInherited( fieldEntry.getKey() ) == AssetView.ValueSource.Owner
                    && Objects.equals( asset.getOwner(), userAccountBefore.getID() ) )
                {
                    sendUpdate = true;
                    // An empty old user value means the asset showed what its parent chain
                    // supplied, so that value is reconstructed; e.g. a room going from empty to R2
                    // records the room found among the parents.
                    if( isNull( oldValue ) )
                    {
                        oldData.put( fieldEntry.getKey(), guessOldValue( asset, fieldEntry.getKey(), asset.getValue( AssetFields.FIELD_OWNER ) ) );
                    }
                    else
                    {
                        oldData.put( fieldEntry.getKey(), oldValue );
                    }
                }
                else if( isNull( newValue ) && Objects.equals( asset.getOwner(), userAccountBefore.getID() ) )
                {
                    // Reached when the user's new value is empty and the asset belongs to this
                    // user but is not marked as owner-inherited. Only an asset without its own
                    // value is counted, with the user's old value as its previous value.
                    if( isNull( asset.getOwnValue( fieldEntry.getKey() ) ) )
                    {
                        sendUpdate = true;
                        oldData.put( fieldEntry.getKey(), oldValue );
                    }
                }
                else if( asset.isInherited( fieldEntry.getKey() ) == AssetView.ValueSource.Parent
                         && !Objects.equals( asset.getOwner(), userAccountBefore.getID() ) )
                {
                    // Case three: an asset owned by someone else, reached through the child
                    // recursion, takes the field from its parent, so the user's old value is
                    // recorded as its previous value.
                    sendUpdate = true;
                    oldData.put( fieldEntry.getKey(), oldValue );
                }
            }

            if( sendUpdate )
            {
                // Overlays oldData on the current asset to form the pre-change view; the cast
                // requires the cache to return AssetViewImpl instances.
                AssetViewImpl oldView = AssetViewImpl.create( (AssetViewImpl)asset, oldData );
                cache.sendChangedEvendAndNotifyIndex( oldView, asset );
            }
        }
        // Children are visited only after the lock is released, so this path never holds two asset
        // locks at once.
        if( sendUpdate )
        {
            Set<GUID> childAssets = AssetManager.getInstance().getSearchEngine()
                    .simpleSearch( new SearchCommand( new SearchExpression[] { new SearchCondition( AssetFields.FIELD_PARENT.getKey(), SearchCondition.SearchTermOperator.Equals, assetId ) } ) );
            // Children owned by this user are dropped because the outer loop already checks them.
            childAssets.removeAll( assetsOfUser );
            childAssets.forEach( childAssetId -> checkInheritedField( assetsOfUser, childAssetId, userAccountBefore, userAccountAfter ) );
        }
    }

    /**
     * ensures that the cache contains the newest value of the given GUID and all recursive parent assets.
     */
    private void clearCacheDeep( GUID assetId )
    {
        AssetView asset = cache.get( assetId );
        if( asset == null )
        {
            return;
        }
        // Recursing before clearing means the root ancestor is cleared first and this asset last.
        if( asset.getParentID() != null )
        {
            clearCacheDeep( asset.getParentID() );
        }
        try (ThreadUtils.Semaphore s = ThreadUtils.getSemaphore( "device" + assetId ); ServerLock lock = ThreadUtils.getLock( s ))
        {
            cache.clearCache( assetId );
        }
    }

    /**
     * Null and any string that StringFunctions.isEmpty accepts both count as no value; values of
     * other types always count as present.
     */
    private boolean isNull( Object oldValue )
    {
        return oldValue == null || oldValue instanceof String && StringFunctions.isEmpty( (String)oldValue );
    }

    /**
     * Checks whether any of the inheritable user fields differs between the two states of the user.
     *
     * @param userAccountBefore the user before the change
     * @param userAccountAfter the user after the change
     * @return true if at least one inheritable field was changed
     */
    private boolean wasInheritedFieldChanged( UserAccount userAccountBefore, UserAccount userAccountAfter )
    {
        for( UserField<?> field : FIELDS.values() )
        {
            if( !Objects.equals( userAccountBefore.getValue( field ), userAccountAfter.getValue( field ) ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Determines the previous value of the field by walking up the parent assets.
     *
     * @param asset the asset to start with
     * @param field the inherited field
     * @param ownerId the owner of the asset
     * @return the guessed old value or null
     */
    private Object guessOldValue( AssetView asset, AssetField field, GUID ownerId )
    {
        if( asset.getParentID() != null )
        {
            AssetView parent = cache.get( asset.getParentID() );
            // A parent missing from the cache, or one with an empty value, ends the walk with
            // null.
            if( parent != null && !isNull( parent.getValue( field ) ) )
            {
                // A parent that took the value from the same owner also holds the changed value,
                // so the walk continues upward, as it does for a parent that inherits from its own
                // parent.
                if( Objects.equals( ownerId, parent.getValue( AssetFields.FIELD_OWNER ) ) && parent.isInherited( field ) == AssetView.ValueSource.Owner )
                {
                    return guessOldValue( parent, field, ownerId );
                }
                else if( parent.isInherited( field ) == AssetView.ValueSource.Parent )
                {
                    return guessOldValue( parent, field, ownerId );
                }
                // e.g. asset A under B under C, where B inherits from the same owner and C holds
                // R1 as its own value: the walk passes B and returns R1.
                return parent.getValue( field );
            }
        }
        return null;
    }

}
