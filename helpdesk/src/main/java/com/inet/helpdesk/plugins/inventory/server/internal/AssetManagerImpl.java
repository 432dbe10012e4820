/*
 * Guards every inventory asset operation with permission and ownership checks and validates field
 * values and parent links before passing work to an AssetDataCache that wraps an AssetDAO. Users
 * without INVENTORY_ALL may only create, read or change assets whose owner is their own account,
 * and an owner inherited from the parent counts. initializeSearchEngine must run before use: it
 * seeds the integer id counter, starts the search engine over the cache and veto power, and
 * registers an owner-change listener. Archiving and physical deletion recurse down the child asset
 * IDs, and unarchiving recurses up to archived parents and optionally down to children, so an
 * unarchived asset never sits under an archived parent.
 */
package com.inet.helpdesk.plugins.inventory.server.internal;

import com.inet.helpdesk.plugins.inventory.client.InventoryAttachments;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AbstractAsset;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetView;
import com.inet.helpdesk.plugins.inventory.server.api.model.HistoryStep;
import com.inet.helpdesk.plugins.inventory.server.api.model.MutableAssetData;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetField;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldWithDefinition;
import com.inet.helpdesk.plugins.inventory.server.api.tree.AssetClientHandler;
import com.inet.helpdesk.plugins.inventory.server.eventlog.AssetEventLog;
import com.inet.helpdesk.plugins.inventory.server.internal.search.AssetSearchEngine;
import com.inet.helpdesk.plugins.inventory.server.internal.search.AssetVetoPower;
import com.inet.helpdesk.plugins.inventory.server.plugin.InventoryServerPlugin;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.FieldValidationException;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Impl of AssetManager
 */
public class AssetManagerImpl implements AssetManager, AssetManager.AssetMaintenance {

  private @Nonnull AssetSearchEngine searchEngine = new AssetSearchEngine();
  /**
   * Handed to the search engine in initializeSearchEngine together with the data cache.
   */
  private AssetVetoPower vetoPower = new AssetVetoPower(this);

  private @Nonnull AssetDAO dao;
  private @Nonnull AssetDataCache dataCache;
  /**
   * Source of the integer asset ids; it is seeded with the DAO's highest id, so if that is 41 the
   * next created asset gets 42.
   */
  private @Nonnull AtomicInteger idGenerator = new AtomicInteger();

  private boolean initialized = false;

  /**
   * Client handler returned by view(); it receives this manager in the constructor.
   */
  private AssetClientHandlingImpl view;

  /**
   * Creates a new uninitialized {@link AssetManagerImpl}. It will be not usable until {@link #initializeSearchEngine()}
   * was called.
   */
  public AssetManagerImpl() {
    // The DAO is created first because the cache is built on top of it.
    dao = new AssetDAO();
    dataCache = new AssetDataCache(dao);
    view = new AssetClientHandlingImpl(this);
  }

  public AssetVetoPower getVetoPower() {
    return vetoPower;
  }

