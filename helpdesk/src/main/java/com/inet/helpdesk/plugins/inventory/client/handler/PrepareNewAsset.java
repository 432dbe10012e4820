package com.inet.helpdesk.plugins.inventory.client.handler;

import com.inet.field.SelectOption;
import com.inet.helpdesk.plugins.inventory.client.data.PrepareNewAssetRequest;
import com.inet.helpdesk.plugins.inventory.client.data.PrepareNewAssetResponse;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetView;
import com.inet.helpdesk.plugins.inventory.server.api.model.MutableAssetData;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetField;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldDefinition;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldWithDefinition;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.FieldEditInformation;
import com.inet.helpdesk.plugins.inventory.server.api.model.tree.AssetNodeIdentifier;
import com.inet.helpdesk.plugins.inventory.server.plugin.InventoryServerPlugin;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Get the data to prefill the new asset form.
 *
 * Field values of grouping nodes in the parent path are used as prefill values.
 * Under a device the cost center, location and room are inherited from the parent,
 * the owner too if the user has full inventory access or owns the parent device.
 *
 * Without full inventory access and without an inherited owner, the owner is set to the current user.
 */
public class PrepareNewAsset extends AbstractInventoryHandler<PrepareNewAssetRequest, PrepareNewAssetResponse>
{
  @Override
  public String getMethodName()
  {
    return "inventory.preparenewasset";
  }

  @Override
  public PrepareNewAssetResponse handle( HttpServletRequest req, HttpServletResponse resp, PrepareNewAssetRequest payload ) throws IOException
  {
    // the parent list
    List<String> parentIds = payload.getParentIds();

    // The values map holds field key to serialized prefill value. The inheritedFields map marks
    // fields the form shows as taken from the parent.
    Map<String, String> values = new HashMap<>();
    Map<String, AssetView.ValueSource> inheritedFields = new HashMap<>(  );
    // This is read before the loop because both the owner check on parent devices and the final
    // owner default compare against it.
    GUID currentUserAccountID = UserManager.getInstance().getCurrentUserAccountID();

    // the parent for the new asset
    GUID parentId = null;

    // check that the used permission is available
    if(!SystemPermissionChecker.checkAccess( InventoryServerPlugin.INVENTORY_READ_WRITE ))
    {
      throw new AccessDeniedException( InventoryServerPlugin.INVENTORY_READ_WRITE );
    }

    // iterate over all parents
    for( String parentIdEntry : parentIds )
    {
      // Order matters here. A device in the path removes the owner, cost center, location and room
      // values collected from grouping nodes before it, because those fields are inherited
      // instead.
      AssetNodeIdentifier assetId = AssetNodeIdentifier.valueOf( parentIdEntry );
      if( !assetId.isRoot() )
      {
        // grouping node: use its field value
        if( !assetId.isDevice() )
        {
          // The grouping value is run through the field's edit information so it has the same
          // serialized form as a real asset value.
          addFieldValue( values, assetId.getLastFieldValue(), assetId.getLastFieldKey() );
        }
        else
        {
          // the user has the full inventory access simply use the value of the sup device
          if( SystemPermissionChecker.checkAccess( InventoryServerPlugin.INVENTORY_ALL ) )
          {
            values.remove( AssetFields.FIELD_OWNER.getKey() );
            inheritedFields.put( AssetFields.FIELD_OWNER.getKey(), AssetView.ValueSource.Parent );
          }
          else
          {
            // A missing parent asset or a foreign owner leaves the owner uninherited, so the
            // current-user default below applies.
            AssetView asset = AssetManager.getInstance().getAsset( assetId.getDeviceId() );
            // inherit the owner only if the current user owns the parent device
            if( asset != null)
            {
              GUID ownerId = asset.getValue( AssetFields.FIELD_OWNER );
              if( ownerId != null && ownerId.equals( currentUserAccountID ) )
              {
                values.remove( AssetFields.FIELD_OWNER.getKey() );
                inheritedFields.put( AssetFields.FIELD_OWNER.getKey(), AssetView.ValueSource.Parent );
              }
            }
          }

          // inherit cost center, location and room from the parent device
          values.remove( AssetFields.FIELD_COSTCENTER.getKey() );
          values.remove( AssetFields.FIELD_LOCATION.getKey() );
          values.remove( AssetFields.FIELD_ROOM.getKey() );

          inheritedFields.put( AssetFields.FIELD_COSTCENTER.getKey(), AssetView.ValueSource.Parent );
          inheritedFields.put( AssetFields.FIELD_LOCATION.getKey(), AssetView.ValueSource.Parent );
          inheritedFields.put( AssetFields.FIELD_ROOM.getKey(), AssetView.ValueSource.Parent );
        }
      }
    }

    // fix the parent used
    if( !parentIds.isEmpty() )
    {
      // The last entry of the path is the direct parent. A root or grouping node leaves parentId
      // null.
      String parentKey = parentIds.get( parentIds.size() - 1 );
      AssetNodeIdentifier parentIdentifier = AssetNodeIdentifier.valueOf( parentKey );

      // check that the asset is a device (and not a field mapping for example)
      if( parentIdentifier.isDevice() )
      {
        parentId = parentIdentifier.getDeviceId();
      }
    }

    // check if the user can update the owner field or if it is already set to the value of the parent
    if( !SystemPermissionChecker.checkAccess( InventoryServerPlugin.INVENTORY_ALL ) && !inheritedFields.containsKey( AssetFields.FIELD_OWNER.getKey() ))
    {
      // Any owner value from a grouping node is read here. It is serialized SelectOption JSON,
      // so its value is extracted to compare it with the current user id.
      String ownerSelectOption = values.get( AssetFields.FIELD_OWNER.getKey() );
      if(ownerSelectOption != null){
        ownerSelectOption = new Json().fromJson( ownerSelectOption, SelectOption.class ).getValue();
      }
      // set the owner field to the current user account
      if( currentUserAccountID != null && !currentUserAccountID.toString().equals( ownerSelectOption ) )
      {
        // A null current user id leaves the owner unset.
        addFieldValue( values, currentUserAccountID.toString(), AssetFields.FIELD_OWNER.getKey() );
      }
    }
    return new PrepareNewAssetResponse( values, inheritedFields, parentId );
  }

