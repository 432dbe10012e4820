package com.inet.helpdesk.plugins.inventory.server.api.model;

import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetField;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * Represents the structure of an asset including all inherent values. 
 */
@Immutable
public interface AssetView extends AbstractAsset
{
  /**
   * Validates if a field is set by the asset, its parent or its owner.
   * 
   * @param field the field to check
   * @return Source (asset, parent, owner (only global types)) or null if the field is not included.
   */
  ValueSource isInherited( AssetField<?> field );

  /**
   * Get the uncalculated value from the field
   * 
   * @param <VALUE> Type of the value
   * @param field field to lookup
   * @return value or null if not assigned
   */
  @Nullable
  <VALUE> VALUE getOwnValue( AssetField<VALUE> field );

  /**
   * Null, asset or the source from where the field is inherited.
   */
  public static enum ValueSource
  {
    /**
     * Tells where a value comes from: the asset itself, its parent or its owner. When the field is
     * not included, isInherited returns null rather than a constant, so callers must check for
     * null.
     */
    Asset, Parent, Owner
  };

  /**
   * List of LinkedFields which will never have custom fields
   */
  public static final List<AssetField<?>> INHERITED_FIELDS = Arrays.asList( AssetFields.FIELD_OWNER, AssetFields.FIELD_ROOM, AssetFields.FIELD_COSTCENTER, AssetFields.FIELD_LOCATION );

}
