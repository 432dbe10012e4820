/*
 * Provides static helper functions that reports can call from formulas to read inventory data:
 * field labels, asset names, owner user ids, attachment counts, direct links and image bytes. Each
 * lookup by id parses the given string as a GUID and loads the asset through AssetManager. Most
 * functions return null or an empty string when nothing is found. The image functions instead
 * return a blank placeholder image when a type icon is missing or cannot be read.
 */
package com.inet.helpdesk.plugins.inventory.server.reporting;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ImagesConnector;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.plugins.attachments.server.AttachmentService;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentFileRow;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.plugins.inventory.client.InventoryAttachments;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetView;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldDefinition;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.formula.UserDefinedFunction;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.imageio.ImageIO;

/**
 * Encapsulates some custom report functions for inventory data.
 */
public class InventoryReportingFunctions implements UserDefinedFunction {

  /**
   * Normalizes the configured server URL so that it always ends with "/". An empty setting is
   * replaced by the key's default first, so getDirectLink can append a relative path without
   * adding a separator.
   */
  private static final ConfigValue<String> SERVER_URL = new ConfigValue<String>(ConfigKey.SERVER_URL) {

    @Override
    protected void setValue(@Nullable String strValue) throws IllegalArgumentException {
      if (StringFunctions.isEmpty(strValue)) {
        strValue = ConfigKey.SERVER_URL.getDefault();
      }
      if (strValue != null && !strValue.endsWith("/")) {
        strValue += "/";
      }
      super.setValue(strValue);
    }
  };

  /**
   * Returns the label of the first definition whose key equals the column exactly, matching case.
   * It returns "" when the column is null or no definition matches.
   */
  public static String getAssetFieldLabel(String column) {
    if (column == null) {
      return "";
    }
    AssetFieldDefinition afd = DynamicExtensionManager.getInstance()
                                                      .get(AssetFieldDefinition.class)
                                                      .stream()
                                                      .filter(f -> f.getFieldKey()
                                                                    .equals(column))
                                                      .findFirst()
                                                      .orElse(null);
    return afd != null ? afd.getLabel() : "";
  }

  /**
   * Returns null when no asset has the given id.
   */
  public static String getAssetName(String id) {
    AssetView asset = AssetManager.getInstance().getAsset(new GUID(id));
    if(asset == null) {
      return null;
    }
    return asset.getValue(AssetFields.FIELD_NAME);
  }


  /**
   * Looks up the image for the given category and type number at the requested size. A null type,
   * a missing image or a read error all yield the blank image from createEmptyImage rather than
   * null.
   */
  public static byte[] getTypeImage(int category, Integer type, int size){
    if(type!=null){
      ImagesConnector imagesConnector = ServerPluginManager.getInstance().getSingleInstance(ImagesConnector.class);
      URL stateImage = imagesConnector.getDataImage(category, type.toString(), size);
      if(stateImage!=null){
        try{
          return IOFunctions.getFileBuffer(stateImage);
        }
        catch(IOException e){
          HDLogger.error(e);
        }
      }
    }
    return createEmptyImage();
  }

  /**
   * This and the next three wrappers differ only in the fixed category number they pass to
   * getTypeImage.
   */
  public static byte[] getAssetTypeImage(Integer type, int size){
    return getTypeImage(14, type, size);
  }

  public static byte[] getLicenseTypeImage(Integer type, int size){
    return getTypeImage(15, type, size);
  }

  public static byte[] getVendorTypeImage(Integer type, int size){
    return getTypeImage(16, type, size);
  }

  public static byte[] getSLATypeImage(Integer type, int size){
    return getTypeImage(17, type, size);
  }

  /**
   * Returns the stored bytes of the first attachment of this asset whose file name equals the
   * asset's image field value. It returns null when the asset does not exist, its image value is
   * null, or no attachment name matches.
   */
  public static byte[] getAssetImage(String id) throws SQLException {
    AssetView asset = AssetManager.getInstance().getAsset(new GUID(id));
    if(asset == null) {
      return null;
    }
    String value = asset.getValue(AssetFields.FIELD_IMAGE);
    AttachmentService attachmentService = ServerPluginManager.getInstance().getSingleInstance(AttachmentService.class);
    List<Integer> assetIds = Arrays.asList(asset.getIntID());
    Map<AttachmentRow, AttachmentFileRow> fullAttachmentDataFor
            = attachmentService.getFullAttachmentDataFor(AttachmentOwnerType.DeviceAttachment, assetIds);

    for(AttachmentRow row : fullAttachmentDataFor.keySet()){
      String fileName = row.getFileName();
      if(fileName.equals(value)) {
        String filePath = fullAttachmentDataFor.get(row).getFilePath();
        PersistenceEntry attachmentFile = AppDataLocation.getAttachmentFile(filePath);
        return attachmentFile.getBytes();
      }
    }

    return null;
  }

  public static byte[] getAssetTypeImage(Integer type){
    return getAssetTypeImage(type, 32);
  }

  /**
   * Encodes a fully transparent 16 by 16 PNG, and returns an empty array only if that encoding
   * fails.
   */
  private static byte[] createEmptyImage() {
    BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ImageIO.write(image, "png", baos);
      baos.flush();
      return baos.toByteArray();
    } catch (IOException ioe) {
      HDLogger.error(ioe);
    }
    return new byte[0];
  }

  /**
   * Counts every attachment of the asset with the given id.
   */
  public static int getAssetAttachmentCount(String id) throws ServerDataException {
    return InventoryAttachments.getAttachments(new GUID(id))
        .size();
  }

  /**
   * Appends "inventory/asset/" and the id to the normalized server URL. It returns null for an
   * empty or null id.
   */
  public static String getDirectLink(String id) {
    if (StringFunctions.isEmpty(id)) {
      return null;
    }
    return SERVER_URL.get() + "inventory/asset/" + id;
  }

  /**
   * Returns null when the asset is missing, has no owner, or the owner's GUID maps to no user id,
   * which getUserID reports as -1.
   */
  public static Integer getUserId(String assetUUID){
    AssetView asset = AssetManager.getInstance().getAsset(new GUID(assetUUID));
    if(asset == null) {
      return null;
    }
    GUID value = asset.getValue(AssetFields.FIELD_OWNER);
    if(value == null){
      return null;
    }
    int userID = HDUsersAndGroups.getUserID(value);
    if(userID == -1){
      return null;
    }
    return userID;
  }
}
