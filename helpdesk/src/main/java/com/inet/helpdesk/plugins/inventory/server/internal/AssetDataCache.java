package com.inet.helpdesk.plugins.inventory.server.internal;

import com.inet.cache.MemoryStoreMap;
import com.inet.helpdesk.plugins.inventory.server.api.AssetListener;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AbstractAsset;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetVO;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetView;
import com.inet.helpdesk.plugins.inventory.server.api.model.HistoryStep;
import com.inet.helpdesk.plugins.inventory.server.api.model.MutableAssetData;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetField;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldDefinition;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldWithDefinition;
import com.inet.helpdesk.plugins.inventory.server.api.search.SearchTagArchived;
import com.inet.helpdesk.plugins.inventory.server.eventlog.AssetEventLog;
import com.inet.helpdesk.plugins.inventory.server.plugin.InventoryServerPlugin;
import com.inet.id.GUID;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.search.AbstractSearchDataCache;
import com.inet.search.SearchDataCacheChangeListener;
import com.inet.thread.ServerLock;
import com.inet.thread.ThreadUtils;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Cache for the device DAO {@link AssetDAO}
 */
public class AssetDataCache extends AbstractSearchDataCache<GUID>
{

  private static final int HISTORY_STEP_MAX_LENGTH = 300;

  private AssetDAO dao;

  private MemoryStoreMap<GUID, AssetView> cache = new MemoryStoreMap(300, true);

  private MemoryStoreMap<GUID, List<HistoryStep>> historyCache = new MemoryStoreMap(300, true);

  private boolean isIndexing;

  /**
   * Create a new cache
   * @param dao the dao for the device
   */
  public AssetDataCache( AssetDAO dao )
  {
    this.dao = dao;
  }

  @Override
  public Map<String, Object> getCacheEntry( @Nonnull GUID cacheId )
  {
    return map( get( cacheId ) );
  }

  public Iterator<GUID> iterator()
  {
    // While a full pass over all ids runs, cached views expire after 5 instead of 300, so views
    // loaded during the pass do not stay in memory long.
    isIndexing = true;
    cache.setTimeout( 5, true );
    return new Iterator<GUID>()
    {

      private final Iterator<GUID> it = dao.getAssetIdIterator();

      @Override
      public boolean hasNext()
      {
        boolean hasNext = it.hasNext();
        if( !hasNext )
        {
          // The normal timeout is restored only once hasNext() has returned false.
          isIndexing = false;
          cache.setTimeout( 300, true );
        }
        return hasNext;
      }

      @Override
      public GUID next()
      {
        return it.next();
      }

      @Override
      protected void finalize() throws Throwable
      {
        super.finalize();
        // Runs only when the iterator is garbage collected, so an iterator that is dropped early
        // keeps the short timeout until then. The flag is shared by all iterators, so one iterator
        // finishing ends indexing mode for all of them.
        if( isIndexing )
        {
          isIndexing = false;
          cache.setTimeout( 300, true );
        }
      }
    };
  }

  /**
   * Get the device with all fields
   * @param id id of the device
   * @return the view of the device
   */
  public @Nullable AssetView get( GUID id )
  {
    AssetView deviceVO = cache.get( id );
    if( deviceVO == null )
    {
      // The cache is not checked again after the lock is taken, so threads that miss at the same
      // time each load from the DAO, one after another, and the last put wins.
      try( ThreadUtils.Semaphore s = ThreadUtils.getSemaphore( "device" + id );
           ServerLock lock = ThreadUtils.getLock( s ) )
      {
        // When the DAO has no device, nothing is cached and null is returned, so the next call
        // goes to the DAO again.
        deviceVO = AssetViewImpl.create( dao.get( id ) );
        if( deviceVO != null )
        {
          cache.put( id, deviceVO );
        }
      }
    }
    return deviceVO;
  }

