package com.inet.helpdesk.plugins.inventory.server.api;

import com.inet.classloader.I18nMessages;
import com.inet.field.FieldManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetView;
import com.inet.helpdesk.plugins.inventory.server.api.model.HistoryStep;
import com.inet.helpdesk.plugins.inventory.server.api.model.MutableAssetData;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldWithDefinition;
import com.inet.helpdesk.plugins.inventory.server.api.tree.AssetClientHandler;
import com.inet.helpdesk.plugins.inventory.server.internal.AssetManagerImpl;
import com.inet.id.GUID;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Manager for assets.
 *
 */
public interface AssetManager extends FieldManager<GUID>
{
  /**
   * Messages of this bundle
   */
  I18nMessages   MSG = new I18nMessages( "com.inet.helpdesk.plugins.inventory.server.api.i18n.LanguageResources",
                                         AssetManager.class );

  /**
   * Lazy holder: AssetManagerImpl is created on the first getInstance() call, not when the
   * interface or MSG is first used. The JVM makes this creation thread-safe.
   */
  static class Holder
  {
    private static AssetManager INSTANCE = new AssetManagerImpl();
  }

  /**
   * Interface for further maintenance operations
   */
  static interface AssetMaintenance
  {

    /**
     * Remove the device even from the archive
     *
     * @param id the device guid
     */
    void physicallyDeleteDevice( GUID id );

    /**
     * Delete all values of deleted field settings. Does not have to be restricted to devices
     *
     * @param fieldsToDelete the removed fields
     */
    void deleteValuesOfDeletedFields( List<AssetFieldWithDefinition<?>> fieldsToDelete );

    /**
     * Reset the cache and re-index
     */
    void clearCacheAndReIndex();

    /**
     * Clear the cache WITHOUT re-indexing the index
     */
    void clearCache();
  }

  /**
   * Get the singleton instance of this manager
   *
   * @return the {@link AssetManager} instance
   */
  public static @Nonnull AssetManager getInstance()
  {
    // Always the same instance, created once by Holder.
    return Holder.INSTANCE;

  }

  /**
   * Archives the device of the provided guid
   *
   * @param assetId the guid of the device to archive
   */
  public void archiveAsset( GUID assetId );

  /**
   * Removes the device with the provided id from the archive
   *
   * @param assetId the guid of the device to unarchive
   * @param undelete true if the device was deleted
   */
  public void unarchiveAsset( GUID assetId, boolean undelete );

  /**
   * Removes the device with the provided id from the archive
   *
   * @param assetId the id of the device to unarchive
   */
  public default void unarchiveAsset( GUID assetId )
  {
    // Equivalent to unarchiveAsset(assetId, false), for assets that were archived and not deleted.
    unarchiveAsset( assetId, false );
  }

  /**
   * Extension to change the data of the device. It gets the device and a {@link Consumer} for history steps.
   *
   */
  public static interface AdditionalTask extends BiConsumer<AssetView, Consumer<HistoryStep>>
  {

  }

  /**
   * Request multiple assets by their ids from storage.
   *
   * @param assetIds an ordered list of guids to request
   * @return a list of assets, the order and size matches {@code assetIds}
   */
  public @Nonnull List<AssetView> getAssets( Collection<GUID> assetIds );

  /**
   * Request multiple assets by their ids from storage.
   *
   * @param assetIds an ordered list of guids to request
   * @param includeDeleted true if also deleted assets should be included
   * @return a list of assets, the order and size matches {@code assetIds}
   */
  public List<AssetView> getAssets( Collection<GUID> assetIds, boolean includeDeleted );

  /**
   * Retrieves the asset specified by {@code assetId}
   *
   * @param assetId the id of the asset
   * @return the {@link AssetView} or {@code null}, if it does not exist or was archived
   */
  public AssetView getAsset( GUID assetId );

  /**
   * Retrieves the asset specified by {@code assetId}
   *
   * @param assetId the id of the asset
   * @param includeArchived true if the asset should also be returned if it was deleted
   * @return the {@link AssetView} or {@code null}, if it does not exist or was deleted and {@code includeArchived} is
   *         {@code false}
   */
  public AssetView getAsset( GUID assetId, boolean includeArchived );

  /**
   * Method to change the device
   *
   * @param assetId the id of the asset to change
   * @param dataToChange the data to change
   * @param extensionTasks further updates on the device to execute with the change
   * @param signalExternal true if an external signal for reindexing should be executed
   */
  public void updateAsset( GUID assetId, MutableAssetData dataToChange, List<AdditionalTask> extensionTasks,
                           boolean signalExternal );

  /**
   * Method to change the device
   *
   * @param assetId the id of the asset to change
   * @param dataToChange the data to change
   * @param extensionTasks further updates on the device to execute with the change
   */
  public default void updateAsset( GUID assetId, MutableAssetData dataToChange, List<AdditionalTask> extensionTasks )
  {
    // Passes signalExternal = false, so no external reindex signal is sent.
    updateAsset( assetId, dataToChange, extensionTasks, false );
  }

  /**
   * Method to change the device
   *
   * @param assetId the id of the asset to change
   * @param dataToChange the data to change
   */
  public default void updateAsset( GUID assetId, MutableAssetData dataToChange )
  {
    // Updates only the given data, with no extension tasks and no external signal.
    updateAsset( assetId, dataToChange, Collections.emptyList() );
  }

  /**
   * Method to create a new asset. The same validations as for {@link #updateAsset(GUID, MutableAssetData, List)} will
   * be applied.
   *
   * @param dataToAdd the mandatory values of the data
   * @param extensionTasks further updates on the asset to execute with the change
   * @param signalExternal true if an external signal for reindexing should be executed
   * @return the newly created asset
   */
  public AssetView createAsset( MutableAssetData dataToAdd, List<AdditionalTask> extensionTasks, boolean signalExternal );

  /**
   * Method to create a new asset. The same validations as for {@link #updateAsset(GUID, MutableAssetData, List)} will
   * be applied.
   *
   * @param dataToAdd the mandatory values of the data
   * @param extensionTasks further updates on the asset to execute with the change
   * @return the newly created asset
   */
  public default AssetView createAsset( MutableAssetData dataToAdd, List<AdditionalTask> extensionTasks )
  {
    // Passes signalExternal = false, so no external reindex signal is sent.
    return createAsset( dataToAdd, extensionTasks, false );
  }

  /**
   * Method to create a new asset. The same validations as for {@link #updateAsset(GUID, MutableAssetData, List)} will
   * be applied.
   *
   * @param dataToAdd the mandatory values of the data
   * @return the newly created asset
   */
  public default AssetView createAsset( MutableAssetData dataToAdd )
  {
    // Creates the asset with no extension tasks and no external signal.
    return createAsset( dataToAdd, Collections.emptyList() );
  }

  /**
   * Get the history of the device
   *
   * @param assetId the id of the asset
   * @return a list with all changes to the device
   * @see HistoryStep
   */
  public List<HistoryStep> getAssetHistory( GUID assetId );

  /**
   * Get further maintenance operations
   * 
   * @return {@link AssetMaintenance}
   */
  public AssetMaintenance maintenance();

  /**
   * Method to get the serverside-definition used for the clientside-api
   * 
   * @return the {@link AssetClientHandler}
   */
  public AssetClientHandler view();

  /**
   * Method to validate external data
   *
   * @param dataToChange the {@link MutableAssetData} holding the new values
   * @param assetId the id of the modified asset or {@code null} for a new asset
   */
  void validateDeviceData( MutableAssetData dataToChange, @Nullable GUID assetId );
}
