/*
 * Wraps an AssetVO and resolves effective field values once, at construction. A missing owner
 * falls back to the parent's owner, and empty room, cost centre or location fall back to the
 * owner's user account and then to the parent's value. The resolved values live in two maps that
 * getValue consults before the asset's own value, and isInherited reports which source supplied a
 * field. The parent view is loaded under a privileged scope only while the constructor runs and is
 * then dropped.
 */
package com.inet.helpdesk.plugins.inventory.server.internal;

import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetVO;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetView;
import com.inet.helpdesk.plugins.inventory.server.api.model.MutableAssetData;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetField;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldWithDefinition;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A snapshot of a asset at one moment in the program.
 *
 */
public class AssetViewImpl implements AssetView {
  private AssetVO device;
  /**
   * Set only while the constructor runs and cleared at its end, so a snapshot does not keep its
   * parent alive.
   */
  private AssetView parent;

  /** Data of asset fields that are inherited from the parent asset. */
  private MutableAssetData inheritedParentData = new MutableAssetData();
  /** Data of asset fields that is filled from the owner. **/
  private MutableAssetData inheritedOwnerData = new MutableAssetData();

  private AssetViewImpl(AssetVO device) {
    this.device = device;
    
    // Owner User 
    GUID owner = device.getValue(AssetFields.FIELD_OWNER);
    if (owner == null) {
      createParentView();
      if (parent != null) {
        // The parent's own getValue may itself be inherited, so the owner resolves up the chain. A
        // null parent owner is still stored, so isInherited then reports Parent.
        inheritedParentData.put(AssetFields.FIELD_OWNER, parent.getValue(AssetFields.FIELD_OWNER));
      }
    }
    // Inherit Fields from User
    Map<AssetField, UserField> inherits = new HashMap<>();
    inherits.put(AssetFields.FIELD_ROOM, HDUsersAndGroups.FIELD_ROOM);
    inherits.put(AssetFields.FIELD_COSTCENTER, HDUsersAndGroups.FIELD_COST_CENTRE);
    inherits.put(AssetFields.FIELD_LOCATION, HDUsersAndGroups.FIELD_LOCATION_ID);

    for (Map.Entry<AssetField, UserField> entry : inherits.entrySet()) {
      Object room = device.getValue(entry.getKey());
      if (!hasValue(room)) {
        // Uses getValue, so an owner inherited from the parent also supplies room, cost centre and
        // location.
        GUID value = getValue(AssetFields.FIELD_OWNER);
        if (value != null) {
          UserAccount ua = UserManager.getInstance().getUserAccount(value);
          if (ua != null && hasValue(ua.getValue(entry.getValue()))) {
            inheritedOwnerData.put(entry.getKey(), ua.getValue(entry.getValue()));
          }
        }
        // The parent is consulted only when the owner's account had no usable value for this
        // field.
        if (!inheritedOwnerData.containsKey(entry.getKey())) {
          createParentView();
          if (parent != null) {
            inheritedParentData.put(entry.getKey(), parent.getValue(entry.getKey()));
          }
        }
      }
    }
    parent = null;
  }

  /**
   * An empty string counts as no value, so it triggers inheritance like null.
   */
  private boolean hasValue(Object value) {
    return value != null && !(value instanceof String && ((String)value).isEmpty());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public <VALUE> VALUE getValue(AssetField<VALUE> field) {
    // A field hidden for the asset's type reads as null whatever its source; otherwise owner data
    // wins over parent data, which wins over the asset's own value.
    if (field instanceof AssetFieldWithDefinition && !((AssetFieldWithDefinition<?>)field).isVisibleInType(device.getType())) {
      return null;
    }
    if (inheritedOwnerData.containsKey(field)) {
      return inheritedOwnerData.get(field);
    } else if (inheritedParentData.containsKey(field)) {
      return inheritedParentData.get(field);
    } else {
      return device.getValue(field);
    }
  }

  /**
   * Creates the {@link #parent} if not already created.
   */
  private void createParentView() {
    if (this.parent == null && device.getParentID() != null) {
      // The privileged scope lets the parent load even when the current user could not read it
      // through getAsset's ownership check.
      try (UserAccountScope scope = UserAccountScope.createPrivileged()) {
        this.parent = AssetManager.getInstance().getAsset(device.getParentID());
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nonnull GUID getId() {
    return device.getId();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isArchived() {
    return device.isArchived();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<GUID> getChildAssetIDs() {
    return device.getChildAssetIDs();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ValueSource isInherited(AssetField<?> field) {
    return this.inheritedOwnerData.containsKey(field) ? ValueSource.Owner : this.inheritedParentData.containsKey(field) ? ValueSource.Parent : ValueSource.Asset;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((device == null) ? 0 : device.hashCode());
    result = prime * result + ((inheritedParentData == null) ? 0 : inheritedParentData.hashCode());
    result = prime * result + ((inheritedOwnerData == null) ? 0 : inheritedOwnerData.hashCode());
    result = prime * result + ((parent == null) ? 0 : parent.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    AssetViewImpl other = (AssetViewImpl)obj;
    if (!other.getId().equals(getId())) {
      return false;
    }
    if (other.isArchived() != isArchived()) {
      return false;
    }
    if (!other.getChildAssetIDs().equals(getChildAssetIDs())) {
      return false;
    }
    // Compares effective values, inherited ones included, of every registered field, not the raw
    // stored data.
    for (AssetField<?> f : DynamicExtensionManager.getInstance().get(AssetField.class)) {
      if (!Objects.equals(getValue(f), other.getValue(f))) {
        return false;
      }
    }
    return true;
  }

  @Override
  public <VALUE> @Nullable VALUE getOwnValue(AssetField<VALUE> field) {
    // Returns the stored value only, ignoring inheritance and type visibility.
    return device.getValue(field);
  }

  /**
   * @param assetVO the {@link AssetVO} to wrap
   * @return the created {@link AssetViewImpl} or null, if assetVO is null
   */
  static @Nullable AssetView create(AssetVO assetVO) {
    if (assetVO == null) {
      return null;
    }
    return new AssetViewImpl(assetVO);
  }

  /**
   * Builds a fresh view of the same VO and overlays oldData into the owner map. Because getValue
   * checks that map first, the old values win and isInherited reports Owner for them. The
   * anonymous subclass gives it a different getClass(), so equals never matches a plain
   * AssetViewImpl.
   */
  static AssetViewImpl create(AssetViewImpl asset, MutableAssetData oldData) {
    AssetViewImpl snapshot = new AssetViewImpl(asset.device) {
    };
    snapshot.inheritedOwnerData.putAll(oldData);
    return snapshot;
  }

  public AssetVOImpl getAssetVO() {
    // The cast assumes the wrapped VO is an AssetVOImpl; updateAsset relies on it to read the
    // stored data.
    return (AssetVOImpl)this.device;
  }

}
