package com.inet.helpdesk.plugins.inventory.server.api.model;

import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetField;
import com.inet.id.GUID;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Common interface to reference asset data read-only.
 */
public interface AbstractAsset
{
  
  /**
   * Get a value from the field
   * 
   * @param <VALUE> Type of the value
   * @param field field to lookup
   * @return value, must never be null if assigned by the {@link AssetFieldDefinition} and may be null if not assigned.
   */
  @Nullable
  <VALUE> VALUE getValue( AssetField<VALUE> field );
  
  /**
   * Get the unique id of the asset
   * 
   * @return an id (never null)
   */
  @Nonnull
  GUID getId();

  /**
   * Check if the asset is marked as archived.
   * 
   * @return true, if the asset is archived. False otherwise.
   */
  boolean isArchived();
  
  /**
   * Get all ids of asset that reference this asset as parent.
   * 
   * @return a list of ids, never null.
   */
  List<GUID> getChildAssetIDs();
  
  /**
   * Get the parent id.
   * 
   * @return an id, or null if there is no parent.
   */
  @Nullable
  default GUID getParentID()
  {
    // The parent is stored as an ordinary field value, so this returns null whenever the field is
    // not assigned.
    return getValue( AssetFields.FIELD_PARENT );
  }
  
  /**
   * Get the int id. This is a generated matriculation number that increases with every added asset.
   * 
   * @return a unique number
   */
  default int getIntID()
  {
    // The stored Integer is unboxed to int, so the field must be assigned before this is called.
    return getValue( AssetFields.FIELD_INT_ID );
  }

  /**
   * Get the name of the asset
   * @return a name, never null
   */
  @Nonnull
  default String getName()
  {
    // Returned as stored, with no fallback value.
    return getValue( AssetFields.FIELD_NAME );
  }

  /**
   * Get the type id of the asset
   * 
   * @return a type id, never null
   */
  default int getType()
  {
    // Unboxed like getIntID, so the type field must be assigned before this is called.
    return getValue( AssetFields.FIELD_TYPE );
  }

  /**
   * Get the user id of the asset owner.
   * 
   * @return a {@link GUID} or null
   */
  @Nullable
  default GUID getOwner()
  {
    // Returns null when no owner is assigned to the field.
    return getValue( AssetFields.FIELD_OWNER );
  }
}