  /**
   * Initializes the search engine.
   */
  public void initializeSearchEngine() throws IOException {
    // The lock and flag make initialization run once; a second or concurrent call returns without
    // seeding the counter again.
    synchronized (this) {
      if (initialized) {
        return;
      }
      // Must happen before any createAsset, otherwise incrementAndGet would start at 1 and hand
      // out ids that already exist.
      idGenerator.set(dao.getMaxAssetId());
      searchEngine.init(dataCache, vetoPower);
      UserManager.getInstance().registerListener(new InheritedOwnerFieldChangedListener(dataCache));
      initialized = true;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nonnull IndexSearchEngine<GUID> getSearchEngine() {
    return searchEngine.getSearchEngine();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public AssetView createAsset(MutableAssetData data, List<AdditionalTask> extensionTasks, boolean ignoreMandatoryCheck) {
    checkAccess(InventoryServerPlugin.INVENTORY_READ_WRITE);
    // Without INVENTORY_ALL the new asset must belong to the caller, either through an explicit
    // owner or, when none is given, through the parent's owner. With no owner and no parent, guid
    // stays null and the request is denied unless the current account ID is also null.
    if (!SystemPermissionChecker.checkAccess(InventoryServerPlugin.INVENTORY_ALL)) {
      GUID guid = data.get(AssetFields.FIELD_OWNER);
      if (guid == null && data.get(AssetFields.FIELD_PARENT) != null) {
        AssetView parent = getAsset(data.get(AssetFields.FIELD_PARENT));
        if (parent != null) {
          guid = parent.getValue(AssetFields.FIELD_OWNER);
        }
      }
      if (!Objects.equals(guid, UserManager.getInstance().getCurrentUserAccountID())) {
        throw new AccessDeniedException(InventoryServerPlugin.INVENTORY_ALL);
      }
    }
    // Passing null marks a creation, so only field validation, parent existence and the
    // archived-parent rule apply; the self and loop checks are skipped.
    validateDeviceData(data, (AssetView)null);

    data = applyDefaultValues(data);

    GUID id = GUID.generateNew();

    // A throwaway, non-archived view used only for the mandatory check; its constructor resolves
    // owner and parent inheritance, so a mandatory room or location inherited from the owner
    // satisfies the check.
    AssetView newView = AssetViewImpl.create(new AssetVOImpl(id, data, false, Collections.emptyList()));

    if (!ignoreMandatoryCheck) {
      checkRequiredFields(newView);
    }

    // Reached only after all checks pass, so a rejected request does not advance the id counter.
    int deviceId = idGenerator.incrementAndGet();
    AssetView vo = dataCache.create(id, deviceId, data, extensionTasks);
    AssetEventLog.AssetCreated.log(vo);

    return vo;
  }

  /**
   * The type must be set, and every registered field with a definition that is mandatory and
   * visible in that type must resolve to a non-null value. A mandatory field hidden for the
   * asset's type is ignored.
   */
  private <T> void checkRequiredFields(AssetView data) {
    Integer type = data.getValue(AssetFields.FIELD_TYPE);
    if (type == null) {
      throw new IllegalArgumentException(MSG.getMsg("manager.error.missingValue", AssetFields.FIELD_TYPE.getLabel()));
    }

    for (AssetField<T> f: DynamicExtensionManager.getInstance().get(AssetField.class)) {
      if (data.getValue(f) == null) {
        if (f instanceof com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldWithDefinition) {
          AssetFieldWithDefinition<?> def = (AssetFieldWithDefinition<?>)f;
          if (def.isMandatory() && def.isVisibleInType(type)) {
            throw new IllegalArgumentException(MSG.getMsg("manager.error.missingValue", f.getLabel()));
          }
        }
      }

    }
  }

  /**
   * Defaults are added to data.copy(), and the result replaces the caller's data. Only keys absent
   * from the map are filled, so a field explicitly set to null keeps null. Null or empty-string
   * defaults are never applied.
   */
  private MutableAssetData applyDefaultValues(MutableAssetData data) {
    data = data.copy();
    for (AssetField<Object> field: DynamicExtensionManager.getInstance().get(AssetField.class)) {
      if (!data.containsKey(field)) {
        if (field.getDefaultValue() != null && !"".equals(field.getDefaultValue())) {
          data.put(field, field.getDefaultValue());
        }
      }
    }
    return data;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void updateAsset(GUID id, MutableAssetData dataToChange, List<AdditionalTask> extensionTasks, boolean ignoreMandatoryChecks) {
    checkAccess(InventoryServerPlugin.INVENTORY_READ_WRITE);
    AssetView device = getAsset(id);
    if (device == null) {
      throw new IllegalArgumentException(MSG.getMsg("manager.error.doesnotexist", id));
    }
    checkDeviceToAccessBelongsToCurrentUserOrCanAccessAll(device);
  
    // Without INVENTORY_ALL an owner change is only allowed when the new owner is the caller, so
    // an asset cannot be handed to another user.
    if (!SystemPermissionChecker.checkAccess(InventoryServerPlugin.INVENTORY_ALL) && dataToChange.containsKey(AssetFields.FIELD_OWNER)) {
      GUID guid = dataToChange.get(AssetFields.FIELD_OWNER);
      if (!Objects.equals(guid, UserManager.getInstance().getCurrentUserAccountID())) {
        throw new AccessDeniedException(InventoryServerPlugin.INVENTORY_ALL);
      }
    }
  
    validateDeviceData(dataToChange, device);
  
    // The mandatory check is skipped when the change contains only the parent field or nothing, so
    // moving an asset does not fail on mandatory fields that were already missing.
    if (!ignoreMandatoryChecks && dataToChange.getIncludedFields().stream()
        .anyMatch(f -> !f.getKey().equals(AssetFields.FIELD_PARENT.getKey()))) {
      
      // Merges the stored own values with the changes so the check sees the state the asset will
      // have after the update.
      MutableAssetData data = ((AssetViewImpl)device).getAssetVO().asAssetDataRepresentation();
      data.putAll(dataToChange);
      AssetView newView = AssetViewImpl.create(new AssetVOImpl(device.getId(), data, device.isArchived(), Collections.emptyList()));
      checkRequiredFields(newView);
    }
  
    dataCache.update(id, dataToChange, extensionTasks);
  }

  /**
   * Validates the data, if it would be applied to update or create the given device.
   * <p>
   * This checks if the parent id has no loops to it self or to its own child according to the current parent id.
   *
   * @param dataToChange the data that will be changed
   * @param deviceToUpdate the device to update or null, if a new one should be created
   */
  private void validateDeviceData(MutableAssetData dataToChange, @Nullable AssetView deviceToUpdate) {
    // Each changed value is validated, and a failure is rethrown with the field label prefixed,
    // for example "Room: " followed by the original message.
    for (AssetField<Object> f: dataToChange.getIncludedFields()) {
      try {
        f.validateRealValue(dataToChange.get(f));
      } catch(FieldValidationException ex) {
        throw new FieldValidationException(f.getLabel() + ": " + ex.getMessage(), ex);
      }
    }
    if (dataToChange.get(AssetFields.FIELD_PARENT) != null) {
      GUID parentId = dataToChange.get(AssetFields.FIELD_PARENT);
      AssetView parent = getAsset(parentId);
      if (parent == null) {
        throw new FieldValidationException(MSG.getMsg("manager.error.doesnotexist", parentId));
      }
      // an asset that is not archived cannot get an archived parent
      boolean childArchived = deviceToUpdate == null ? false : deviceToUpdate.isArchived();
      if (!childArchived && parent.isArchived()) {
        throw new FieldValidationException(MSG.getMsg("manager.error.parentcannotbearchived"));
      }

      if (deviceToUpdate != null && parentId.equals(deviceToUpdate.getId())) {
        throw new FieldValidationException(MSG.getMsg("manager.error.parentcannotbeself"));
      }
      // Rejects moving an asset below its own descendant. For a chain A above B above C, setting
      // A's parent to C walks C to B to A, finds A, and throws.
      if (deviceToUpdate != null && isChildOrSubChildOf(parent, deviceToUpdate)) {
        throw new FieldValidationException(MSG.getMsg("manager.error.parentcannotbeChildOfSelf"));
      }
    }
  }

  /**
   * Walks the parent chain of asset upward until it reaches the id of of (true) or an asset
   * without a parent (false).
   */
  private boolean isChildOrSubChildOf(AssetView asset, AssetView of) {
    GUID parentID = asset.getParentID();
    if(parentID == null) {
      return false;
    }
    if (parentID.equals(of.getId())) {
      return true;
    }
    AssetView parent = getAsset(parentID);
    return isChildOrSubChildOf(parent, of);
  }

  /**
   * Checks if the access does belong to the current user or if the current user has the INVENTORY_ALL permission.
   *
   * @param vo the {@link AssetView} object to check.
   */
  private void checkDeviceToAccessBelongsToCurrentUserOrCanAccessAll(AssetView vo) {
    // Uses getValue, so an owner inherited from a parent asset also grants access.
    if (!SystemPermissionChecker.checkAccess(InventoryServerPlugin.INVENTORY_ALL)) {
      GUID guid = vo.getValue(AssetFields.FIELD_OWNER);
      if (!Objects.equals(guid, UserManager.getInstance().getCurrentUserAccountID())) {
        throw new AccessDeniedException(InventoryServerPlugin.INVENTORY_ALL);
      }
    }
  }

  private void checkAccess(@Nonnull Permission permission) {
    if (!SystemPermissionChecker.checkAccess(permission)) {
      throw new AccessDeniedException(permission);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public AssetView getAsset(GUID id) {
    return getAsset(id, true);
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public AssetView getAsset(GUID id, boolean includeArchived) {
    // An unknown id returns null before the ownership check, while an asset owned by someone else
    // throws instead of returning null. The archived filter runs only after that check.
    checkAccess(InventoryServerPlugin.INVENTORY_READ);
    AssetView deviceVO = dataCache.get(id);
    if (deviceVO == null) {
      return null;
    }
    checkDeviceToAccessBelongsToCurrentUserOrCanAccessAll(deviceVO);
    if (!includeArchived && deviceVO.isArchived()) {
      return null;
    }
    return deviceVO;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nonnull List<AssetView> getAssets(Collection<GUID> deviceIDs) {
    return getAssets(deviceIDs, true);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<AssetView> getAssets(Collection<GUID> deviceIDs, boolean includeArchived) {
    checkAccess(InventoryServerPlugin.INVENTORY_READ);
    // Unlike getAsset, assets of other owners are silently dropped from the list instead of
    // causing AccessDeniedException.
    List<AssetView> devices = dataCache.getAssets(deviceIDs);
    if (!includeArchived) {
      devices.removeIf(AbstractAsset::isArchived);
    }
    if (!SystemPermissionChecker.checkAccess(InventoryServerPlugin.INVENTORY_ALL)) {
      devices.removeIf(d -> !Objects.equals(UserManager.getInstance().getCurrentUserAccountID(), d.getValue(AssetFields.FIELD_OWNER)));
    }
    return devices;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<HistoryStep> getAssetHistory(GUID deviceId) {
    AssetView device = getAsset(deviceId);
    if (device == null) {
      throw new IllegalArgumentException(MSG.getMsg("manager.error.doesnotexist", deviceId));
    }
    checkDeviceToAccessBelongsToCurrentUserOrCanAccessAll(device);

    return dataCache.getHistory(deviceId);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void archiveAsset(GUID id) {
    checkAccess(InventoryServerPlugin.INVENTORY_READ_WRITE);
    AssetView device = getAsset(id);
    if (device == null) {
      throw new IllegalArgumentException(MSG.getMsg("manager.error.doesnotexist", id));
    }
    // The early return also ends the recursion for children that are already archived.
    if (device.isArchived()) {
      // already archived
      return;
    }
    checkDeviceToAccessBelongsToCurrentUserOrCanAccessAll(device);
    // archive the children first
    device.getChildAssetIDs().forEach(child -> archiveAsset(child));
    dataCache.archive(id);
    AssetEventLog.AssetArchived.log(device);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void unarchiveAsset(GUID id, boolean includeAllSubAssets) {
    checkAccess(InventoryServerPlugin.INVENTORY_READ_WRITE);
    AssetView device = getAsset(id);
    if (device == null) {
      throw new IllegalArgumentException(MSG.getMsg("manager.error.doesnotexist", id));
    }
    if (!device.isArchived()) {
      // not archived
      return;
    }

    checkDeviceToAccessBelongsToCurrentUserOrCanAccessAll(device);

    // An unarchived child cannot be attached to an archived parent, so the parent is unarchived too.
    if (device.getParentID() != null) {
      AssetView parent = getAsset(device.getParentID());
      // Archived ancestors are unarchived first through the single-argument overload, keeping the
      // rule that an active asset never has an archived parent.
      if (parent.isArchived()) {
        unarchiveAsset(parent.getId());
      }
    }

    dataCache.unarchive(id);
    AssetEventLog.AssetUnarchived.log(device);
    // after that we can unarchive the children
    if (includeAllSubAssets) {
      // Children are handled only after this asset is active, so their own parent check finds it
      // unarchived.
      device.getChildAssetIDs().forEach(child -> unarchiveAsset(child, includeAllSubAssets));
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void physicallyDeleteDevice(GUID id) {
    // A missing or archived-filtered-out id is ignored silently; getAsset still applies the read
    // and ownership checks.
    AssetView device = getAsset(id);
    if (device == null) {
      return;
    }
    // delete all its children first
    device.getChildAssetIDs().forEach(child -> physicallyDeleteDevice(child));
    // Attachments are listed by GUID but deleted by the integer id, and only when the attachments
    // plugin is loaded.
    if (ServerPluginManager.getInstance().isPluginLoaded("attachments")) {
      InventoryAttachments.getAttachments(id).forEach(att -> {
        InventoryAttachments.deleteAttachment(device.getIntID(), att.getFileName());
      });
    }
    dataCache.delete(id);
    AssetEventLog.AssetDeleted.log(device);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public AssetMaintenance maintenance() {
    // The maintenance operations, including field-value deletion and cache clearing, are reachable
    // only with the CONFIGURATION permission.
    checkAccess(Permission.CONFIGURATION);
    return this;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @SuppressWarnings("unchecked")
  public void deleteValuesOfDeletedFields(List<AssetFieldWithDefinition<?>> fieldsToDelete) {
    if (fieldsToDelete == null || fieldsToDelete.isEmpty()) {
      throw new IllegalArgumentException("fields cannot be null or empty");
    }

    // make sure that no predefined field is deleted by mistake
    AssetFields.getPredefinedAssetFields().forEach(f -> {
      if (fieldsToDelete.contains(f)) {
        throw new IllegalArgumentException("Cannot delete predefined field: " + f.getKey());
      }
    });
    dataCache.deleteValuesOfDeletedFields(fieldsToDelete);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public AssetClientHandler view() {
    return view;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void clearCacheAndReIndex() {
    dataCache.clearCache();
    // Avoids starting a second reindex while one is already running; the cache is cleared either
    // way.
    if (!getSearchEngine().isReindexRunning()) {
      getSearchEngine().reIndexAsync();
    }
  }

  /**
  * {@inheritDoc}
  */
  @Override
  public void clearCache() {
    dataCache.clearCache();
  }

  @Override
  public void validateDeviceData(MutableAssetData dataToChange, @Nullable GUID deviceToUpdate) {
    // Public form that resolves the id through getAsset, with its permission checks; a null id
    // validates as a creation.
    validateDeviceData(dataToChange, deviceToUpdate == null ? null : getAsset(deviceToUpdate));
  }

  /**
   * Gets the data cache of this instance.
   *
   * @return the data cache
   */
  public @Nonnull AssetDataCache getDataCache() {
    return dataCache;
  }

  /**
   * Gets if this instance is initialized correctly and can be used.
   *
   * @return true, if this instance was initialized correctly
   */
  public boolean isInitialized() {
    return initialized;
  }
}
