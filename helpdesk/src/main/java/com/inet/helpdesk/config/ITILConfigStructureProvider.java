/*
 * Supplies the configuration manager with a "ticketvalues" group that holds one ITIL category,
 * which in turn holds two property groups: an ITIL list editor with a link to the ticket field
 * settings, and a title label. The client sends the edited list as string maps. getItilVOs renames
 * their keys through correctItilValuesFromClient, turns the restriction text into a RestrictedTo
 * map and converts the result into an ItilList through a JSON round trip. validate uses that list
 * to require that the default ITIL entry is visible to the all-users group. save adds or updates
 * each sent entry, stores its icons and marks stored entries missing from the list as deleted.
 */
package com.inet.helpdesk.config;

import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.config.structure.provider.ConfigValidator;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilManager;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.permissions.Permission;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.Type;

import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class provides the config structure used in the MCP to edit information of ItilVO objects.
 */
public class ITILConfigStructureProvider extends AbstractStructureProvider
{

    /**
     * The name of the ITIL group entry in the MCP.
     */
    public static final String PROP_GROUP_ITIL = "helpdesk.main.itil.main";

    /**
     * The name of the ITIL title label group entry in the MCP.
     */
    public static final String PROP_GROUP_ITIL_TITLE_LABEL = "helpdesk.itil.title_label";

    /**
     * The name of the ITIL category entry in the MCP.
     */
    private static final String CATEGORY_ITIL = "helpdesk.main.itil";

    @Override
    public void addGroupsTo( @Nonnull Set<ConfigGroup> groups, boolean advanced, @Nonnull ConfigStructureSettings settings )
    {
        // The key "ticketvalues" must match the case in addCategoriesTo, which only fills
        // categories for this key.
        groups.add( new ConfigGroup( 125, "ticketvalues", translate( settings, "ticketvalues" ) ) );
    }

    @Override
    public void addCategoriesTo( @Nonnull Set<ConfigCategory> categories, @Nonnull String groupKey, boolean advanced, @Nonnull ConfigStructureSettings settings )
    {
        switch( groupKey )
        {
            case "ticketvalues":
                // Any other group key falls through the switch and adds no category.
                categories.add( new ConfigCategory( 137, CATEGORY_ITIL, translate( settings, "Itil" ), "ticket.values.itil" ) );
                break;
        }
    }

    @Override
    public URL getCategoryIcon( @Nonnull String categoryKey )
    {
        try
        {
            final URL resource;
            switch( categoryKey )
            {
                // Icon for ITIL.
                case CATEGORY_ITIL:
                    // getResource yields null when the image is not on the classpath, so callers
                    // can get null for a known key too; the catch turns any exception into null as
                    // well.
                    resource = getClass().getResource( "/com/inet/helpdesk/images/config/itil_48.png" );
                    break;
                default:
                    return null;
            }
            return resource;
        }
        catch( Exception e )
        {
            return null;
        }
    }

