package com.inet.helpdesk.plugins.inventory.server.api.model.field;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.field.SelectOption;
import com.inet.field.fieldtypes.FieldType;
import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.fieldsettings.api.model.GenericFieldSetting;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetView;
import com.inet.helpdesk.plugins.inventory.server.api.model.MutableAssetData;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldWithDefinition;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldWithFieldGroup;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldWithIcon;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.FieldEditInformation;
import com.inet.helpdesk.plugins.inventory.server.plugin.InventoryServerPlugin;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.image.UserAvatar;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.FieldValidationException;
import com.inet.usersandgroups.api.takeout.TakeoutDataRenderer;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.ui.fields.values.HyperlinkFieldValue;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * asset field representing a user account
 */
public class AssetFieldUser extends AssetFieldWithDefinition<GUID> implements AssetFieldWithFieldGroup, AssetFieldWithIcon<GUID>
{

    /**
     * Field type for a user account
     */
    public static final FieldSettingsType TYPE_USER = new FieldSettingsType("User", String.class, null)
    {
        public void validateStringInput( String pattern )
                throws IllegalArgumentException
        {
            // any input is accepted
        }

        /**
         * Get the human readable label for this type
         */
        @Override
        public String getLabel()
        {
            return AssetManager.MSG.getMsg( "device.field.owner.type" );
        }

        /**
         * Not supported for this type
         */
        public FieldType<?> toFieldType( GenericFieldSetting setting, Supplier<String> displayname )
        {
            // Callers must not convert this settings type into a field type.
            throw new UnsupportedOperationException();
        }
    };

    public AssetFieldUser(String fieldKey, int sortPrio )
    {
        // No field definition is passed, and user references are excluded from text search.
        super(fieldKey, null, sortPrio, TYPE_USER, FieldTypeFactory.auto().withShowInTextSearch( false ));
    }

    @Override
    public void validateRealValue( GUID realValue ) throws FieldValidationException
    {
        // Null means no user and is allowed. A GUID without a matching account is rejected.
        if( realValue != null && UserManager.getInstance().getUserAccount( realValue ) == null )
        {
            throw new FieldValidationException(
                    AssetManager.MSG.getMsg( "manager.error.objectDoesNotExist", realValue ) );
        }
    }

