package com.inet.helpdesk.config;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.AbstractIconConfigProperty;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ImagesConnector;
import com.inet.helpdesk.core.utils.TicketValuesImageResolver;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.image.ImageScaler;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Property for icon upload for ticket_values (status, prioryties, ... )
 *
 */
@JsonData
public class TicketValueIconConfigProperty extends AbstractIconConfigProperty
{

    /**
     * The different sizes of icons
     */
    public static final int[] ICON_SIZES = {16, 24, 32, 48, 64};

    /**
     * This must equal the method name returned by ScaledTicketValueIcon, which serves the scaled
     * previews.
     */
    private static final String ICON_LOADER_METHOD_NAME = "getScaledTicketValueIcon";

    /**
     * Key of the icon data inside each row's value map. getSerializedImageProperty removes it
     * again.
     */
    private static final String VALUE_MAP_KEY = "TicketValueIcons";

    // the ids of the entry, the entry type is already set in the field
    // the names of the fields in the request where these entries have their values
    private List<String> additionalRequestedProperties = Arrays.asList( new String[]{ "id", "typeId" } );

    private int typeId;

    /**
     * The config property show the icons for one entry. These entries belong to a
     * category like status, prority, ticket category ... This is the typeId.
     * 
     * @param sortid the sorting index of the property
     * @param label the label
     * @param typeId the typeId of the entry
     */
    public TicketValueIconConfigProperty( int sortid, String label, int typeId )
    {
        super( sortid, VALUE_MAP_KEY, label, ICON_LOADER_METHOD_NAME, ICON_SIZES );
        this.typeId = typeId;
    }

