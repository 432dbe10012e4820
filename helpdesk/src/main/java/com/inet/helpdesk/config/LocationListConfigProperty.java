/*
 * Builds the item list of locations for the configuration UI, either the active or the deactivated
 * ones, under the key "Locations" or "LocationsDel". The constructor fills the list from
 * getObjectListValue, which uses unsaved edits from the settings when there are any and otherwise
 * reads LocationManager. It also adds the row action from getRowAction, which describes the form
 * for a new location. Both edited rows and stored locations end up as string maps shaped by
 * convertToHashmap, and rows marked hide cannot be deleted. convertToList turns submitted rows
 * back into a LocationList that keeps only each row's id.
 */
package com.inet.helpdesk.config;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigRowAction;
import com.inet.config.structure.model.ItemListConfigProperty;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.SelectConfigProperty;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationManager;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationVO;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Config property that represents a location list. We can add new lines, edit and delete them.
 */
@JsonData
public class LocationListConfigProperty extends ItemListConfigProperty
{
    /**
     * @param configProperties all config properties. We use the number of these properties to determine the position.
     *                         It is important that this constructor is added at the end
     *                         and so needs a number of configProperties equal to the number of all properties.
     * @param settings         the settings
     * @param translator       translator service that fits to the client locale
     * @param connectionFactory the connection factory
     * @param deactivatedLocations true to get the deactivated locations, false to get the active ones
     */
    public LocationListConfigProperty( Set<ConfigProperty> configProperties, ConfigStructureSettings settings,
                                       Translator translator, ConnectionFactory connectionFactory,
                                       boolean deactivatedLocations )
    {
        // The position is derived from how many properties were built before this one, so it sorts
        // after them; with 7 existing properties it becomes 700.
        super( configProperties.size() * 100, propertyKey( deactivatedLocations ), deactivatedLocations ? "LOCATIONSDEACTIVATED" : "LOCATIONS",
               getObjectListValue( settings, deactivatedLocations ), null,
               getRowAction( settings, translator, connectionFactory, deactivatedLocations ) );
        // Deletion is blocked for rows that getObjectListValue marked hide="true" (default
        // locations and rows carried over from the other list). It is also blocked for rows whose
        // id is still "-1", the default of the hidden id field on a new row.
        setDeleteDisabledCondition( new ConfigCondition( ConfigCondition.Operation.Equals, "hide", "true" ).
                or( new ConfigCondition( ConfigCondition.Operation.Equals, "id", "-1" ) ) );
        // Asks the client to reload the list after a row is deleted.
        setReloadAfterRowDeletion( true );
    }

    /**
     * For example, true gives "LocationsDel" and false gives "Locations"; the constructor and
     * getObjectListValue must use the same keys.
     */
    static String propertyKey( boolean deactivatedLocations){
        return "Locations" + (deactivatedLocations ? "Del" : "" );
    }

