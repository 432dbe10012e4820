/*
 * Creates a standard user account from field values submitted on the ticket list and returns it to
 * the client as a select option. handleRequest checks the create-users permission and converts
 * each non-blank value through the user field definition that findDefinitionByKey finds. It
 * resolves or creates a location when a new location name is given, then saves every value into
 * one UserUpdateData before the account is created.
 */
package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.field.SelectOption;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationManager;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationVO;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.server.data.CreateNewUserRequestData;
import com.inet.helpdesk.plugins.ticketlist.server.data.CreateNewUserResponseData;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.ClientMessageException;
import com.inet.lib.json.JsonException;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.UserUpdateData;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * Handler to create a new user in the db. Usage of UM fields in HDTicketlist!
 *
 */
public class CreateNewUser extends AbstractTicketListHandler<CreateNewUserRequestData, CreateNewUserResponseData>
{

    /**
     * @inheritDoc
     */
    @Override
    public String getMethodName()
    {
        return "ticketpage.createnewuser";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected CreateNewUserResponseData handleRequest( HttpServletRequest request, HttpServletResponse response,
                                                       CreateNewUserRequestData input, UserAccount currentUser )
                                                               throws ClientMessageException, ServerDataException
    {
        // Callers without the create-users permission get AccessDeniedException before any value
        // is read or any location is created.
        if( !SystemPermissionChecker.hasAnyPermission( currentUser,
                                                       new Permission[] { UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_CREATEUSERS } ) )
        {
            throw new AccessDeniedException( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_CREATEUSERS );
        }

        UserUpdateData userData = new UserUpdateData();

        for( Map.Entry<String, String> fieldInput : input.getFields().entrySet() )
        {
            String key = fieldInput.getKey();
            String fieldValue = fieldInput.getValue();

            // Blank values are skipped entirely, so such a field is not saved, and the location
            // handling below never runs for a blank location field.
            if( fieldValue == null || fieldValue.isBlank() )
            {
                continue;
            }

            // An unknown key makes findDefinitionByKey throw IllegalArgumentException. It is not
            // caught here, so it ends the whole request before any account is created.
            UserFieldDefinition<?> def = findDefinitionByKey( key );

            Object actualNewValue = null;

            try
            {
                // A value that fails to convert falls back to the field's default value. It stays
                // null when the definition has no UserField.
                actualNewValue = def.convertFromString( fieldValue );
            }
            catch( JsonException invaliud )
            {
                TicketListServerPlugin.LOGGER.debug( invaliud );
                UserField<?> userField = def.getUserField();
                if( userField != null )
                {
                    actualNewValue = userField.getDefaultValue();
                }
            }

            // we must create a new location if necessary. As we assign the location directly,
            // we must check and add the location here

            if( key.equals( HDUsersAndGroups.FIELD_LOCATION_ID.getKey() )
                && !StringFunctions.isEmpty( input.getNewLocationName() ) )
            {
                // This block runs only when the location field itself was submitted non-blank and
                // a new location name is given. Its result replaces the converted value.
                String newLocationName = input.getNewLocationName().trim();
                try
                {
                    List<LocationVO> allLocations =
                                    LocationManager.getInstance()
                                                    .getAll( true );
                    // Names are compared trimmed and case-insensitively, so " main office " reuses
                    // an existing location displayed as "Main Office" instead of adding a second
                    // one.
                    LocationVO foundLocation = allLocations.stream()
                                    .filter( l -> input.getNewLocationName()
                                                    .trim()
                                                    .equalsIgnoreCase( l.getDisplayValue() ) )
                                    .findFirst()
                                    .orElse( null );

                    if( foundLocation != null )
                    {
                        actualNewValue = foundLocation.getId();
                    }
                    else
                    {
                        // create LocationVO with the new location name
                        int locationId = LocationManager
                                        .getInstance()
                                        .add( new LocationVO( -1, newLocationName, "", "", "", 0, false ) );
                        // The new location is added with id -1 and empty extra fields, and the id
                        // returned by add becomes the saved value.
                        actualNewValue = locationId;
                    }
                }
                catch( SQLException e )
                {
                    TicketListServerPlugin.LOGGER.error( e );
                    // Database errors while reading or adding locations end the request with a
                    // user-friendly message.
                    throw new ClientMessageException( StringFunctions.getUserFriendlyErrorMessage( e ) );
                }
            }

            ((UserFieldDefinition)def).save( null, userData, actualNewValue );

        }

        // The account is created only after every field has been saved, from the collected user
        // data, and always as UserAccountType.Standard.
        UserAccount account = UserManager.getInstance()
                        .createUserAccount( UserAccountType.Standard, userData.getUserData() );

        // The new account's id string is used as both the first and the third argument, with the
        // account's display name in between.
        SelectOption option =
                        new SelectOption( account.getID().toString(), account.getDisplayName(),
                                          account.getID().toString() );
        return new CreateNewUserResponseData( option );
    }

    /**
     * Returns the first registered FieldDefinition of grouping type user with this field key, cast
     * to UserFieldDefinition. It never returns null: when nothing matches, it throws
     * IllegalArgumentException naming the key.
     */
    private @Nonnull UserFieldDefinition<?> findDefinitionByKey( String key )
    {
        List<FieldDefinition> list = DynamicExtensionManager.getInstance().get( FieldDefinition.class );
        Optional<FieldDefinition> optional = list.stream()
                        .filter( i -> i.getGroupingType() == Type.user && key.equals( i.getFieldKey() ) )
                        .findFirst();

        if( optional.isPresent() )
        {
            return (UserFieldDefinition<?>)optional.get();
        }
        throw new IllegalArgumentException( String.format( "Field with key '%s' does not exist", key ) );
    }

}
