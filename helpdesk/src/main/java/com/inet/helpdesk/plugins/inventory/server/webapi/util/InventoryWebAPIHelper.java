/*
 * Shared helpers for the inventory web API that turn request data into asset changes. Field
 * definitions are ordered by priority, then by label, either for one asset type or for all
 * registered definitions. prepareAssetData resolves the asset type, parses each supplied value
 * through its field definition into a change set, and adds the image separately.
 * checkAttachmentsUpdateRequest collects attachment descriptions from the update map or from
 * multipart parts and wraps their saving and history logging into a task.
 */
package com.inet.helpdesk.plugins.inventory.server.webapi.util;

import com.inet.helpdesk.plugins.inventory.client.InventoryAttachments;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.api.model.HistoryStep;
import com.inet.helpdesk.plugins.inventory.server.api.model.MutableAssetData;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetField;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldDefinition;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldWithDefinition;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.type.AssetTypeManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.type.AssetTypeVO;
import com.inet.helpdesk.plugins.inventory.server.webapi.InventoryWebAPIExtension;
import com.inet.http.ClientMessageException;
import com.inet.http.upload.AttachmentDescription;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.http.upload.AttachmentType;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.Part;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class InventoryWebAPIHelper
{

  /**
   * Orders by ascending priority, then by label ignoring case; for example priority 1 sorts before
   * priority 2 whatever the labels, and two priority 1 definitions labelled "b" and "A" come out
   * as "A", "b".
   */
  private static final Comparator<? super AssetFieldDefinition> SORT_COMPARATOR = ( first, second ) -> {
    int compare = Integer.compare( first.getPriority(), second.getPriority() );
    if( compare == 0 )
    {
      compare = String.CASE_INSENSITIVE_ORDER.compare( first.getLabel(), second.getLabel() );
    }
    return compare;
  };

  /**
   * Get the asset fields that are available and can be edited in a specific type.
   *
   * @param assetType the type
   * @return the list of fields that are available in the specified type.
   */
  public static @Nonnull List<AssetFieldDefinition> getAvailableAssetFields( @Nullable AssetTypeVO assetType )
  {
    // A null type yields a new empty list, so callers can iterate without a null check.
    if( assetType == null )
    {
      return new ArrayList<>();
    }
    List<AssetFieldDefinition> list = AssetFields.getFieldsAvailableInAssetType( assetType.getId() );
    // Sorts the list obtained from AssetFields in place.
    list.sort(SORT_COMPARATOR);
    return list;
  }

  public static List<AssetFieldDefinition> getAssetFieldDefintions () {

    //Optimize this with prequery. Basically make a static var allAssetFields and just sort that.
    List<AssetFieldDefinition> assetFields = DynamicExtensionManager.getInstance().get(AssetFieldDefinition.class);
    // Definitions come from the dynamic extension registry, so the list covers every registered
    // field definition regardless of asset type.
    assetFields.sort(SORT_COMPARATOR);
    return assetFields;
  }

  public static @Nonnull MutableAssetData prepareAssetData( @Nonnull Map<String, Object> updateData, AssetTypeVO assetType )
  {
    MutableAssetData dataToChange = new MutableAssetData();
    // Without a given type, the map's "type" entry must hold the integer id of an existing type. A
    // missing entry surfaces as the NullPointerException from requireNonNull and becomes the
    // no-format message, while a non-numeric value such as "abc" becomes the wrong-format message.
    if( assetType == null )
    {
      try
      {
        Object typeO = Objects.requireNonNull( updateData.get( "type" ) );
        int type = Integer.parseInt( typeO.toString() );
        assetType = AssetTypeManager.getInstance().get(type);
        if( assetType == null )
        {
            throw new ClientMessageException( InventoryWebAPIExtension.MSG.getMsg( "asset.type.wrongFormat", typeO ) );
        }
      }
      catch( NullPointerException e )
      {
        // no type defined
        throw new ClientMessageException( InventoryWebAPIExtension.MSG.getMsg( "asset.type.noFormat" ) );
      }
      catch( NumberFormatException | IllegalStateException e )
      {
        throw new ClientMessageException( InventoryWebAPIExtension.MSG.getMsg( "asset.type.wrongFormat", updateData.get( "type" ) ) );
      }
    }

    List<AssetFieldDefinition> assetFields = getAvailableAssetFields(assetType);
    for (AssetFieldDefinition definition : assetFields)
    {
      AssetField<?> key = AssetFields.getFieldFor( definition.getFieldKey() );
      // Only fields defined for the type and present as keys are changed; a key present with a
      // null value is still passed on as null.
      if (key == null || !updateData.containsKey(key.getKey()))
      {
        continue;
      }

      Object object = updateData.get(key.getKey());
      // Strings pass through unchanged, and other objects such as maps or lists are serialized to
      // JSON text, so each definition parses from one string form.
      String value = object == null ? null : object instanceof String ? object.toString() : new Json().toJson(object);
      try
      {
        // TODO: allow null for value?
        dataToChange.put((AssetField)key, ( (AssetFieldWithDefinition)definition ).valueOf( value ) );
      }
      catch(Exception e)
      {
        // Any parse failure is reported with the field key, the raw value and the cause's message.
        throw new ClientMessageException(InventoryWebAPIExtension.MSG.getMsg("asset.update.classCast", key.getKey(), value, e.getMessage()));
      }
    }

    // The image is read from the map independently of the type's field list and stored in its
    // string form, but only when it is non-null.
    Object object = updateData.get(AssetFields.FIELD_IMAGE.getKey());
    if (object != null)
    {
      dataToChange.put( AssetFields.FIELD_IMAGE, object.toString() );
    }

    return dataToChange;
  }

  public static List<AssetManager.AdditionalTask> checkAttachmentsUpdateRequest( HttpServletRequest request, Map<String, Object> updateData )
  {
    List<AssetManager.AdditionalTask> extensionTasks = new ArrayList<>();
    // Without the attachments plugin no task is created, so any attachment data in the request is
    // ignored.
    if ( !ServerPluginManager.getInstance().isPluginLoaded( "attachments" ) )
    {
      return extensionTasks;
    }
    List<AttachmentDescription> attachments = new ArrayList<>();
    Object object = updateData.get( "attachments" );
    if ( object != null )
    {
      Json json = new Json();
      try
      {
        // Round-trips the value through JSON text to turn generic maps into AttachmentDescription
        // objects; any failure fails the whole update with a client message.
        String fromJson = json.toJson( object );
        List<AttachmentDescription> responseJson = json.fromJson( fromJson, List.class, AttachmentDescription.class );
        if ( responseJson != null )
        {
          attachments.addAll( responseJson );
        }
      }
      catch( Exception e )
      {
        throw new ClientMessageException( InventoryWebAPIExtension.MSG.getMsg( "asset.update.attachmentDescription", e.getMessage() ) );
      }
    }
    else
    {
      try
      {
        // With no attachments entry, each multipart part whose name begins with "attachment" is
        // described by its file name, the current time and an unknown type.
        Collection<Part> parts = request.getParts();
        for ( Part part : parts )
        {
          if ( !"json".equals( part.getName() ) && part.getName().startsWith( "attachment" ) )
          {
            attachments.add( new AttachmentDescription( part.getSubmittedFileName(), System.currentTimeMillis(), AttachmentType.Unknown ) );
          }
        }
      }
      catch( IOException | ServletException e )
      {
        // parts not readable, e.g. no multipart request: no attachments to add
      }
    }
    // The task is only added when there is something to save; when run, it stores the attachments
    // on the updated asset and writes one history step per attachment, all with the same timestamp
    // and current user.
    if ( !attachments.isEmpty() )
    {
      extensionTasks.add( ( updatedAsset, historyAdder ) -> {
        InventoryAttachments.saveAttachment( updatedAsset, attachments, request );
        long currentTimeMillis = System.currentTimeMillis();
        GUID currentUserAccountID = UserManager.getInstance().getCurrentUserAccountID();
        for ( AttachmentDescription att : attachments )
        {
          historyAdder.accept( new HistoryStep( updatedAsset.getIntID(), currentTimeMillis, currentUserAccountID,
                                                AssetManager.MSG.getMsg( "attachment.history.add", att.getName() ) ) );
        }
      } );
    }
    return extensionTasks;
  }
}