    /**
     * Get the field value from a string representation.
     *
     * @param stringRepresentation the string representing the value of this field
     * @return the value
     */
    @Override
    public GUID valueOf( String stringRepresentation )
    {
        // Null or empty input maps to null, which validateRealValue accepts as no user.
        if( stringRepresentation == null || stringRepresentation.isEmpty() )
        {
            return null;
        }
        return GUID.valueOf( stringRepresentation );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDisplayValue( GUID value )
    {
        // This lookup uses the recovery-enabled manager, while validation and serialization use
        // the plain instance. Returns null when no account is found.
        UserAccount user = UserManager.getRecoveryEnabledInstance().getUserAccount( value );
        if( user != null )
        {
            return user.getDisplayName();
        }
        return null;
    }

    /**
     * Retrieves the icon for the specified value.
     * <p>
     * Some field types allow to have icons for the values. This method tries finding the icon for the specified value.
     * If it doesn't exist then the default icon, without any value specific appearance, is returned.
     * <p>
     * It is not verified whether this field type has an icon or not, but if the parameter values are invalid then an
     * exception is thrown.
     *
     * @param value the value for which the icon should be displayed
     * @param size the dimension of the square icon in pixel
     * @return the {@link URL} to the icon or null
     * @throws java.lang.UnsupportedOperationException when this method is not supported
     */
    @Override
    public URL getIcon( String value, int size )
    {
        if( value != null )
        {
            // The avatar is rendered at twice the requested size, so a size of 24 yields a
            // 48-pixel image.
            byte[] circleAvatar = UserAvatar.getCircleAvatar( valueOf(value), size*2 );
            try
            {
                // The PNG bytes are inlined as a Base64 data URL. If the URL cannot be built, the
                // error is only logged at debug level and the default icon is used.
                return new URL("data:image/png;base64," +  Base64.getEncoder().encodeToString( circleAvatar ));
            }
            catch( MalformedURLException e )
            {
                InventoryServerPlugin.LOGGER.debug( e );
            }
        }
        // Reached for a null value or when the data URL could not be created.
        return super.getIcon( value, size );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FieldEditInformation<GUID> getEditInformation()
    {
        return new FieldEditInformation<GUID>( this )
        {
            /**
             * Requires the inventory permission and the users and groups manager permission.
             */
            @Override
            public boolean isEnabled()
            {
                // Editing requires both the inventory permission and the users and groups manager
                // permission.
                return SystemPermissionChecker.checkAccess( InventoryServerPlugin.INVENTORY_ALL )
                    && SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER );
            }

            /**
             * The value in the asset data is a GUID, we want to produce a json with the user id and display name
             */
            @Override
            public @Nullable String serializeValue(@Nullable AssetView assetView )
            {
                GUID value = assetView == null ? null : assetView.getValue( AssetFieldUser.this );
                if( value != null )
                {
                    UserAccount userAccount = UserManager.getInstance().getUserAccount( value );
                    if( userAccount != null )
                    {
                        return new Json().toJson(
                                new SelectOption( value.toString(), userAccount.getDisplayName(), value.toString() ) );
                    }
                }

                // The empty option is returned for a null view, an unset value or a user that no
                // longer exists.
                return new Json().toJson( new SelectOption( "", "" ) );
            }

            @Override
            public void updateAssetData(@Nonnull MutableAssetData deviceData, @Nullable String value )
            {
                // A null or empty value leaves deviceData untouched instead of storing null.
                if( !StringFunctions.isEmpty( value ))
                {
                    SelectOption option = new Json().fromJson( Objects.requireNonNull( value ), SelectOption.class );
                    if(option != null)
                    {
                        // The option value is the user GUID as a string. An empty value becomes
                        // null through valueOf.
                        deviceData.put( field, field.valueOf( option.getValue() ) );
                    }
                }
            }
        };
    }

    /**
     * Get the user field group that should be used. Returning a non-null value here will make additional details to be
     * displayed as a group which is included in the detail view.
     *
     * @return a LocalizedKey containing the field key and the label.
     */
    @Override
    public @Nullable LocalizedKey getFieldGroup()
    {
        // The group is never null, so user details are always shown as a group in the detail view.
        return new LocalizedKey( getFieldKey(), getLabel() );
    }

    @Override
    public List<AdditionalDetailField> getAdditionalFields(String serializedValue )
    {
        MutableAssetData data = new MutableAssetData();
        // The serialized value is parsed through the edit information, so it must be the
        // SelectOption JSON that serializeValue produces.
        getEditInformation().updateAssetData( data, serializedValue );

        GUID userId = data.get( this );
        if( userId == null )
        {
            // Returns null, not an empty list, when no user is set or the account no longer
            // exists.
            return null;
        }
        UserAccount userAccount = UserManager.getInstance().getUserAccount( userId );
        if( userAccount == null )
        {
            return null;
        }

        List<AdditionalDetailField> result = new ArrayList<>();
        DynamicExtensionManager dem = DynamicExtensionManager.getInstance();
        // Priorities are numbered 1, 2, 3 in sorted order. Skipped definitions use no number, so
        // the sequence has no gaps. An AtomicInteger is used because the lambda needs a mutable
        // counter.
        AtomicInteger priorityCounter = new AtomicInteger( 0 );
        List<@Nonnull FieldDefinition> fields = dem.get(FieldDefinition.class);
        // Only master-data user fields with a field key are listed, ordered by ascending
        // definition priority.
        fields.stream().filter(fieldDefinition -> fieldDefinition instanceof UserFieldDefinition &&
                "user.masterdata".equals(fieldDefinition.getGroupKey()) && fieldDefinition.getFieldKey() != null) // we are interested in all available user fields
                .sorted((fd1, fd2) -> Integer.compare(fd1.getPriority(), fd2.getPriority())) // sort by priority of the definitions
                .forEach(fieldDefinition ->
                {
                    UserFieldDefinition<?> ufd = (UserFieldDefinition<?>) fieldDefinition;

                    //check if part of the user ( some plugin may register definitions, but only get values for specific users )
                    if(!ufd.isAvailable(userAccount)){
                        return;
                    }

                    //get the value and render it to string
                    FieldValue fieldValue = ufd.getFieldValue(userAccount);
                    // The value is rendered before the hyperlink check, so both entry kinds show
                    // the same text.
                    String stringValue = getStringRendererForFieldValue(ufd.getDisplayType(), fieldValue); //get the fitting renderer and render
                    if(fieldValue instanceof HyperlinkFieldValue){
                        // if it is a href, we add it as a href
                        String href = ((HyperlinkFieldValue) fieldValue).getHref();
                        // A hyperlink with an empty href falls through to a plain entry.
                        if(!StringFunctions.isEmpty(href))
                        {
                            result.add( new AdditionalDetailField( fieldDefinition.getFieldKey(),
                                    priorityCounter.incrementAndGet(), fieldDefinition.getLabel(), stringValue, href ) );
                            return;
                        }
                    }
                    // else we use a multiline depending of it is a multiline or not
                    result.add( new AdditionalDetailField( fieldDefinition.getFieldKey(), priorityCounter.incrementAndGet(), "fieldtype_multiline".equals( fieldDefinition.getDisplayType() ), fieldDefinition.getLabel(), stringValue ));
                });
        return result;
    }

    /**
     * find the StringRenderer based on the display type and uses its render method to convert the object to string
     *
     * @param displaytype to find correct stringrenderer ( we are searching thru the plugins to get the right one )
     * @param value who should be converted to string
     * @return the rendered string value
     */
    private static String getStringRendererForFieldValue(String displaytype, FieldValue value )
    {
        TakeoutDataRenderer renderer = null;
        try
        {
            renderer = ServerPluginManager.getInstance().getSingleInstanceByName( TakeoutDataRenderer.class, displaytype, true );
        }
        catch( IllegalStateException e )
        {
            InventoryServerPlugin.LOGGER.error( e );
            // If no renderer can be resolved for the display type, the error is logged and the
            // field shows an empty string.
            return "";
        }
        return renderer.render(value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GUID getValueFromIndexedValue(@Nullable Object indexedValue )
    {
        if( indexedValue == null )
        {
            return null;
        }
        // The indexed value must be the GUID string. Any other type fails the cast.
        return GUID.valueOf( (String)indexedValue );
    }
}