  /**
   * create a device
   * @param id the new id of the device
   * @param idInt the new int id of the device
   * @param data the data of the new device
   * @param extensionTasks a list of additional tasks
   * @return the view of the new device
   */
  public AssetView create( GUID id, int idInt, MutableAssetData data, List<AssetManager.AdditionalTask> extensionTasks )
  {
    long time = System.currentTimeMillis();
    GUID user = getCurrentUser();

    AssetView oldParent = null;
    // The parent is read before dao.create, so oldParent is the state without the new child and
    // serves as the old value in the parent's change event.
    if( data.get( AssetFields.FIELD_PARENT ) != null )
    {
      oldParent = get( data.get( AssetFields.FIELD_PARENT ) );
    }

    HistoryStep step = new HistoryStep( idInt, time, user, AssetManager.MSG.getMsg( "manager.history.create" ) );
    AssetVO newDevice = dao.create( idInt, id, data, step );
    AssetView newView = AssetViewImpl.create( newDevice );
    cache.put( id, newView );
    Set<Runnable> eventActions = new HashSet<>();

    if( oldParent != null )
    {
      // handleNewChildDevice checks that this thread holds the parent's lock.
      try( ThreadUtils.Semaphore s = ThreadUtils.getSemaphore( "device" + oldParent.getId() );
           ServerLock lock = ThreadUtils.getLock( s ) )
      {
        eventActions.add( handleNewChildDevice( time, user, newDevice, oldParent ) );
      }
    }

    extensionTasks.forEach( t -> t.accept( newView, (Consumer<HistoryStep>)( extraStep ) -> dao.addHistoryStep( extraStep ) ) );

    for( SearchDataCacheChangeListener<GUID> searchDataCacheChangeListener : getListeners() )
    {
      searchDataCacheChangeListener.entryAdded( id, map( newView ) );
    }
    // A null old value marks a creation. The parent's events run after the parent lock has been
    // released.
    sendDeviceEvent( null, newView );
    eventActions.forEach( Runnable::run );
    return newView;
  }

  /**
   * transform the view of the device to a map so it can be used by the search
   * @param view the view of the device
   * @return the map of the view
   */
  private Map<String, Object> map( AssetView view )
  {
    Map<String, Object> map = new HashMap<>();
    DynamicExtensionManager.getInstance().get( AssetField.class ).forEach( f ->
    {
      Object value = view.getValue( f );
      // Fields that are not visible for the asset's type are indexed as null, even if a value is
      // stored.
      if( f instanceof AssetFieldDefinition && !((AssetFieldDefinition)f).isVisibleInType( view.getType() ) )
      {
        value = null;
      }
      map.put( f.getKey(), value );
      if( f.hasEntrySearchTag() )
      {
        map.put( f.getEntrySearchKey(), value );
      }
    } );
    map.put("deviceid", view.getId().toString());
    map.put( "children", view.getChildAssetIDs() );
    map.put( "archived", SearchTagArchived.valueAsInt( view.isArchived() ) );
    return map;
  }