    /**
     * Store the given images based on the given values. If no images are available then the default icons will be used.
     * 
     * @param serializedImageData the serialized image data
     * @param typeId the entry type
     * @param id the id of the concrete entry
     * @param oldRelativePath oldRelativePath or null
     * @return the new relative path, maybe empty; if null is returned the value is empty or has not changed
     */
    @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "The path is relative and we've already made sure it can contain no traversals")
    public static String storeIcons( List<String> serializedImageData, int typeId, int id, String oldRelativePath )
    {
        if( serializedImageData == null )
        {
            return null; // should never happen but as fallback simply return null, there is now work to do
        }
        // Each call consumes the first list element, so calls must follow the row order produced
        // by getSerializedImageData. An empty list throws IndexOutOfBoundsException.
        String imageData = serializedImageData.remove( 0 ); // the value is now removed from the config values data
        if( imageData == null )
        {
            return null; // nothing to handle
        }
        String relativePath = relativePathForTicketValueIcons( typeId, id );
        // A null old path always counts as changed.
        boolean pathHasChanged = !relativePath.equals( oldRelativePath );

        // The JSON maps each icon size in pixels to its upload description.
        @SuppressWarnings("unchecked")
        HashMap<Integer, UploadedIconDescription> iconMap =
                                                          (HashMap<Integer, UploadedIconDescription>)new Json().fromJson( imageData


                                                                                                                          ,
                                                                                                                          HashMap.class,
                                                                                                                          new Type[]{ Integer.class,
                                                                                                                          UploadedIconDescription.class } );

        // Copying happens only when the old path lies under this type's folder. For example,
        // moving type 0 from id 5 to id 6 copies "data/0/5" to "data/0/6", and later uploads
        // overwrite the copied files.
        if( pathHasChanged && oldRelativePath != null && oldRelativePath.startsWith( "data/" + typeId + "/" ) )
        {
            // copy the existent dictionary with the images
            // after we copy the image from the old path we can override them below if the new data is available
            TicketValuesImageResolver.getInstance().copyIcons( oldRelativePath, relativePath );
            if( iconMap == null || iconMap.isEmpty() )
            {
                return relativePath; // nothing more to do for us, just return the new relative path
            }
        }

        if( iconMap == null || iconMap.isEmpty() )
        {
            return null; // path is empty or nothing has changed
        }

        // When the path is unchanged and no 16 pixel icon was sent, the stored image is rescaled
        // and stored again at 16 pixels. Failures here are only logged.
        if( !pathHasChanged && !StringFunctions.isEmpty( oldRelativePath ) && iconMap.get( 16 ) == null )
        {
            // ensure that if a custom image is used it exists on config updates
            ImagesConnector imagesConnector = ServerPluginManager.getInstance().getSingleInstance( ImagesConnector.class );
            URL imageURL = imagesConnector.resolveImageURL( oldRelativePath, 16 );
            if( imageURL != null )
            {
                try (InputStream in = imageURL.openStream())
                {
                    ImageScaler.ImageScalerResult result = ImageScaler.scale( in, 16 );
                    String imgData = "data:image/png;base64," + Base64.getEncoder().encodeToString( result.getImageData() );
                    TicketValuesImageResolver.getInstance().storeIcon( relativePath, imgData, 16 );
                }
                catch( Throwable t )
                {
                    HDLogger.error( t );
                }
            }
        }

        // get the data for each required size
        for( Map.Entry<Integer, UploadedIconDescription> iconEntry : iconMap.entrySet() )
        {
            // An entry with empty data deletes the stored icon of that size.
            if( !StringFunctions.isEmpty( iconEntry.getValue().getData() ) )
            {
                TicketValuesImageResolver.getInstance()
                                         .storeIcon( relativePath, iconEntry.getValue().getData(), iconEntry.getKey().intValue() );
            }
            else
            {
                TicketValuesImageResolver.getInstance().removeIcon( relativePath, iconEntry.getKey().intValue() );
            }
        }

        // Returns "" when no sizes remain but an old path existed, the new path when it changed,
        // and null otherwise.
        List<Integer> availableSizes = TicketValuesImageResolver.getInstance().getAvailableSizes( relativePath );
        if( availableSizes.isEmpty() )
        {
            // data should now delete all stored data
            if( !StringFunctions.isEmpty( oldRelativePath ) )
            {
                return ""; // this will mark the image fields as empty to signal for each used, that no image is available
            }
            return null; // an old image was already not available, nothing to do here
        }
        if( pathHasChanged )
        {
            return relativePath; // there are now available images for the entry
        }
        return null; // the images have not changed, nothing to do
    }

    /**
     * @param typeId the entry type
     * @param id the concrete id of the entry
     * @return the relative path to store icons for the entry
     */
    public static String relativePathForTicketValueIcons( int typeId, int id )
    {
        // For example, type 0 with id 220 gives "data/0/220".
        return "data/" + typeId + "/" + id;
    }

    /**
     * @param typeId the entry type
     * @param id the concrete id of the entry
     */
    public static void removeStoredIconsForEntry( int typeId, int id )
    {
        TicketValuesImageResolver.getInstance().removeAllIcons( relativePathForTicketValueIcons( typeId, id ) );
    }

    private static String getSerializedImageProperty( Map<String, String> element )
    {
        if( element == null )
        {
            return null;
        }
        else
        {
            // Removing the key keeps the icon data out of the row values stored with the entry.
            return element.remove( VALUE_MAP_KEY );
        }
    }

    /**
     * Generate a proper value for the rote config property and use the values in config value map for it as basic data
     * 
     * @param valueMap the config values
     */
    public static void prepareConfigValueMapForIcons( Map<String, String> valueMap )
    {
        valueMap.put( VALUE_MAP_KEY, getEntryValue() );
    }

    /**
     * @param valueMapsFromClient the client encoded config values
     * @return the serialized image data
     */
    public static List<String> getSerializedImageData( List<Map<String, String>> valueMapsFromClient )
    {
        // One element is added per map, null where the map or its key is missing, so positions
        // stay aligned with the rows for storeIcons.
        List<String> serializedImageData = new LinkedList<>();
        valueMapsFromClient.forEach( element -> {
            String serializedImage = getSerializedImageProperty( element );
            serializedImageData.add( serializedImage );
        } );
        return serializedImageData;
    }
}