    /**
     * Get the current values of the list of locations.
     * @param settings the current settings
     * @param deactivatedLocations true to get only the deactivated locations, false to get only the active ones
     * @return locations with each one having a field named <code>hide</code>
     */
    static Object getObjectListValue( ConfigStructureSettings settings, boolean deactivatedLocations )
    {
        // A non-null value means the list was edited in this session; those rows are returned
        // after normalizing, otherwise the stored locations are read further down.
        List<Map<String, String>> changedValueRaw = settings.getChangedValue( propertyKey( deactivatedLocations ), List.class );
        if( changedValueRaw != null )
        {
            for( Map<String, String> element : changedValueRaw )
            {
                // A missing or empty SLA_PriID becomes "0", which is the key of the blank entry
                // that getRowAction puts first in the priority select.
                if( element.get( "SLA_PriID" ) == null || element.get( "SLA_PriID" ).isEmpty() )
                    element.put( "SLA_PriID", "0" );
            }
            // Only when the active list has edits too: each active location that appears neither
            // in the edited active rows nor in this list is appended here as a hidden row, so it
            // is still shown and cannot be deleted.
            if( deactivatedLocations )
            {
                List<Map<String, String>> activeLocationList = settings.getChangedValue( propertyKey( false ), List.class );
                List<LocationVO> activeLocs = LocationManager.getInstance().getAll( true );
                for( LocationVO active : activeLocs )
                {
                    // Ids are compared as strings, so location 5 matches a row whose "id" is "5".
                    if( activeLocationList != null && activeLocationList.stream().noneMatch( l -> Objects.equals( l.get( "id" ), "" + active.getId() ) )
                            && changedValueRaw.stream().noneMatch( l -> Objects.equals( l.get( "id" ), "" + active.getId()) ) )
                    {
                        //the active location was not found in activeLocationList and also not in changedValueRaw
                        //Add it to the end of changedValueRaw
                        HashMap<String, String> map = convertToHashmap( active );
                        map.put( "hide", "true" );
                        changedValueRaw.add( map );
                    }
                }
            }
            // The mirror case for the active list: deleted locations that are in neither the
            // edited deactivated rows nor this list are appended as hidden rows.
            if( !deactivatedLocations )
            {
                List<Map<String, String>> deactivatedLocationList = settings.getChangedValue( propertyKey( true ), List.class );
                List<LocationVO> inactiveLocs = LocationManager.getInstance().getAll( false );
                // Keeps only the locations flagged deleted.
                inactiveLocs.removeIf( l -> !l.isDeleted() );
                for( LocationVO active : inactiveLocs )
                {
                    if( deactivatedLocationList != null && deactivatedLocationList.stream().noneMatch( l -> Objects.equals( l.get( "id" ), "" + active.getId() ) )
                            && changedValueRaw.stream().noneMatch( l -> Objects.equals( l.get( "id" ), "" + active.getId()) ) )
                    {
                        //the inactive location was not found in deactivatedLocationList and also not in changedValueRaw
                        //Add it to the end of changedValueRaw
                        HashMap<String, String> map = convertToHashmap( active );
                        map.put( "hide", "true" );
                        changedValueRaw.add( map );
                    }
                }
            }
            // Sorts the edited rows in place by their GebBezeichnung value using
            // LocationVO.compareLocationNames, then returns that same list.
            changedValueRaw.sort( (o1, o2) -> LocationVO.compareLocationNames( o1.get( "GebBezeichnung" ), o2.get( "GebBezeichnung" ) ) );
            return changedValueRaw;
        }
        //else
        Integer defaultValue = (Integer)HDUsersAndGroups.FIELD_LOCATION_ID.getDefaultValue();
        List<LocationVO> list = LocationManager.getInstance().getAll( false );
        // Keeps the deleted locations for the deactivated list and the non-deleted ones for the
        // active list.
        list.removeIf( loc -> (loc.isDeleted() && !deactivatedLocations) || (!loc.isDeleted() && deactivatedLocations) );
        LocationList cList = new LocationList();
        cList.addAll( list );
        cList.sort( ( o1, o2 ) -> o1.compareTo(o2) );
        ArrayList<HashMap<String, String>> result = new ArrayList<>();
        UserManager userManager = UserManager.getInstance();
        userManager.getSearchEngine();
        for( LocationVO location : cList )
        {
            HashMap<String, String> entry = convertToHashmap( location );
            // defaultValue is unboxed for this comparison, so the ids are compared as int values.
            if( location.getId() == defaultValue )
                entry.put( "hide", "true" );
            result.add( entry );
            // When the inventory plugin is loaded, the default location of the asset location
            // field is hidden as well.
            if( ServerPluginManager.getInstance().isPluginLoaded( "inventory" ) )
            {
                if( Objects.equals( AssetFields.FIELD_LOCATION.getDefaultValue(), location.getId() ) )
                    entry.put( "hide", "true" );
            }
        }
        return result;
    }
    
    /**
     * Every value is stored as a string: null address, comment and values become "", hide starts
     * as "false", and then the map is prepared for the icon column.
     */
    private static HashMap<String, String> convertToHashmap( LocationVO location )
    {
        HashMap<String,String> result = new HashMap<>();
        result.put("id", ""+location.getId());
        result.put("GebBezeichnung", "" + location.getDisplayValue());
        result.put("SLA_PriID", "" + location.getSLA_PriID());
        String address = location.getAddress();
        if( address == null )
        {
            address = "";
        }
        result.put( "Adresse", "" + address );
        String comment = location.getComment();
        comment = comment == null ? "" : comment;
        result.put( "Kommentar", "" + comment );
        String werte = location.getValues();
        result.put( "Werte", werte == null ? "" : werte );
        result.put("hide", "false");
        TicketValueIconConfigProperty.prepareConfigValueMapForIcons( result );
        return result;
    }