  /**
   * Update a device
   * @param id device id to update
   * @param data data to write to the device
   * @param extensionTasks a list of additional tasks
   */
  public void update( GUID id, MutableAssetData data, List<AssetManager.AdditionalTask> extensionTasks )
  {
    long time = System.currentTimeMillis();
    GUID user = getCurrentUser();
    AssetView oldValue = get( id );
    if( oldValue == null )
    {
      throw new IllegalArgumentException( "No device exists with id " + id );
    }
    List<AssetField<Object>> affectedFields = new ArrayList<>();

    List<AssetView> affectedChilds = new ArrayList<>();
    // Changing an inherited field or the parent affects all nested children, so they are collected
    // before locking and are then locked and reindexed too.
    if( wasInheritedFieldChanged( data ) )
    {
      getAllChildrenAsView( oldValue, affectedChilds );
    }

    // A change counts only if the key is present and the value differs, so setting the same parent
    // again is no parent change.
    boolean parentWasChanged =
        data.containsKey( AssetFields.FIELD_PARENT ) && !Objects.equals( oldValue.getParentID(), data.get( AssetFields.FIELD_PARENT ) );

    List<ThreadUtils.Semaphore> locks = new ArrayList<>();
    locks.add( ThreadUtils.getSemaphore( "device" + id ) );
    if( parentWasChanged )
    {
      if( oldValue.getParentID() != null )
      {
        locks.add( ThreadUtils.getSemaphore( "device" + oldValue.getParentID() ) );
      }
      if( data.get( AssetFields.FIELD_PARENT ) != null )
      {
        locks.add( ThreadUtils.getSemaphore( "device" + data.get( AssetFields.FIELD_PARENT ) ) );
      }
    }
    for( AssetView affectedChild : affectedChilds )
    {
      locks.add( ThreadUtils.getSemaphore( "device" + affectedChild.getId() ) );
    }

    // All locks are taken in one call: the device, the old and new parent, and every collected
    // descendant.
    boolean changedMeanwhile = false;
    try( ServerLock s = ThreadUtils.getMultipleLocks( locks ) )
    {
      // Another thread may have changed the device after it was read above, so that these locks
      // and the old state do not fit it any more; then the update starts again on its current
      // state once these locks are released.
      changedMeanwhile = !oldValue.equals( get( id ) );
      if( changedMeanwhile )
      {
        return;
      }
      AssetView oldParentBeforeChange = null;
      AssetView newParentBeforeChange = null;
      // Both parents are read under the lock and before dao.update, so they hold the state before
      // the change.
      if( parentWasChanged )
      {
        if( oldValue.getParentID() != null )
        {
          oldParentBeforeChange = get( oldValue.getParentID() );
        }

        if( data.get( AssetFields.FIELD_PARENT ) != null )
        {
          newParentBeforeChange = get( data.get( AssetFields.FIELD_PARENT ) );
        }
      }


      AssetVO newDevice = dao.update( id, oldValue.getIntID(), data );
      AssetView newView = AssetViewImpl.create( newDevice );
      cache.put( id, newView );
      Set<Runnable> eventActions = new HashSet<>();

      if( parentWasChanged )
      {
        if( oldParentBeforeChange != null )
        {
          // Removing the cached entry makes the next get reload the old parent from the DAO
          // without this child.
          cache.remove( oldParentBeforeChange.getId() );
          dao.addHistoryStep(
              new HistoryStep( oldParentBeforeChange.getIntID(), time, user, AssetManager.MSG.getMsg( "manager.history.removeChild", newDevice.getName() ) ) );
          historyCache.remove( oldParentBeforeChange.getId() );
          final AssetView oldParentBeforeChangeX = oldParentBeforeChange;
          AssetView oldParentAfterChange = get( oldParentBeforeChangeX.getId() );
          for( SearchDataCacheChangeListener<GUID> searchDataCacheChangeListener : getListeners() )
          {
            searchDataCacheChangeListener.entryChanged( oldParentBeforeChange.getId(), map( oldParentBeforeChange ),
                                                        map( oldParentAfterChange ) );
          }
          eventActions.add( () -> sendDeviceEvent( oldParentBeforeChangeX, oldParentAfterChange ) );
        }
        if( newParentBeforeChange != null )
        {
          eventActions.add( handleNewChildDevice( time, user, newDevice, newParentBeforeChange ) );
        }
      }

      for( AssetField<Object> field : data.getIncludedFields() )
      {
        // Unchanged fields create no history step and do not appear in the event log.
        if( Objects.equals( oldValue.getValue( field ), data.get( field ) ) )
        {
          continue;
        }

        affectedFields.add( field );
        String changeStepText = field.createFieldChangeStepText( oldValue.getValue( field ), data.get( field ) );
        // A null text means the field wants no history step for this change.
        if( changeStepText != null )
        {
          HistoryStep step = new HistoryStep( newDevice.getIntID(), time, user, historyMaxLength( changeStepText ) );
          dao.addHistoryStep( step );
        }
      }

      extensionTasks.forEach( t -> t.accept( newView, (Consumer<HistoryStep>)( step ) -> dao.addHistoryStep( step ) ) );

      historyCache.remove( id );

      // Same check as before locking, so affectedChilds is filled exactly when it is needed here.
      if( wasInheritedFieldChanged( data ) )
      {
        eventActions.addAll( notifyChildAssetsThatInheritedFieldsWereChanged( affectedChilds ) );
      }

      sendChangedEvendAndNotifyIndex( oldValue, newView );
      eventActions.forEach( Runnable::run );
    }
    finally
    {
      if( changedMeanwhile )
      {
        update( id, data, extensionTasks );
      }
    }
    // Logged after all locks are released.
    AssetEventLog.AssetChanged.log( oldValue, affectedFields );
  }

  private GUID getCurrentUser()
  {
    GUID user = UserManager.getInstance().getCurrentUserAccountID();
    // Changes made by the privileged account are recorded with a null user.
    if( UserManager.PRIVILEGED_ACCOUNT_ID.equals( user ) )
    {
      user = null;
    }
    return user;
  }

