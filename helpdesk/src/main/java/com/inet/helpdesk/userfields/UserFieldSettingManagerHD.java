/*
 * Adds helpdesk rules to the generic user field settings. On startup it seeds the department and
 * custom1 to custom6 fields once, and it converts registered open fields that are not yet custom
 * into custom settings. Each custom user field that gets registered also gets a matching ticket
 * owner field definition, and unregistering the field removes that definition again. When user
 * fields are added or removed, their search tags are joined into or dropped from the ticket search
 * index under "ownerid", so tickets can be searched by owner fields. Validation and deletion add
 * checks specific to open fields.
 */
package com.inet.helpdesk.userfields;

import com.inet.classloader.translations.TranslationKey;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.fieldsettings.api.model.GenericFieldSetting;
import com.inet.fieldsettings.api.model.nature.CustomNature;
import com.inet.fieldsettings.user.UserFieldSettingsManager;
import com.inet.fieldsettings.user.model.UserFieldCustom;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketfieldsettings.SqlQuerySelectValueProvider;
import com.inet.helpdesk.core.ticketfieldsettings.TicketFieldSettingsManager;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.AbstractTicketFieldDefinitionForTicketOwner;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.user.fields.UserFieldOpen;
import com.inet.lib.json.Json;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.search.SearchTag;
import com.inet.search.command.JoinTokenMatcher;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.fields.user.UF_Editability;
import com.inet.usersandgroups.api.ui.fields.user.UF_Visibility;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * {@link UserFieldSettingsManager} for the {@link UserManager}
 */
public class UserFieldSettingManagerHD extends UserFieldSettingsManager
{

  @Override
  protected String setSpecificDefaultValues( final UserFieldDefinition def, final Map<String, String> properties )
  {
    // The superclass fills its defaults first, and its return value is passed back unchanged.
    // Every put below uses putIfAbsent, so values already stored in properties are never
    // overwritten.
    String defaultValue = super.setSpecificDefaultValues( def, properties );
    if( def == null )
    {
      // When no definition is given, the field starts hidden for new users and the SQL select
      // provider gets its default properties.
      properties.putIfAbsent( "showFieldForNewUser", "false" );
      SqlQuerySelectValueProvider.setDefaultValuesForSqlProperties( properties );
    }
    else
    {
      // Only these five keys default to being shown for new users. For example, the email key gets
      // "true", while "department" falls to the else branch and gets "false".
      List<String> defaultActivatedKeys = new ArrayList<>();
      defaultActivatedKeys.add( UsersAndGroups.FIELD_EMAIL.getKey() );
      defaultActivatedKeys.add( UsersAndGroups.FIELD_FIRSTNAME.getKey() );
      defaultActivatedKeys.add( UsersAndGroups.FIELD_LASTNAME.getKey() );
      defaultActivatedKeys.add( HDUsersAndGroups.FIELD_CLASS_ID.getKey() );
      defaultActivatedKeys.add( HDUsersAndGroups.FIELD_LOCATION_ID.getKey() );
      if( defaultActivatedKeys.contains( def.getFieldKey() ) )
      {
        properties.putIfAbsent( "showFieldForNewUser", "true" );
      }
      else
      {
        properties.putIfAbsent( "showFieldForNewUser", "false" );
      }
    }
    return defaultValue;
  }

