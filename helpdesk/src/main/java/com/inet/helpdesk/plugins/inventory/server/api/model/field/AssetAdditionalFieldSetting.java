package com.inet.helpdesk.plugins.inventory.server.api.model.field;

import com.inet.helpdesk.core.data.AdditionalFieldSetting;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.type.AssetTypeManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.type.AssetTypeVO;

/**
 * A specialized {@link AdditionalFieldSetting} that provides the image names of asset fields
 */
public class AssetAdditionalFieldSetting implements AdditionalFieldSetting
{

  /**
   * Name of the asset type field
   */
  public static final String NAME_ASSET_TYPE = "DeviceType";

  /**
   * Try to get image name of the asset element
   * 
   * @param fieldId the name of the field
   * @param typeId the field type
   * @param id the id of the value
   * @param filetype not used
   * @return the image name or null if no name is available
   */
  @Override
  public String getImageName( String fieldId, int typeId, int id, String filetype )
  {
    // Type id 14 is looked up through AssetTypeManager and yields that type's symbol. An id with
    // no matching type gives null.
    if( typeId == 14 )
    {
      AssetTypeVO aset = AssetTypeManager.getInstance().get( id );
      return aset == null ? null : aset.getSymbol();
    }
    else if( typeId == 15
             || typeId == 17
             || typeId == 16 )
    {
      // For these three type ids the name is built from the type id and value id, e.g. type 16
      // with id 7 gives "data/16/7". The fieldId and filetype arguments play no part.
      return "data/" + typeId + "/" + id;
    }
    // Any other type id has no image name.
    return null;
  }

}
