/*
 * Builds the field list for a new-user form, plus a flag saying whether new locations may be
 * created there. When the "fieldsettings" plugin is loaded, fields come from the configured
 * settings marked "showFieldForNewUser" that are not hidden by their "users_visibility" property.
 * Otherwise five fixed user field keys are matched against the registered field definitions. The
 * chosen definitions are sorted by priority, and each becomes a FieldDescription whose value is
 * built with no user and enabled for editing.
 */
package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.fieldsettings.user.UserFieldSettingsManager;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.plugins.ticketlist.server.data.FieldDescription;
import com.inet.helpdesk.plugins.ticketlist.server.data.NewUserResponseData;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.ClientMessageException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.UF_Visibility;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Fetches information for the new-user-form in Tickets-Page.
 */
public class GetNewUserInformation extends AbstractTicketListHandler<Void,NewUserResponseData> {

  /** {@inheritDoc} */
  @Override
  public String getMethodName() {
    return "ticketpage.getnewuserfields";
  }

  /** {@inheritDoc} */
  @Override
  protected NewUserResponseData handleRequest( HttpServletRequest request, HttpServletResponse response, Void date, UserAccount currentUser ) throws ClientMessageException, ServerDataException {

    ArrayList<FieldDescription> fields = new ArrayList<>();

    List<UserFieldDefinition<?>> fieldsToDisplay = new ArrayList();
    if( ServerPluginManager.getInstance().isPluginLoaded( "fieldsettings" ) ) {
      UserFieldSettingsManager manager = UserFieldSettingsManager.getInstance();
      manager.getSettings().forEach( setting -> {
        // Only settings whose "showFieldForNewUser" property is "true", in any case, are
        // considered; any other value or a missing one skips the field.
        if( "true".equalsIgnoreCase( setting.getSpecificProperty( "showFieldForNewUser" ) ) ) {
          String propVisibility = setting.getSpecificProperty( "users_visibility" );
          // A setting without a visibility property is shown; one whose visibility is not visible
          // is skipped.
          if(propVisibility != null) {
            UF_Visibility visibility = UF_Visibility.valueOf( propVisibility );
            if(visibility == null || !visibility.isVisible()) {
              // Returning from the lambda skips only this setting; the forEach continues with the
              // next one.
              return;
            }
          }
          UserFieldDefinition<?> fieldDefinition = (UserFieldDefinition<?>)manager.getDefinitionForSetting( setting.getKey() );
          if( fieldDefinition != null ) {
            fieldsToDisplay.add( fieldDefinition);
          }
        }
      } );
    } else {
      // Fallback set of keys: a definition is used only if its key is one of these and its
      // grouping type is user. Their order comes from the priority sort below, not from this list.
      List<String> predefinedFields = Arrays.asList( UsersAndGroups.FIELD_FIRSTNAME.getKey(),
                                                     UsersAndGroups.FIELD_LASTNAME.getKey(),
                                                     UsersAndGroups.FIELD_EMAIL.getKey(),
                                                     HDUsersAndGroups.FIELD_LOCATION_ID.getKey(),
                                                     HDUsersAndGroups.FIELD_CLASS_ID.getKey() );

      DynamicExtensionManager.getInstance().get( FieldDefinition.class ).forEach( fieldDefinition -> {
        String fieldKey = fieldDefinition.getFieldKey();
        if( fieldKey != null && fieldDefinition.getGroupingType() == Type.user && predefinedFields.contains( fieldKey ) ) {
          fieldsToDisplay.add( (UserFieldDefinition<?>)fieldDefinition );
        }
      } );
    }
    // Sorts ascending, so a field with priority 10 appears before one with priority 20.
    fieldsToDisplay.sort( ( d1, d2 ) -> {
      return d1.getPriority() - d2.getPriority();
    } );

    for(UserFieldDefinition<?> def: fieldsToDisplay) {
      String fieldTypeStr = def.getDisplayType();
      // Every field is placed in the same "user.masterdata" group.
      FieldDescription firstNameDescription = new FieldDescription( "user.masterdata", def.getFieldKey(), def.getLabel(), def.getDescription(), fieldTypeStr );
      @SuppressWarnings( "unchecked" )
      FieldValue fieldValue = def.getFieldValue(null);
      fieldValue.setEnabled( true );
      firstNameDescription.setFieldValue( fieldValue );

      fields.add( firstNameDescription );
    }

    boolean createNewLocationsEnabled = true;
    // Creating locations is restricted only when this setting equals 1 and the access check for
    // the users-and-groups admin and dispatcher permissions fails; in every other case it stays
    // allowed.
    if( HDUsersAndGroups.CONFIG_MANDANTEN.get() == 1 ) {
      if(!SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN, HdPermissions.DISPATCHER )) {
        createNewLocationsEnabled = false;
      }
    }
    return new NewUserResponseData( fields, createNewLocationsEnabled );

  }

}