  /**
   * if a device gets a new parent, this device must be added as child and a change event must be sent for the parent
   * @param time the current time
   * @param user current user
   * @param newDevice the new device
   * @param oldNewParent the parent as it was before
   * @return the event to send after the thread lock on the parent
   */
  private Runnable handleNewChildDevice( long time, GUID user, AbstractAsset newDevice, AssetView oldNewParent )
  {
    // The caller must hold the lock of the new parent. The cached parent is dropped so the reload
    // includes the new child. The event is returned so the caller can send it later.
    mustOwnMonitorOf( newDevice.getParentID() );
    cache.remove( newDevice.getParentID() );
    AssetView newParentVO = get( newDevice.getParentID() );
    dao.addHistoryStep( new HistoryStep( oldNewParent.getIntID(), time, user, AssetManager.MSG.getMsg( "manager.history.addChild", newDevice.getName() ) ) );
    historyCache.remove( oldNewParent.getId() );
    for( SearchDataCacheChangeListener<GUID> searchDataCacheChangeListener : getListeners() )
    {
      searchDataCacheChangeListener.entryChanged( oldNewParent.getId(), map( oldNewParent ), map( newParentVO ) );
    }
    return () -> sendDeviceEvent( oldNewParent, newParentVO );
  }

  private String historyMaxLength( String text )
  {
    if( text.length() > HISTORY_STEP_MAX_LENGTH )
    {
      return text.substring( 0, HISTORY_STEP_MAX_LENGTH - 3 ) + "...";
    }
    return text;
  }

  /**
   * recursive way to get all (nested) children devices
   * @param asset current device to get the children from
   * @param list list to which all children are added to
   */
  private void getAllChildrenAsView( AssetView asset, List<AssetView> list )
  {
    // Depth first: each child is followed by its own descendants. Children are read from the DAO
    // and never from the cache.
    List<AssetVO> assets = dao.getAssets( asset.getChildAssetIDs() );
    assets.forEach( a -> {
      AssetView view = AssetViewImpl.create( a );
      list.add( view );
      getAllChildrenAsView( view, list );
    } );
  }

  private boolean wasInheritedFieldChanged( MutableAssetData data )
  {
    boolean wasChange = false;
    for( AssetField<?> f : AssetView.INHERITED_FIELDS )
    {
      if( data.containsKey( f ) )
      {
        wasChange = true;
        break;
      }
    }
    if( !wasChange )
    {
      wasChange = data.containsKey( AssetFields.FIELD_PARENT );
    }
    return wasChange;
  }

  /**
   * reload the given child devices, update the index and collect the events
   * @param affectedChildViews all child devices with old data
   * @return list with events to send after thread lock on the device
   */
  private Collection<Runnable> notifyChildAssetsThatInheritedFieldsWereChanged(
      List<AssetView> affectedChildViews )
  {
    List<Runnable> events = new ArrayList<>();
    for( AssetView oldVO : affectedChildViews )
    {
      cache.remove( oldVO.getId() );
      AssetView assetVO = get( oldVO.getId() );
      // Children deleted in the meantime, or whose reloaded view equals the old one, get no index
      // update and no event.
      if( assetVO == null || oldVO.equals( assetVO ) )
      {
        continue;
      }
      for( SearchDataCacheChangeListener<GUID> searchDataCacheChangeListener : getListeners() )
      {
        searchDataCacheChangeListener.entryChanged( oldVO.getId(), map( oldVO ), map( assetVO ) );
      }
      events.add( () -> sendDeviceEvent( oldVO, assetVO ) );
    }
    return events;
  }