    /**
     * Converts a map into a list of locations
     * @param result the map
     * @return the location list
     */
    public static LocationList convertToList( HashMap<String, String>[] result )
    {
        // Each row becomes a LocationVO that carries only its id; name, address, comment and
        // values are empty, and the other fields are -1 and false.
        LocationList map = new LocationList();
        for( HashMap<String, String> location : result )
        {
            LocationVO info = convertToEntry( location );
            map.add( info );
        }
        return map;
    }

    private static LocationVO convertToEntry( HashMap<String,String> locationMap )
    {
        String id = locationMap.get( "id" );
        // Rows without an id get -1, the same value a new row's hidden id field carries; a
        // non-numeric id makes Integer.parseInt throw NumberFormatException.
        if( id == null )
            id = String.valueOf( -1 );
        int idNum = Integer.parseInt( id );
        return new LocationVO( idNum, "", "", "", "",  -1, false );
    }
    
    private static ConfigRowAction[] getRowAction( ConfigStructureSettings settings, Translator translator,
                                                   ConnectionFactory connectionFactory, boolean deactivatedLocations )
    {
        // The deactivated list gets no row action, so no rows can be added to it.
        if( deactivatedLocations )
            return new ConfigRowAction[0];

        // The action and the category share the id "location.new", and the category is linked to
        // "ticket.values.locations".
        ConfigAction action = new ConfigAction( "location.new", translator.translate( "AddLocation" ) );
        ConfigCategory category = new ConfigCategory( 0, "location.new", translator.translate( "Location" ), "ticket.values.locations" );
        ArrayList<ConfigPropertyGroup> propertyGroups = new ArrayList<>();
        propertyGroups.add( new ConfigPropertyGroup( 0, "location.new.group", "" ) );
        HashMap<String, List<ConfigProperty>> properties = new HashMap<>();
        List<ConfigProperty> propertyList = new ArrayList<>();
        properties.put( "location.new.group", propertyList );
        ArrayList<ConfigConditionAction> conditions = new ArrayList<>();
        
        ConfigRowAction rowAction = new ConfigRowAction( action, null, category, propertyGroups, properties, conditions );
        // deactivatedLocations is always false here because of the early return, so several new
        // locations can be added in one go.
        rowAction.setAddMultipleEntriesAllowed( !deactivatedLocations );
        
        // properties
        propertyList.add( propWith( "SimpleText", translator.translate( "GebBezeichnung" ), "GebBezeichnung", "" ) );
        propertyList.add( propWith( "SimpleText", translator.translate( "Kommentar" ), "Kommentar", "" ) );
        // The priority select is only offered when the settings are not in filter mode.
        if( !settings.isFilter() )
        {
            List<LocalizedKey> priorityList = LocalizedKeyListFactory.getPriorities( connectionFactory );
            // A blank choice with key "0" comes first, matching the "0" that getObjectListValue
            // puts into rows without SLA_PriID.
            priorityList.add( 0, new LocalizedKey( "0", "" ) );
            SelectConfigProperty priorities = new SelectConfigProperty( 123, "SLA_PriID", "FixNumber", translator.translate("SLA_PriID"), "", "", priorityList );
            propertyList.add(priorities);
        }
        propertyList.add( propWith( "MultiLineText", translator.translate( "Adresse"), "Adresse", "" ) );
        propertyList.add( propWith( "MultiLineText", translator.translate( "Werte"), "Werte", "" ) );
        ((List)propertyList).add( new TicketValueIconConfigProperty( 0, translator.translate( "KlaImage" ), 5) );
        // New rows get the hidden id "-1", which keeps them from being deleted and which
        // convertToEntry reads back as -1.
        propertyList.add( propWith( "Hidden", "id", "id", "-1" ) );
        
        return new ConfigRowAction[]{ rowAction };
    }
    
    /**
     * Builds a property at position 0 whose value is the default shown in the new-row form.
     */
    private static ConfigProperty propWith( String type, String label, String keyName, String value )
    {
        return new ConfigProperty( 0, keyName, type, label, value, null, null );
    }
    
}