    @Override
    public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> configPropertyGroups, @Nonnull String categoryKey, boolean advanced, @Nonnull ConfigStructureSettings settings )
    {
        switch( categoryKey )
        {
            case CATEGORY_ITIL:
                // Both property groups live in the ITIL category; addPropertiesTo switches on
                // these same constants to fill them.
                configPropertyGroups.add( new ConfigPropertyGroup( 121, PROP_GROUP_ITIL_TITLE_LABEL ) );
                configPropertyGroups.add( new ConfigPropertyGroup( 123, PROP_GROUP_ITIL ) );
                break;
        }
    }

    /**
     * Spreads a key array over the translate overloads. A null or empty array yields null, and a
     * single element is a plain key. Longer arrays pass the first element as the key and the rest
     * as arguments, e.g. {"k","a","b"} becomes translate(settings, "k", {"a","b"}).
     */
    private String translate( ConfigStructureSettings settings, String[] t ) {
        if (t == null || t.length <= 0) return null;
        if (t.length == 1) {
            return translate( settings, t[0] );
        } else {
            return translate(settings, t[0], Arrays.copyOfRange( t, 1, t.length ));
        }
    }
    @Override
    public void addPropertiesTo(@Nonnull Set<ConfigProperty> configProperties, @Nonnull String propertyGroupKey, boolean advanced,
                                @Nonnull ConfigStructureSettings settings)
    {
        switch( propertyGroupKey )
        {
            case PROP_GROUP_ITIL: // the configuration for the Itil values in the MCP
                // The list editor gets the array-based translate above, so it can resolve keys
                // that carry arguments.
                configProperties.add(new ItilListConfigProperty( settings, t -> translate(settings, t)) );
                // A link property whose value is the ticket field settings URL, labelled with the
                // "prioLabel" text and described by "itil.instructions1".
                configProperties.add( new ConfigProperty( 5047, "itil.instructions1", "Link",
                        translate( settings,"prioLabel" ), getTicketFieldSettingsURL(), null, translate( settings,"itil.instructions1" ) ) );
                break;
            case PROP_GROUP_ITIL_TITLE_LABEL:
                addTo(configProperties, "itil.title_label", "Label", settings);
                break;
        }
    }

    private String getTicketFieldSettingsURL() {
        String targetURL;
        // Path of the ticket fields dialog, relative to the application root.
        targetURL = "configmanager/page/configuration.ticket.ticketsettings/dialog/category.fields.tickets";
        String rootURL = SessionStore.getRootURL();
        // With a root URL the link becomes absolute, e.g. root "/hd/" gives
        // "/hd/configmanager/page/..."; without one, the "../" prefix makes it relative to the
        // parent path.
        if (rootURL != null) {
            targetURL = rootURL + targetURL;
        } else {
            targetURL = "../" + targetURL;
        }
        return targetURL;
    }

    @Override
    public void validate( @Nullable String categoryKey, @Nonnull ArrayList<ConfigValidationMsg> messages, @Nonnull ArrayList<ConfigConditionAction> conditions, @Nonnull ConfigStructureSettings settings )
    {
        // Checks for a single new entry: id must not be empty, name must be 1 to 50 characters and
        // info at most 65535.
        if( "itil.new".equals( categoryKey ))
        {
            ConfigValidator validator = new ConfigValidator( messages, settings );
            validator.checkNotEmpty("id" );
            validator.validateStringLength( "name", 1, 50 );
            validator.validateStringLength( "info", 0, 65535 );
        } else if (CATEGORY_ITIL.equals( categoryKey )){
            // Only values changed in this request are checked; if "Itil" is unchanged, no message
            // is added.
            List<Map<String, String>> itils = settings.getChangedValue( "Itil", List.class );
            if (itils != null) {
                // getItilVOs edits the given maps in place before converting them.
                ItilList list = getItilVOs( itils );
                for( ItilVO itil : list) {
                    Map<Type, Set<GUID>> map = itil.getRestrictedTo();
                    // Only the entry whose id equals the ITIL field's default value is checked.
                    // Unless its group restriction contains the all-users group, an Invalid
                    // message is attached to the "Itil" property.
                    if (Tickets.FIELD_ITIL_ID.getDefaultValue() == itil.getId()){
                        if (map == null || map.get( Type.group ) == null || ! map.get( Type.group ).contains( UsersAndGroups.GROUPID_ALLUSERS ) ){
                            messages.add(new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                    translate(settings, "defaultItilMustBeVisibleForAll"), "Itil"));
                        }
                    }
                }
            }
        }
    }

    private ItilList getItilVOs( List<Map<String, String>> itils )
    {
        // Renames and drops client keys first, so that only the converted keys reach the JSON
        // conversion.
        correctItilValuesFromClient( itils );
        List<Map<String, Object>> objMap = new ArrayList<>( );
        itils.forEach( itilMap -> {
            // "restrictions" and "IsDefault" are taken out of the map; the restriction text is
            // parsed separately by TargetValue.getReceivers.
            String restrictions = itilMap.remove( "restrictions" );
            itilMap.remove( "IsDefault" );
            Map<String, Object> mappedMap = new HashMap<>( itilMap );
            // without restrictions the entry is visible for all users
            Map<Type, Set<GUID>> restrictedTo = restrictions == null
                    ? new HashMap<Type, Set<GUID>>(){{put( Type.group, new HashSet<>( Collections.singletonList( UsersAndGroups.GROUPID_ALLUSERS) ) );}}
                    : TargetValue.getReceivers( restrictions) ;
            // An entry without "restrictions" gets {group: [all users]}, so such a default entry
            // passes the check in validate.
            mappedMap.put( "RestrictedTo", restrictedTo );
            objMap.add(mappedMap);
        } );
        // Serializing the mixed String and Map values to JSON text and reading it back yields
        // typed ItilVO objects in an ItilList.
        return new Json().fromJson( new Json().toJson( objMap ), ItilList.class );
    }


    @Override
    public @Nonnull Permission @Nonnull [] getRequiredPermissions()
    {
        // Both the ITIL definition permission and the general configuration permission are
        // returned.
        return new Permission[]{ HdPermissions.ITIL_DEFINITION, Permission.CONFIGURATION};
    }

    @Override
    public ConfigStructure.SaveState save( String key, String value, @Nonnull ConfigStructureSettings settings )
    {
        // Only the "Itil" key is handled here; every other key goes to the inherited save.
        if( key.equals( "Itil" ))
        {
            // With no changed value an empty list is used. Every stored id then stays in ids and
            // is marked deleted below, while serializedImageData stays null.
            List<Map<String, String>> changedValueRaw = settings.getChangedValue( "Itil", List.class );
            List<String> serializedImageData = null;
            if (changedValueRaw != null) {
                // Image data is read before getItilVOs runs, because correctItilValuesFromClient
                // removes "TicketValueIcons" from the maps.
                serializedImageData = TicketValueIconConfigProperty.getSerializedImageData( changedValueRaw );
            } else {
                changedValueRaw = new ArrayList<>();
            }
           ItilList list = getItilVOs( changedValueRaw);

            ItilManager itilManager = ItilManager.getInstance();
            List<ItilVO> all = itilManager.getAll( false );
            // A mutable copy of all known ids; each id sent by the client is removed, and the ids
            // left over are the ones to delete.
            List<Integer> ids = new ArrayList<>(all.stream().map( FieldVO::getId ).collect( Collectors.toList() ) );
            for( ItilVO itil : list ) {
                int originalID = itil.getId();
                // A lookup by id decides the path: an unknown id is added, a known one is updated.
                ItilVO old = itilManager.get( originalID );
                try {
                    // Integer.valueOf selects remove(Object) instead of remove(int index); with a
                    // bare int, id 3 would remove the fourth element instead.
                    ids.remove( Integer.valueOf( itil.getId() ) );
                    if (old == null){
                        itilManager.add( itil );
                    } else {
                        itilManager.update( itil );
                    }

                    // A non-null path triggers a second update; an empty path keeps the entry's
                    // current image name. The same category number 7 is used when icons are
                    // removed below.
                    String relativePath = TicketValueIconConfigProperty.storeIcons( serializedImageData, 7,
                            itil.getId(), itil.getImageName() );
                    if ( relativePath != null){
                        // Rebuilds the entry with only the image name replaced by the stored path
                        // and every other field copied.
                        itilManager.update( new ItilVO( itil.getId(), itil.getDisplayValue(), !relativePath.isEmpty() ? relativePath : itil.getImageName(), itil.isDeleted(), itil.isInternal(),
                                itil.isMasterType(), itil.getProtectedContent(), itil.getInfo(), itil.getMessageType(), itil.getMessageEmail(), itil.getRestrictedTo() ));
                    }
                } catch( SQLException e ) {
                    // A database failure is logged and reported to the client as the translated
                    // "DBError". Entries written before the failure are not rolled back by this
                    // method.
                    HDLogger.error( e );
                    throw new ClientMessageException( translate( settings, "DBError" ) );
                }
            }
            // entries no longer sent by the client are marked as deleted
            ids.forEach( id -> {
                try {
                    ItilVO itilVO = itilManager.get( id );
                    // A soft delete: the entry is rebuilt with the deleted flag set to true and
                    // all other fields kept, and its stored icons are removed afterwards.
                    itilManager.update( new ItilVO( itilVO.getId(), itilVO.getDisplayValue(), itilVO.getImageName(), true, itilVO.isInternal(), itilVO.isMasterType(),
                            itilVO.getProtectedContent(), itilVO.getInfo(), itilVO.getMessageType(), itilVO.getMessageEmail(), itilVO.getRestrictedTo() ) );
                    TicketValueIconConfigProperty.removeStoredIconsForEntry( 7, id );
                } catch( SQLException e ) {
                    HDLogger.error( e );
                    throw new ClientMessageException( translate( settings, "DBError" ) );
                }
            } );
            return ConfigStructure.SaveState.SAVE;
        }
        return super.save( key, value, settings);
    }

    private void correctItilValuesFromClient( List<Map<String, String>> itils )
    {
        for( Map<String, String> itilMap : itils )
        {
            // Client-only keys are dropped and the others are renamed. When absent, internal,
            // email and message type default to "false", "" and "0".
            itilMap.remove( "allids" );
            itilMap.remove( "isNewlyCreated" );
            String internal = itilMap.remove( "internal" );
            itilMap.put( "intern", internal == null ? "false" : internal );
            String messageEmail = itilMap.remove( "messageEmail" );
            itilMap.put( "MsgEmail", messageEmail == null ? "" : messageEmail );
            String messageType = itilMap.remove( "messageType" );
            itilMap.put( "MsgTyp", messageType == null ? "0" : messageType );
            // name and info are moved even when absent, which leaves null under the new key.
            itilMap.put( "ItilBezeichnung", itilMap.remove( "name" ) );
            itilMap.put( "Info", itilMap.remove( "info" ) );
            // protected content and autoclose are combined as flags 1 and 2
            int newProtectedContent = "true".equals( itilMap.get( "protectedContent" ) ) ? 1 : 0;
            int newAutoclose = "true".equals( itilMap.remove( "autoclose" ) ) ? 2 : 0;
            itilMap.put( "protectedContent", "" + ( newProtectedContent + newAutoclose ) );

            itilMap.put("masterTyp", itilMap.remove( "masterType" ) );
            itilMap.remove( "TicketValueIcons" );
            // The client's original image name is stored under "ItiImage".
            itilMap.put("ItiImage", itilMap.remove( "origImage" ) );
            // removes the "protected content" label
            itilMap.remove( "protectedContent.label" );
        }
    }

}