  @Override
  protected void handleUnknownRegisteredField( GenericFieldSetting setting )
  {
    if( UserFieldOpen.isOpenField( setting.getKey()) )
    {
      // Open fields that are already custom are left alone, so the conversion runs at most once
      // per field.
      if( !setting.isCustom() )
      {
        var key = setting.getKey();
        HDLogger.info( "[Update] Convert open user field " + key + " to custom format." );
        Map<String, String> rowProps = new HashMap<>();
        rowProps.put( "fieldsettingsKey", key );
        // custom6 becomes multiline text and every other open key becomes single-line text.
        rowProps.put( "type", key.equals( "custom6" ) ? FieldSettingsType.TYPE_MULTILINE_TEXT.toString() : FieldSettingsType.TYPE_TEXT.toString() );
        rowProps.put( "sortPrio", String.valueOf( setting.getSortPriority() ) );
        // The specific properties are copied last, so any of them with the same names replace the
        // fieldsettingsKey, type or sortPrio values set just above.
        rowProps.putAll( setting.getSpecificProperties() );
        // Labels are read from the bundle key "field." plus the field key in the thread's
        // language, and descriptions from the same key with ".description" appended. Both are read
        // before the new setting is saved.
        TranslationKey baseKey = HDFieldDisplayNameProvider.getFieldDisplayNameKey( key );
        String fieldLabelsJson = new Json().toJson( setting.loadLabelsFromResourceManager( baseKey ) );
        TranslationKey descriptionKey = new TranslationKey( baseKey.pluginId, baseKey.bundleName, baseKey.language, baseKey.key+".description" );
        String fieldDescriptionsJson = new Json().toJson( setting.loadLabelsFromResourceManager( descriptionKey ) );
        GenericFieldSetting newSetting = new GenericFieldSetting( key, //
                                                                  true, //
                                                                  setting.getDefaultValue(), //
                                                                  new CustomNature( rowProps ), //
                                                                  rowProps );
        // The labels and configurable values are written only after the setting is saved and its
        // translation keys are registered, and they use the key returned by the save.
        var customField = saveNewCustomSetting( key, newSetting );
        registerTranslationKeys( customField.getKey() );
        updateLabelsOfField( fieldLabelsJson, fieldDescriptionsJson, newSetting );
        updateConfigurableValuesOfField( customField.getKey(), newSetting );
      }
    }
    else
    {
      // Fields without an open key keep the superclass handling.
      super.handleUnknownRegisteredField( setting );
    }
  }

  @Override
  public void init()
  {
    super.init();

    // Add new optional user fields
    if( getSetting( "custom1" ) == null )
    {
      List<String> toadd = List.of( "department", "custom1", "custom2", "custom3", "custom4", "custom5", "custom6" );
      for( var key : toadd )
      {
        // Add new custom user fields
        Map<String, String> properties = new HashMap<>();
        properties.put( "fieldsettingsKey", key );
        // The sort priority follows the list order: department gets 181, custom1 gets 182, and so
        // on up to custom6 with 187.
        properties.put( "sortPrio", String.valueOf( 181 + toadd.indexOf( key ) ) );
        properties.put( "type", key.equals( "custom6" ) ? FieldSettingsType.TYPE_MULTILINE_TEXT.toString() : FieldSettingsType.TYPE_TEXT.toString() );

        // "default" holds the English label and "de" holds the German label. Both are taken from
        // the static bundle names for the key.
        Map<String, String> translations = Map.of( //
                                                   "default", //
                                                   HDFieldDisplayNameProvider.getStaticDisplayNameForUserField( key, Locale.ENGLISH ), //
                                                   "de", //
                                                   HDFieldDisplayNameProvider.getStaticDisplayNameForUserField( key, Locale.GERMAN ) );
        // Seeded fields are visible and editable only for the user manager.
        properties.put( "users_visibility", UF_Visibility.VISIBLE_ONLY_FOR_USER_MANAGER.toString() );
        properties.put( "users_editability", UF_Editability.ONLY_USER_MANAGER_CAN_CHANGE.toString() );

        GenericFieldSetting setting = new GenericFieldSetting( key, //
                                                               true, //
                                                               "", //
                                                               new CustomNature( properties ), //
                                                               properties );
        var customField = saveNewCustomSetting( key, setting );
        registerTranslationKeys( customField.getKey() );
        // Seeded fields get labels but an empty description map.
        updateLabelsOfField( new Json().toJson( translations ), new Json().toJson( Map.of() ), setting );
        updateConfigurableValuesOfField( customField.getKey(), setting );
      }
    }
  }


  @Override
  protected <T> UserFieldCustom<T> createUserField( final GenericFieldSetting setting )
  {
    // Open keys get the UserFieldOpen implementation, and all other keys get the superclass's
    // field.
    if( UserFieldOpen.isOpenField( setting.getKey() ) )
    {
      return new UserFieldOpen<>( setting );
    }
    return super.createUserField( setting );
  }

