/*
 * Provides the user location select field: the current value with its label, the pageable option
 * list, option icons, and parsing of a submitted selection. When CONFIG_MANDANTEN is 1 and the
 * caller lacks the admin/dispatcher system permission, three restrictions apply together: the
 * shown value becomes the current session user's location, the options shrink to that one
 * location, and the field is disabled. getValue and getOptions both resolve a missing location the
 * same way: the account value, then the field default, then 0.
 */
package com.inet.helpdesk.usersandgroups.ui.fields.user;

import com.inet.field.FieldUtils;
import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.helpdesk.core.data.ImagesConnector;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationManager;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.fields.SelectFieldValue;
import com.inet.usersandgroups.api.ui.fields.user.SelectUserFieldDefinition;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Implement the site specific user location selection.
 */
public class LocationUserFieldDefinition extends SelectUserFieldDefinition<Integer> implements HDUserFieldDefinition
{
    /**
     * Used both as the image type when fetching location images and to build the "data/5/" segment
     * recognized in icon keys.
     */
    public static final int LOCATION_IMAGE_TYPE_ID = 5;

    /**
     * @param prio the priority
     */
    public LocationUserFieldDefinition( int prio )
    {
        super( "user.masterdata", HDUsersAndGroups.FIELD_LOCATION_ID, prio );
    }