  /**
   * Archive a device
   * @param id of the device to archive
   */
  public void archive( GUID id )
  {
    try( ThreadUtils.Semaphore s = ThreadUtils.getSemaphore( "device" + id );
         ServerLock lock = ThreadUtils.getLock( s ) )
    {
      AssetView oldValue = get( id );
      if( oldValue == null )
      {
        throw new IllegalArgumentException( "No device exists with id " + id );
      }

      AssetVO newDevice = dao.archive( id );
      AssetView newView = AssetViewImpl.create( newDevice );
      cache.put( id, newView );
      long time = System.currentTimeMillis();
      // Same rule as getCurrentUser: the privileged account is stored as null.
      GUID user = UserManager.getInstance().getCurrentUserAccountID();
      if( UserManager.PRIVILEGED_ACCOUNT_ID.equals( user ) )
      {
        user = null;
      }

      HistoryStep step = new HistoryStep( newDevice.getIntID(), time, user, AssetManager.MSG.getMsg( "manager.history.archive" ) );
      dao.addHistoryStep( step );
      historyCache.remove( id );

      sendChangedEvendAndNotifyIndex( oldValue, newView );
    }
  }

  private void sendDeviceEvent( @Nullable AssetView oldValue, @Nullable AssetView newDevice )
  {
    // An exception from a listener is logged and swallowed, so the other listeners still run and
    // the caller does not fail. A null old value means created, a null new value means deleted.
    for( AssetListener l : DynamicExtensionManager.getInstance().get( AssetListener.class ) )
    {
      try
      {
        l.assetChanged( oldValue, newDevice );
      }
      catch( Throwable th )
      {
        InventoryServerPlugin.LOGGER.error( th );
      }
    }
  }

  /**
   * delete device with given id
   * @param id the device id to delete
   */
  public void delete( GUID id )
  {

    try( ThreadUtils.Semaphore s = ThreadUtils.getSemaphore( "device" + id ) )
    {
      try( ServerLock lock = ThreadUtils.getLock( s ) )
      {
        AssetView oldValue = get( id );
        if( oldValue == null )
        {
          // Deleting an unknown id does nothing, while update, archive and unarchive throw.
          return;
        }
        AssetView oldParent = null;
        if( oldValue.getParentID() != null )
        {
          oldParent = get( oldValue.getParentID() );
        }

        dao.delete( id, oldValue.getIntID() );
        cache.remove( id );
        historyCache.remove( id );

        if( oldParent != null )
        {
          // The parent's lock is taken while the device's own lock is still held.
          try( ThreadUtils.Semaphore sOld = ThreadUtils.getSemaphore( "device" + oldValue.getParentID() );
               ServerLock lockOld = ThreadUtils.getLock( sOld ) )
          {
            cache.remove( oldValue.getParentID() );
            AssetView newParent = get( oldParent.getId() );
            for( SearchDataCacheChangeListener<GUID> searchDataCacheChangeListener : getListeners() )
            {
              searchDataCacheChangeListener.entryChanged( oldParent.getId(), map( oldParent ), map( newParent ) );
            }
            sendDeviceEvent( oldParent, newParent );
          }
        }

        for( SearchDataCacheChangeListener<GUID> searchDataCacheChangeListener : getListeners() )
        {
          searchDataCacheChangeListener.entryRemoved( id, map( oldValue ) );
        }
        sendDeviceEvent( oldValue, null );
      }
    }
  }

  /**
   * Returns a list of views of asset of the given asset ids.
   * 
   * @param deviceIDs the asset ids to load the asset for.
   * @return the list with asset views. Never null.
   */
  public List<AssetView> getAssets( Collection<GUID> deviceIDs )
  {
    // Cached views come first and loaded views after them, so the result is not in the order of
    // deviceIDs. No lock is taken for loading.
    List<AssetView> result = new ArrayList<>( deviceIDs.size() );
    List<GUID> toLoad = new ArrayList<>();
    for( GUID id : deviceIDs )
    {
      AssetView deviceVO = cache.get( id );
      if( deviceVO == null )
      {
        toLoad.add( id );
      }
      else
      {
        result.add( deviceVO );
      }
    }
    if( !toLoad.isEmpty() )
    {
      List<AssetVO> loaded = dao.getAssets( toLoad );
      loaded.forEach( d -> {
        AssetView view = AssetViewImpl.create( d );
        cache.put( d.getId(), view );
        result.add( view );
      } );
    }

    return result;
  }