  /**
   * Add a field to the prefill field map.
   *
   * This uses a virtual AssetView of one field.
   *
   * @param values the prefill values map
   * @param fieldValue the value to use
   * @param fieldKey the key of the value
   */
  private void addFieldValue( Map<String, String> values, String fieldValue, String fieldKey )
  {
    // Unknown keys and fields without a definition add nothing to the map.
    AssetField<Object> field = (AssetField<Object>)AssetFields.getFieldFor( fieldKey );
    if( field instanceof AssetFieldWithDefinition)
    {
      AssetFieldWithDefinition<Object> fieldWithDefinition = (AssetFieldWithDefinition<Object>)field;
      MutableAssetData data = new MutableAssetData();
      data.put( field, fieldWithDefinition.valueOf( fieldValue ) );

      // A fresh id gives the virtual view an identity that matches no stored asset.
      GUID id = GUID.generateNew();

      // This one-field view is never archived, has no children and reports every value as its own.
      // Serialization therefore sees exactly the given value and nothing inherited.
      AssetView device = new AssetView()
      {
        @Override
        public boolean isArchived()
        {
          return false;
        }

        @Override
        public <VALUE> @Nullable VALUE getValue( AssetField<VALUE> field )
        {
          return data.get( field );
        }

        @Override
        public @Nonnull GUID getId()
        {
          return id;
        }

        @Override
        public List<GUID> getChildAssetIDs()
        {
          return Collections.emptyList();
        }

        @Override
        public ValueSource isInherited( AssetField<?> field )
        {
          return ValueSource.Asset;
        }

        @Override
        public <VALUE> @Nullable VALUE getOwnValue( AssetField<VALUE> field )
        {
          return data.get( field );
        }
      };
      addFieldValue( values, device, fieldKey );
    }
  }

  /**
   * Add a field to the prefill field map.
   *
   * @param values the prefill values map
   * @param device the device to use
   * @param fieldKey the key of the value
   */
  private void addFieldValue( Map<String, String> values, AssetView device, String fieldKey )
  {
    // Nothing is added when there is no definition, no edit information or a null serialized
    // value. The key then stays absent rather than mapping to null.
    AssetFieldDefinition fieldDefinition = AssetFields.getFieldDefinitionFor(fieldKey);
    if(fieldDefinition != null) {
      FieldEditInformation<?> editInformation = fieldDefinition.getEditInformation();
      if (editInformation != null) {
        String serializeValue = editInformation.serializeValue( device );
        if( serializeValue != null) {
          values.put( fieldKey, serializeValue );
        }
      }
    }
  }
}