  @Override
  protected <T> Map.Entry<UserFieldDefinition, UserField<?>> createAndRegisterForCustom( final GenericFieldSetting setting )
  {
    var result = super.createAndRegisterForCustom( setting );
    // Each custom user field also becomes a ticket owner field, sorted at 200 plus the setting's
    // priority. For example, priority 182 gives 382.
    AbstractTicketFieldDefinitionForTicketOwner extra = new AbstractTicketFieldDefinitionForTicketOwner( result.getKey(), 	200 + setting.getSortPriority(), false );
    DynamicExtensionManager.getInstance().register( TicketFieldDefinition.class, extra );
    return result;
  }

  @Override
  protected UserField unregisterForCustom( GenericFieldSetting setting )
  {
    var result = super.unregisterForCustom( setting );
    // Owner definitions are matched by the field key "ticketowner." followed by the user field
    // key, and each match is unregistered from the extension manager.
    String ownerFieldkey = "ticketowner." + setting.getKey();
    DynamicExtensionManager.getInstance().get( TicketFieldDefinition.class ).forEach(def -> {
	    if (ownerFieldkey.equals((def.getFieldKey()))) {
		    DynamicExtensionManager.getInstance().unregister( TicketFieldDefinition.class, def );
		    return;
	    }
    });

    return result;
  }

  @Override
  protected void sendExternalSignal( List<UserField<?>> removedInfos, List<UserField<?>> addedInfos )
  {
    // Superclass listeners are signalled before the ticket index is updated.
    super.sendExternalSignal( removedInfos, addedInfos );

    // Null entries and fields without a search tag are dropped from both lists.
    List<SearchTag> removedSearchTags = removedInfos.stream().map( f -> f != null ? f.getSearchTag() : null ).filter( Objects::nonNull ).collect( Collectors.toList() );
    List<SearchTag> addedSearchTags = addedInfos.stream().map( f -> f != null ? f.getSearchTag() : null ).filter( Objects::nonNull ).collect( Collectors.toList() );
    if( !addedInfos.isEmpty() )
    {
      Collection<String> tags = addedSearchTags.stream().map( SearchTag::getTag ).toList();
      // The tags of added fields are joined from the user search engine into the ticket search
      // engine through the "ownerid" key, so tickets can match on owner attributes.
      JoinTokenMatcher.addToIndex( TicketManager.getReader().getSearchEngine(), "ownerid", UserManager.getInstance().getSearchEngine(), tags, true );
    }
    if( !removedSearchTags.isEmpty() )
    {
      Collection<String> tags = removedSearchTags.stream().map( SearchTag::getTag ).toList();
      // The tags of removed fields are taken out of the ticket index's "ownerid" join.
      JoinTokenMatcher.removeFromIndex( TicketManager.getReader().getSearchEngine(), "ownerid", tags );
    }
  }

  @Override
  public List<ConfigValidationMsg> validate( String key, Map<String, String> properties, boolean willBeNewField )
  {
    List<ConfigValidationMsg> list = super.validate( key, properties, willBeNewField );
    // SQL query problems are appended to the same message list as the superclass checks.
    SqlQuerySelectValueProvider.validateSQLQuery( properties, list );

    String typeStr = properties.get( "type" );
    if( typeStr != null )
    {
      // valueOf throws IllegalArgumentException when the type name is not a FieldSettingsType
      // constant.
      FieldSettingsType type = FieldSettingsType.valueOf( typeStr );
      // An open field cannot be changed to the link type. This is reported as an Invalid message
      // on the "type" property.
      if( type == FieldSettingsType.TYPE_LINK && UserFieldOpen.isOpenField( key ) )
      {
        list.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                           TicketFieldSettingsManager.MSG.getMsg( "fields.validation.openFieldCannotBeLink",
                                                                                  new Object[]{ type.getLabel() } ),
                                           "type" ) );
      }
    }

    return list;
  }

  @Override
  public void deleteCustomSetting( String key )
  {
    // Open fields are rejected before the superclass can delete anything.
    if( UserFieldOpen.isOpenField( key ) )
    {
      throw new IllegalArgumentException( "Cannot delete open fields 1-6" );
    }
    super.deleteCustomSetting( key );
  }

}