  /**
   * Returns the {@link HistoryStep part of the history} of a asset.
   * 
   * @param deviceId the id to get the history for.
   * @return the list of all {@link HistoryStep} of the asset.
   */
  public List<HistoryStep> getHistory( GUID deviceId )
  {
    List<HistoryStep> list = historyCache.get( deviceId );
    if( list != null )
    {
      // The cached list instance is returned, so every caller shares the same list.
      return list;
    }
    AssetView deviceVO = get( deviceId );
    if( deviceVO == null )
    {
      // Throws for an unknown device instead of returning an empty history.
      throw new IllegalArgumentException( "Device does not exists: " + deviceId );
    }
    try( ThreadUtils.Semaphore s = ThreadUtils.getSemaphore( "device" + deviceId );
         ServerLock lock = ThreadUtils.getLock( s ) )
    {
      list = dao.getHistorySteps( deviceVO.getIntID() );
      historyCache.put( deviceId, list );
      return list;
    }
  }

  /**
   * Delete all values existing for this fields.
   * 
   * @param fieldsToDelete the fields to delete.
   */
  public void deleteValuesOfDeletedFields( List<AssetFieldWithDefinition<?>> fieldsToDelete )
  {
    MutableAssetData data = new MutableAssetData();
    for( AssetFieldWithDefinition<?> deviceFieldWithDefinition : fieldsToDelete )
    {
      // A null value for every deleted field.
      data.put( deviceFieldWithDefinition, null );
    }
    // Passes over every asset id. iterator() shortens the cache timeout until the pass ends. No
    // history steps, index updates or events are created.
    Iterator<GUID> iterator = iterator();
    while( iterator.hasNext() )
    {
      GUID guid = iterator.next();
      try( ThreadUtils.Semaphore s = ThreadUtils.getSemaphore( "device" + guid );
           ServerLock lock = ThreadUtils.getLock( s ) )
      {
        dao.deleteValueOfDeletedFields( guid, data );
        cache.remove( guid );
      }
    }
  }

  /**
   * Clear all caches of all devices.
   */
  public void clearCache()
  {
    cache.clear();
    historyCache.clear();
  }

  /**
   * Clear all caches of given asset id.
   * 
   * @param assetId the id to clear the cache for
   */
  public void clearCache( GUID assetId )
  {
    // The caller must hold this asset's lock. clearCache() without an id does not check any lock.
    mustOwnMonitorOf( assetId );
    cache.remove( assetId );
    historyCache.remove( assetId );
  }

  public void unarchive( GUID id )
  {
    try( ThreadUtils.Semaphore s = ThreadUtils.getSemaphore( "device" + id );
         ServerLock lock = ThreadUtils.getLock( s ) )
    {
      AssetView oldValue = get( id );
      if( oldValue == null )
      {
        throw new IllegalArgumentException( "No device exists with id " + id );
      }

      AssetVO newDevice = dao.unarchive( id );
      AssetView newView = AssetViewImpl.create( newDevice );
      cache.put( id, newView );
      long time = System.currentTimeMillis();
      GUID user = UserManager.getInstance().getCurrentUserAccountID();
      if( UserManager.PRIVILEGED_ACCOUNT_ID.equals( user ) )
      {
        user = null;
      }

      HistoryStep step = new HistoryStep( newDevice.getIntID(), time, user, AssetManager.MSG.getMsg( "manager.history.unarchive" ) );
      dao.addHistoryStep( step );
      historyCache.remove( id );

      sendChangedEvendAndNotifyIndex( oldValue, newView );
    }
  }

  /**
   * Changes index and sends a change event for the given modification.
   * @param oldView the old view of the asset.
   * @param newView the new view of the asset.
   */
  void sendChangedEvendAndNotifyIndex( @Nonnull AssetView oldView,
                                               @Nonnull AssetView newView )
  {
    GUID id = oldView.getId();
    // Throws unless this thread holds the lock of the asset. The id is taken from the old view.
    mustOwnMonitorOf( id );
    for( SearchDataCacheChangeListener<GUID> listener : getListeners() )
    {
      listener.entryChanged( id,
                             map( oldView ),
                             map( newView ) );
    }
    sendDeviceEvent( oldView, newView );
  }

  private void mustOwnMonitorOf( GUID id )
  {
    try( ThreadUtils.Semaphore semaphore = ThreadUtils.getSemaphore( "device" + id ) )
    {
      // Only checks the lock and never acquires it.
      if( !ThreadUtils.hasLock( semaphore ) )
      {
        throw new IllegalMonitorStateException( "Must own lock for the device to send events" );
      }
    }
  }
}