    /**
     * Method to get the current value of the user field. If no value exists the default value of the field is used,
     * otherwise 0.
     * 
     * @param userAccount the user account to get the value for. This can be <code>null</code> if the current users are
     *            not valid or could not read because permissions.
     * @return the value for rendering
     */
    @Override
    public SelectOption getValue( UserAccount userAccount )
    {
        Integer value = null;
        if( userAccount != null )
        {
            value = userAccount.getValue( HDUsersAndGroups.FIELD_LOCATION_ID );
        }

        // if limited to his own location, always use the value from the current user account
        if( ((Integer)HDUsersAndGroups.CONFIG_MANDANTEN.get()).intValue() == 1 )
        {
            // handle system permission
            boolean hasLocationSystemPermission = SystemPermissionChecker.checkAccess(
                UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN,
                HdPermissions.DISPATCHER );

            // In restricted mode, a caller without the permission sees the current user's location
            // instead of the viewed account's. A null from the current user still goes through the
            // fallbacks below, and with no current user the account value is kept.
            if( !hasLocationSystemPermission )
            {
                UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
                if( currentUserAccount != null )
                {
                    value = currentUserAccount.getValue( HDUsersAndGroups.FIELD_LOCATION_ID );
                }
            }
        }

        // Fallback chain: an account with no location and a field default of null ends with 0.
        if( value == null )
        {
            value = HDUsersAndGroups.FIELD_LOCATION_ID.getDefaultValue();
        }

        if( value == null )
        {
            value = 0;
        }

        Map<Integer, String> locations = HDUsersAndGroups.FIELD_LOCATION_ID.getSearchTag().getMapData();

        // A deleted location keeps its label but gets the translated "deactivated" text appended
        // in parentheses.
        String suffix = LocationManager.getInstance().get( value ).isDeleted()
                ? " (" + Tickets.MSG.getMsg( "value.deactivated" ) + ")"
                : "";

        // The label comes from the search tag's map data, keyed by the same Integer id, while the
        // option value is the id as a string.
        return new SelectOption( value.toString(), locations.get( value ) + suffix );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SelectOptionResult getOptions( UserAccount userAccount, String searchTerm, int currentSize, int chunkSize )
    {
        // Options come from LocationManager rather than the search tag. Entries with a null
        // display value are filtered out first, because Collectors.toMap throws on null values.
        Map<Integer, String> locations = LocationManager.getInstance().getAll( true ).stream()
                                                        .filter( vo -> vo.getDisplayValue() != null )
                                                        .collect( Collectors.toMap( c -> c.getId(),
                                                                                    FieldVO::getDisplayValue ) );

        // if limited to his own location, restrict the options to the location of the current user
        if( ((Integer)HDUsersAndGroups.CONFIG_MANDANTEN.get()).intValue() == 1 )
        {
            // handle system permission
            boolean hasLocationSystemPermission = SystemPermissionChecker.checkAccess(
                UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN,
                HdPermissions.DISPATCHER );

            if( !hasLocationSystemPermission )
            {
                UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
                if( currentUserAccount == null )
                {
                    // In restricted mode, having no current user leaves no options at all.
                    locations.clear();
                }
                else
                {
                    Integer userLocation = currentUserAccount.getValue( HDUsersAndGroups.FIELD_LOCATION_ID );
                    if( userLocation == null )
                    {
                        userLocation = HDUsersAndGroups.FIELD_LOCATION_ID.getDefaultValue();
                    }
                    if( userLocation == null )
                    {
                        userLocation = 0;
                    }

                    Integer fUserLocation = userLocation;
                    // The effectively final copy lets the lambda use the resolved id. Every key
                    // but the user's location is removed, so if that id (for example 0) is not
                    // among the locations, the list ends up empty.
                    locations.keySet().removeIf( key -> !fUserLocation.equals( key ) );
                }
            }
        }

        // Each option is built from the id string, passed both as its value and as the third
        // SelectOption argument, together with its display name.
        return FieldUtils.getOptions( searchTerm, currentSize, chunkSize, locations,
                                      ( val, displVal ) -> new SelectOption( String.valueOf( val ), displVal,
                                                                             String.valueOf( val ) ) );
    }

    /** {@inheritDoc} */
    @Nullable
    @Override
    public URL getIconUrlForSelectOption( @Nullable String iconKey, int size )
    {
        // An empty or null key after normalization means no icon.
        String key = normalizeLocationIconKey( iconKey );
        if( StringFunctions.isEmpty( key ) )
        {
            return null;
        }
        try
        {
            // An IllegalStateException from the connector lookup or the image fetch yields no icon
            // instead of failing the rendering.
            ImagesConnector connector = ServerPluginManager.getInstance().getSingleInstance( ImagesConnector.class );
            return connector.getDataImage( LOCATION_IMAGE_TYPE_ID, key, size );
        }
        catch( IllegalStateException e )
        {
            return null;
        }
    }

    /**
     * Accepts values like {@code images/data/5/key}, {@code /images/data/5/key}, {@code data/5/key} or just the key.
     */
    private static @Nonnull String normalizeLocationIconKey( @Nullable String iconKey )
    {
        if( StringFunctions.isEmpty( iconKey ) )
        {
            return "";
        }
        String k = iconKey.trim();
        String legacy = "data/" + LOCATION_IMAGE_TYPE_ID + "/";
        // The first occurrence of "data/5/" anywhere wins, and the text after it is the key. For
        // example, "/images/data/5/abc" has the segment at index 8 and gives "abc". A bare "abc"
        // comes back unchanged apart from trimming.
        int idx = k.indexOf( legacy );
        if( idx >= 0 )
        {
            return k.substring( idx + legacy.length() );
        }
        String prefix = "images/" + legacy;
        if( k.startsWith( prefix ) )
        {
            return k.substring( prefix.length() );
        }
        if( k.startsWith( "/" + prefix ) )
        {
            return k.substring( prefix.length() + 1 );
        }
        return k;
    }

    /** {@inheritDoc} */
    @Override
    public Integer convertFromString( String value )
    {
        if( !StringFunctions.isEmpty( value ) )
        {
            // Expects a JSON SelectOption, for example one with value "12", which gives 12. A
            // non-numeric value, an empty input or a null input gives 0.
            SelectOption option = new Json().fromJson( value, SelectOption.class );
            try
            {
                return Integer.valueOf( option.getValue() );
            }
            catch( NumberFormatException e )
            {
                return 0;
            }
        }
        return 0;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isAvailable( UserAccount userAccount )
    {
        return super.isAvailable( userAccount );
    }

    /** {@inheritDoc} */
    @Override
    public SelectFieldValue getFieldValue( UserAccount userAccount )
    {
        // The inherited value is kept, but in restricted mode a caller without the permission gets
        // a disabled field, whatever isEnabled() says.
        SelectFieldValue result = super.getFieldValue( userAccount );
        boolean enabled = isEnabled();
        if( ((Integer)HDUsersAndGroups.CONFIG_MANDANTEN.get()).intValue() == 1 )
        {
            // handle system permission
            boolean hasLocationSystemPermission = SystemPermissionChecker.checkAccess(
                UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN,
                HdPermissions.DISPATCHER );

            if( !hasLocationSystemPermission )
            {
                enabled = false;
            }
        }
        result.setEnabled( enabled );
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isBatchEditable()
    {
        // Allows the location to be set for several users at once in batch editing.
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public void setDefaultValue( String value )
    {
        super.setDefaultValue( value );
    }
}
